/*
 * Runs SongFacade against a SQLite database that Robolectric opens for SongBookDB. Each test
 * starts with three hymns, parsed from the bracketed row format and inserted out of number order.
 * The tests then check lookups by number and by id, favorites, full-text search with marked
 * snippets, the table report, and the parsing of short rows. The search tests first call createTVT
 * and createFVT, since findSongs is checked only after those two calls.
 */
package com.misaza.songbook.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misaza.songbook.activities.TableTestInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongFacadeTest {
    SongFacade sf;

    @Before
    public void openStore() {
        sf = new SongFacade(new SongBookDB(RuntimeEnvironment.getApplication()).getWritableDatabase());
        // The row fields are id, number, title, data and tonality. Ids 12, 10 and 11 carry numbers
        // 3, 1 and 2, so insertion order, id order and number order all differ.
        sf.create(SongFacade.stringToSong("[12, 3, \"Evening rest\", \"$The day is done%#Rest now%\", \"G\"]"));
        sf.create(SongFacade.stringToSong("[10, 1, \"Morning light\", \"$The fields are waking%\", \"C\"]"));
        sf.create(SongFacade.stringToSong("[11, 2, \"Harvest song\", \"$By autumn light%\", \"F\"]"));
    }

    /**
     * For search results the title carries the markup, so these lists also show the bold tags and
     * the snippets.
     */
    static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void storesAndReadsHymnsInNumberOrder() {
        // getAll returns hymns by number (1, 2, 3), not in the order they were inserted.
        assertEquals(List.of("Morning light", "Harvest song", "Evening rest"), titles(sf.getAll()));
        Song song = sf.getByNumber(3);
        assertEquals(12, song.getId());
        assertEquals("$The day is done%#Rest now%", song.getData());
        assertEquals("G", song.getTonality());
        // get looks up by id; id 99 was never inserted, so it yields null.
        assertEquals("Morning light", sf.get(10).getTitle());
        assertNull(sf.get(99));
        // With true, the data markers come back as spaces: "$By autumn light%" reads as "  By
        // autumn light ".
        assertEquals("  By autumn light ", sf.getAll(true).get(1).getData());
    }

    @Test
    public void favoriteMarkFollowsIntoTheIndexes() {
        // Both tables are built before the edit, so the assertions check that edit carries the
        // favorite mark into them.
        sf.createTVT();
        sf.createFVT();
        Song song = sf.get(11);
        song.setFavorite(true);
        sf.edit(song, true);
        assertEquals(List.of("Harvest song"), titles(sf.getAllFavorite()));
        // With the second argument true only favorites match; the same "light" search with false
        // in the last assertion also finds Morning light, giving 2.
        assertEquals(List.of("<b>Harvest</b> song"), titles(sf.findSongs("harvest", true, false)));
        // A lyric match appends a snippet after <br/> in <small>, with the matched word in <b>.
        assertEquals(List.of("Harvest song<br/><small> By autumn <b>light</b> </small>"),
                titles(sf.findSongs("light", true, true)));
        assertEquals(2, sf.findSongs("light", false, true).size());
    }

    @Test
    public void findsTitlesAndLyricsWithMarkedSnippets() {
        sf.createTVT();
        sf.createFVT();
        // The query "morn" matches "Morning", so queries match word prefixes.
        assertEquals(List.of("<b>Morning</b> light"), titles(sf.findSongs("morn", false, false)));
        assertEquals(List.of("Evening rest<br/><small> The day is done  Rest <b>now</b> </small>"),
                titles(sf.findSongs("now", false, true)));
        // An unbalanced double quote at either end of the query neither throws nor stops the
        // match.
        assertEquals(List.of("<b>Morning</b> light"), titles(sf.findSongs("\"morn", false, false)));
        assertEquals(1, sf.findSongs("now\"", false, true).size());
    }

    @Test
    public void tableTestReportsMissingAndPresentTables() {
        TableTestInfo missing = sf.tableTest("t_song");
        // A missing table gives count -1 rather than an exception.
        assertEquals(-1, missing.getCount());
        assertEquals("t_song exists-false count--1\n", missing.getString());
        sf.createTVT();
        assertEquals("t_song exists-true count-3\n", sf.tableTest("t_song").getString());
        sf.close();
        // Once the store is closed, the query fails, and the report holds the exception text
        // instead of throwing it.
        assertTrue(sf.tableTest("song").getString().startsWith("song exists-false count--1 java.lang.IllegalStateException"));
    }

    @Test
    public void stringToSongKeepsWhatItReadOfABrokenRow() {
        // Only three of the five fields are present. Parsing keeps those, leaves data null and
        // favorite false, and does not throw.
        Song song = SongFacade.stringToSong("[7, 4, \"Title\"]");
        assertEquals(7, song.getId());
        assertEquals(Integer.valueOf(4), song.getNumber());
        assertEquals("Title", song.getTitle());
        assertNull(song.getData());
        assertFalse(song.getFavorite());
    }
}
