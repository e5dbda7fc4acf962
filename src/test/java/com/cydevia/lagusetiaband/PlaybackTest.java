/*
 * Tests AudioService playback as the playlist screen drives it: taps on rows and buttons,
 * options-menu items, seek-bar touches and row context-menu groups, with app.advance moving the
 * clock so tracks play on and end. The helpers read the screen's views and the service's state,
 * and assertPlaying checks both agree. In the default configuration the rows are Morning Tone,
 * Evening Tone and Night Tone, each 5 seconds long, which the time arithmetic below relies on.
 * Tests under the mcc001 and mcc003 qualifiers use other lists: one that a Refresh expands to four
 * tracks, and one with a web track and a track that cannot play.
 */
package com.cydevia.lagusetiaband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback through AudioService, driven from the screen as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppLauncher app;

    private AudioService service() {
        // Fetched on each call through the current app, because some tests replace app with a new
        // start.
        return app.service(AudioService.class);
    }

    private void tap(int id) {
        // Settling after the click lets the service and the screen catch up before any check.
        app.activity.findViewById(id).performClick();
        app.settle();
    }

    private String text(int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return app.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Positions are near, not equal: the device's clock runs on a little while the app settles. */
    private static void assertNear(int expected, int actual) {
        // A difference of up to 199 ms either way passes.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(actual - expected) < 200);
    }

    /** The track that plays, as the screen shows it: its title, with pause offered. */
    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysItAndTheSeekBarMoves() {
        app = AppLauncher.start();
        app.tapRow(1);
        assertPlaying("Evening Tone");
        // The 5-second track shows a total of 0:05.
        assertEquals("0:05", text(R.id.time_total));
        app.advance(2500);
        // 2500 ms shows as 0:02, since only whole seconds are shown.
        assertEquals("0:02", text(R.id.time_current));
        // The seek bar's progress is in milliseconds.
        assertNear(2000, ((SeekBar) app.activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        app = AppLauncher.start();
        shadowOf(app.activity).clickMenuItem(R.id.goto_current_track);
        // Before any track is chosen, going to the current track only shows this toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        app.tapRow(1);
        app.advance(1500);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        int position = service().getPosition();
        app.advance(600);
        // Paused: the position holds and the current time blinks.
        assertEquals(position, service().getPosition());
        assertTrue(!shown(R.id.time_current));
        tap(R.id.play);
        assertPlaying("Evening Tone");
        assertTrue(shown(R.id.time_current));
        assertNear(position, service().getPosition());
        // Next from Evening Tone goes to Night Tone; two Previous taps then go back through
        // Evening to Morning.
        tap(R.id.next);
        assertPlaying("Night Tone");
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying("Morning Tone");
        shadowOf(app.activity).clickMenuItem(R.id.stop);
        app.settle();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stop resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarMovesThePosition() {
        app = AppLauncher.start();
        app.tapRow(0);
        SeekBar bar = (SeekBar) app.activity.findViewById(R.id.seekbar);
        // A drag to seven tenths of the bar's track, that is 3500 of 5000 ms.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.7f;
        // The touch goes down at half the target and then moves to it, so the bar sees a drag
        // rather than a plain tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x / 2, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        app.settle();
        // 0.7 of the 5000 ms track is 3500 ms, within the 200 ms tolerance.
        assertNear(3500, service().getPosition());
        assertEquals("0:03", text(R.id.time_current));
        // 3500 + 1600 = 5100 ms is past the 5000 ms end of Morning Tone, so the next row, Evening
        // Tone, is playing.
        app.advance(1600);
        assertPlaying("Evening Tone");
    }

    @Test
    public void repeatOnePlaysTheTrackAgainAndRepeatAllWraps() {
        app = AppLauncher.start();
        // One tap on the repeat indicator sets repeat one, as the menu check in a later test
        // confirms.
        tap(R.id.indicator_repeat);
        app.tapRow(1);
        // 5500 ms is 500 ms past the end of the 5-second track, so with repeat one the same track
        // is about 500 ms in.
        app.advance(5500);
        assertPlaying("Evening Tone");
        assertNear(500, service().getPosition());
        // A second tap moves to repeat all, so the last row's end wraps to Morning Tone.
        tap(R.id.indicator_repeat);
        app.tapRow(2);
        app.advance(5500);
        assertPlaying("Morning Tone");
    }

    @Test
    public void shufflePlaysEachTrackOnceInAnOrderItKeeps() {
        app = AppLauncher.start();
        app.tapRow(1);
        tap(R.id.indicator_shuffle);
        Playlist playlist = service().getPlaylist();
        // Shuffled anew until the order is not the list's own, so that it shows.
        while (playlist.shuffleOrder.equals(Arrays.asList(1, 2, 0))) {
            // Two taps turn shuffle off and on again, which draws a new order.
            tap(R.id.indicator_shuffle);
            tap(R.id.indicator_shuffle);
        }
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        // The shuffled order starts at the track that was playing.
        assertEquals(1, (int) order.get(0));
        // Each of the three indexes appears exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        shadowOf(app.activity).clickMenuItem(R.id.repeat_mode_all);
        // 2500 ms leaves the first track half played; each later 5000 ms step then lands halfway
        // into the next track in order.
        app.advance(2500);
        // Six steps cover the order twice, so the second round shows that the wrap keeps the same
        // order.
        for (int i = 0; i < 6; i++) {
            assertPlaying(playlist.get(order.get(i % 3)).title);
            app.advance(5000);
        }
    }

    @Test
    public void theModesAreStillSetAfterTheAppStartsAgain() {
        app = AppLauncher.start();
        tap(R.id.indicator_shuffle);
        tap(R.id.indicator_repeat);
        app.controller.pause().stop().destroy();
        // A new start without a new process; the modes must come back from what was saved.
        app = AppLauncher.start();
        Menu menu = shadowOf(app.activity).getOptionsMenu();
        // Updates the menu's checked states from the service's modes before they are read.
        app.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        app.tapRow(0);
        // With repeat one restored, 5500 ms past Morning Tone's start plays Morning Tone again.
        app.advance(5500);
        assertPlaying("Morning Tone");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void comingBackToTheScreenShowsTheTrackThatPlays() {
        app = AppLauncher.start();
        app.tapRow(1);
        // The screen is gone but the service plays on for 2000 ms more.
        app.controller.pause().stop().destroy();
        app.advance(2000);
        app.launchScreen();
        assertPlaying("Evening Tone");
        assertTrue(((SeekBar) app.activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    /**
     * The expanded list (mcc001): a Refresh, or a new screen that loads the saved list, while a
     * track plays keeps that track marked, and the next one in order follows it.
     */
    @Test
    @Config(qualifiers = "mcc001")
    public void theTrackThatPlaysStaysCurrentThroughARefreshAndAReturnToTheScreen() {
        app = AppLauncher.start();
        app.tapRow(1);
        // Row 1 plays Listed One here; after 2500 ms the Refresh loads the expanded list, and the
        // star marks the current row in PlaylistTest.rows.
        app.advance(2500);
        shadowOf(app.activity).clickMenuItem(R.id.refresh);
        app.settle();
        assertEquals(Arrays.asList("Morning Tone", "Listed One*", "Listed Two", "Night Tone"), PlaylistTest.rows(app));
        // 2500 + 5000 = 7500 ms passes the end of Listed One, so Listed Two plays.
        app.advance(5000);
        assertPlaying("Listed Two");
        app.tapRow(0);
        app.advance(2500);
        app.controller.pause().stop().destroy();
        // From Morning Tone's start, 2500 + 10000 = 12500 ms crosses Morning Tone and Listed One,
        // so Listed Two is current when the screen returns.
        app.advance(10000);
        app.launchScreen();
        assertEquals(Arrays.asList("Morning Tone", "Listed One", "Listed Two*", "Night Tone"), PlaylistTest.rows(app));
        // 5000 ms more reaches 17500 ms, past Listed Two's end, so Night Tone follows.
        app.advance(5000);
        assertPlaying("Night Tone");
    }

    /**
     * A Refresh that puts a track before the one that plays (the saved list lacked it) marks the
     * track that plays, not the one now at its old place.
     */
    @Test
    @Config(qualifiers = "mcc001")
    public void aRefreshThatAddsATrackBeforeTheOneThatPlaysKeepsThatTrackMarked() throws Exception {
        app = AppLauncher.start();
        app.controller.pause().stop().destroy();
        // Settling lets the screen's list save, so the saved JSON can be edited.
        app.settle();
        JSONObject json = PlaylistTest.savedJson(app);
        // Removing item 1 from the saved list leaves Morning Tone, Listed Two and Night Tone, so
        // row 2 is Night Tone at the next load.
        json.getJSONArray("items").remove(1);
        Files.write(PlaylistTest.saved(app), json.toString().getBytes(StandardCharsets.UTF_8));
        app.launchScreen();
        app.tapRow(2);
        shadowOf(app.activity).clickMenuItem(R.id.refresh);
        // The Refresh puts Listed One back at index 1; the star follows Night Tone to index 3
        // rather than staying at index 2.
        app.settle();
        assertEquals(Arrays.asList("Morning Tone", "Listed One", "Listed Two", "Night Tone*"), PlaylistTest.rows(app));
    }

    @Test
    public void aRowTappedInShufflePlaysThenEachOtherTrackOnceThenStops() {
        app = AppLauncher.start();
        tap(R.id.indicator_shuffle);
        for (int row = 0; row < 3; row++) {
            app.tapRow(row);
            List<String> played = new ArrayList<>();
            // Records three titles, 5 seconds apart, with repeat off.
            for (int i = 0; i < 3; i++) {
                played.add(service().getNowPlayingText());
                app.advance(5000);
            }
            // The first track played is the tapped row, then the other two follow once each, and
            // the service then stops.
            assertEquals(service().getPlaylist().get(row).title, played.get(0));
            assertEquals(new HashSet<>(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone")), new HashSet<>(played));
            assertEquals(AudioService.State.Stopped, service().getState());
        }
    }

    private String shared() {
        // The share menu item or row entry starts an ACTION_SEND activity, read here as the next
        // started one.
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Selects the row's context menu entry of the given group. */
    private void choose(int position, int group) {
        app.chooseRowEntry(position, group);
        app.settle();
    }

    @Test
    public void shareSendsTheListeningToText() {
        app = AppLauncher.start();
        shadowOf(app.activity).clickMenuItem(R.id.share);
        // With no track chosen, the text names the playlist.
        assertEquals("Listening to Audio Playlist", shared());
        app.tapRow(1);
        shadowOf(app.activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", shared());
        // Group 4 of the row menu shares that row's track.
        choose(2, 4);
        assertEquals("Listening to Night Tone", shared());
    }

    @Test
    public void theRowMenuPlaysPausesRestartsAndStops() {
        app = AppLauncher.start();
        // The row-menu groups, as these steps show: 14 plays, 16 pauses, 15 resumes, 18 restarts
        // and 17 stops.
        choose(1, 14);
        assertPlaying("Evening Tone");
        app.advance(1000);
        choose(1, 16);
        assertEquals(AudioService.State.Paused, service().getState());
        choose(1, 15);
        assertPlaying("Evening Tone");
        choose(1, 18);
        assertNear(0, service().getPosition());
        assertTrue(app.rowMenuGroups(1).containsAll(Arrays.asList(16, 17, 18)));
        // A row that is not current offers Play, but neither Pause nor Stop.
        assertTrue(app.rowMenuGroups(0).contains(14) && !app.rowMenuGroups(0).contains(16) && !app.rowMenuGroups(0).contains(17));
        choose(1, 17);
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    @Test
    public void theLastTrackEndsInStoppedWithRepeatOff() {
        app = AppLauncher.start();
        app.tapRow(2);
        app.advance(5500);
        assertEquals(AudioService.State.Stopped, service().getState());
        // The current index stays on the last row after it ends, while the title is cleared.
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void aTrackThatFailsIsTriedThreeTimesMoreThenTheErrorShows() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the attempts can be counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = AppLauncher.start();
        app.tapRow(4);
        // One attempt plus three retries makes four players.
        assertEquals(4, players.size());
        assertEquals(3, service().retryCount);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Missing Tone", text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void aWebTrackStreamsByItsUrl() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = AppLauncher.start();
        app.tapRow(1);
        assertPlaying("Web Song");
        assertTrue(service().isStreaming());
        // The first player's data source is the track's URL itself.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:38403/song.mp3"), shadowOf(players.get(0)).getDataSource());
    }

    /**
     * A play request that names a playlist the service does not hold, as a download's autoplay
     * sends it, has the playlist loaded from its file first.
     */
    @Test
    @Config(qualifiers = "mcc001")
    public void aPlayRequestForAPlaylistNotHeldLoadsItAndThenPlays() throws Exception {
        app = AppLauncher.start();
        // The service holds no playlist, as one that the device has started anew.
        service().setPlaylist(null);
        // An explicit play request to AudioService, built as another component would send it.
        Intent play = new Intent(service().getPlayAction(), null, app.activity, AudioService.class);
        play.putExtra("com.cydevia.lagusetiaband.extra.TRACK_INDEX", 2);
        play.putExtra("com.cydevia.lagusetiaband.extra.PLAYLIST_ID", Audio496048.class.getName());
        // The load intent tells the playlist manager which saved file to read, and it is wrapped
        // in a PendingIntent so the service can send it.
        play.putExtra("com.cydevia.lagusetiaband.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app.activity, 1,
                Audio496048_PlaylistManager.createLoadIntent(app.activity, "Audio496048_playlist.json"), 0));
        // Sent through a PendingIntent, not started directly.
        PendingIntent.getService(app.activity, 2, play, 0).send();
        app.settle();
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Listed Two", service().getNowPlayingText());
        // Track index 2 of the loaded four-track list is Listed Two, which shows the list came
        // from the saved file before playback.
        assertEquals(4, service().getPlaylist().size());
    }
}
