/*
 * Tests Playlist on its own: how next and previous move the current index under each repeat mode
 * and under shuffle, whether a file written by Playlist.FileTask loads back with its fields, and
 * how isSamePlaylist compares. playlist() builds a list of ASSET tracks named t0.wav, t1.wav and
 * so on. advance() turns a run of next calls into the indices reached.
 */
package com.ralneria.takteriong.insurance.xxmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist playlist(String id, int tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        builder.items = new ArrayList<>();
        for (int i = 0; i < tracks; ++i) {
            builder.items.add(new AudioItem("t" + i + ".wav", "T" + i, null, null, null, null,
                    AudioItem.AudioItemType.ASSET));
        }
        return builder.build();
    }

    /** The tracks next(reason) visits from the current one, -1 where it refuses to move. */
    private static List<Integer> advance(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < steps; ++i) {
            // A refused move is recorded as -1; the later checks show the current index stays
            // where it was.
            visited.add(playlist.next(reason) ? playlist.getCurrentIndex() : -1);
        }
        return visited;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // From no current track, next starts at the first.
        assertEquals(Arrays.asList(0, 1, 2, -1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 4));
        // At the last track with repeat off, ERROR refuses as well and the index stays at 2.
        assertEquals(Arrays.asList(-1), advance(playlist, Playlist.AdvanceReason.ERROR, 1));
        assertEquals(2, playlist.getCurrentIndex());
        // The user's next wraps around whatever the mode.
        assertEquals(Arrays.asList(0), advance(playlist, Playlist.AdvanceReason.MANUAL, 1));
        // previous from 0 wraps back to 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: from 2, COMPLETED wraps to 0 and then goes to 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(Arrays.asList(0, 1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 2));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK: COMPLETED stays on track 1, ERROR moves on to 2 and then refuses at the end,
        // and MANUAL wraps to 0.
        assertEquals(Arrays.asList(1, 1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 2));
        assertEquals(Arrays.asList(2, -1), advance(playlist, Playlist.AdvanceReason.ERROR, 2));
        assertEquals(Arrays.asList(0), advance(playlist, Playlist.AdvanceReason.MANUAL, 1));
    }

    @Test
    public void shuffleOrdersEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = playlist("p", 5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The index is set before shuffle() because the new order is expected to start with the
        // current track, 3.
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        assertEquals(3, (int) playlist.shuffleOrder.get(0));
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        // COMPLETED walks the order from its second entry and refuses after the last.
        assertEquals(playlist.shuffleOrder.subList(1, 5), advance(playlist, Playlist.AdvanceReason.COMPLETED, 4));
        assertEquals(Arrays.asList(-1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 1));

        // With order 2,0,1,4,3, track 4 sits at position 3. previous goes to position 2 (track 1),
        // then 0, then 2, and wraps to position 4 (track 3).
        playlist.shuffleOrder = Arrays.asList(2, 0, 1, 4, 3);
        playlist.setCurrentIndex(4);
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        // An order left from fewer tracks is made anew.
        playlist.items.add(playlist.getItem(0));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(6, playlist.shuffleOrder.size());
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws IOException {
        Playlist saved = playlist("p", 2);
        saved.name = "name";
        saved.title = "title";
        saved.version = 3;
        saved.source = Playlist.PlaylistSource.AUTOMATIC;
        saved.createdTime = 1234;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.shuffleOrder = Arrays.asList(1, 0);
        saved.setCurrentIndex(1);
        saved.items.add(new AudioItem("http://localhost/a.mp3", "A", "d", "artist", "album", "1999",
                AudioItem.AudioItemType.LIVE_STREAM));
        // Written with FileTask.write into the app's private file, then read back through
        // FileTask.load and the Playlist(FileTask, Context) constructor.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.FileTask(saved).write(out);
        }
        Playlist.FileTask task = new Playlist.FileTask();
        task.load(context, "p.json");
        assertEquals(Playlist.FileTask.State.DONE, task.state);
        Playlist loaded = new Playlist(task, context);
        // description, author and category were never set and come back null. Current index 1
        // survives the round trip, as does the LIVE_STREAM item with all its constructor fields
        // set.
        assertEquals(Arrays.asList(saved.id, saved.name, saved.title, null, 3, null, null,
                        saved.source, saved.folder, saved.shuffleMode, saved.repeatMode, 1234L,
                        saved.items, saved.shuffleOrder, 1),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.description, loaded.version,
                        loaded.author, loaded.category, loaded.source, loaded.folder, loaded.shuffleMode,
                        loaded.repeatMode, loaded.createdTime, loaded.items, loaded.shuffleOrder,
                        loaded.getCurrentIndex()));
    }

    @Test
    public void theSamePlaylistIsTheOneWithTheSameId() {
        Playlist playlist = playlist("p", 2);
        // Playlists match by id alone, whatever the track count; a null argument or a null id on
        // both sides is not a match.
        assertTrue(playlist.isSamePlaylist(playlist("p", 5)));
        assertFalse(playlist.isSamePlaylist(playlist("q", 2)));
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist(null, 2).isSamePlaylist(playlist(null, 2)));
    }
}
