/*
 * Drives the playlist screen through Robolectric and checks three things: what its list draws,
 * what it saves to a JSON file in app storage, and the status the playlist manager records. Most
 * tests start the app with AppLauncher, then stop, restart or recreate the activity and read rows
 * back through rows, which binds each adapter position into a fresh view holder. Tests under a
 * resource qualifier get a different shipped list, whose second entry is an M3U file that expands
 * into two tracks. Saved-file tests rewrite the JSON between runs and move its timestamp back, to
 * land on either side of the one-day limit.
 */
package com.cydevia.lagusetiaband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The list expected after the M3U entry is expanded: its two listed tracks sit in its place,
     * between the first and last shipped tracks.
     */
    private static final List<String> EXPANDED = Arrays.asList("Morning Tone", "Listed One", "Listed Two", "Night Tone");

    /** The title of each row as the list draws it, with a star on the current track's. */
    static List<String> rows(AppLauncher app) {
        RecyclerView list = app.activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // A missing adapter gives an empty list rather than an exception; the stored-EXPANDING
        // test relies on this to see no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            PlaylistAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            Typeface face = row.title.getTypeface();
            // Only a bold title gets the trailing star, so "Evening Tone*" means position 1 is the
            // current track.
            titles.add(row.title.getText() + (face != null && face.getStyle() == Typeface.BOLD ? "*" : ""));
        }
        return titles;
    }

    static Path saved(AppLauncher app) {
        // getFileStreamPath points into the app's private files directory, where the manager keeps
        // the saved list.
        return app.activity.getFileStreamPath("Audio496048_playlist.json").toPath();
    }

    static JSONObject savedJson(AppLauncher app) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved(app)), StandardCharsets.UTF_8));
    }

    /** Renames a track in the saved playlist and dates the file back by age milliseconds. */
    private static void editSaved(AppLauncher app, String from, String to, long age) throws Exception {
        // The replace runs over the whole JSON text, so it can rename a key such as "items" as
        // well as a title. Parsing again makes broken JSON fail here rather than later.
        JSONObject json = new JSONObject(savedJson(app).toString().replace(from, to));
        // With age 23 * 3600000 the timestamp is 23 hours old, inside the day; with 25 * 3600000
        // it is past it.
        Files.write(saved(app), json.put("timestamp", System.currentTimeMillis() - age).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the screen as the back key does, then opens it anew after edit has run. */
    private static void restart(AppLauncher app, Runnable edit) {
        // Pause, stop and destroy end the activity. settle lets pending work, such as the save on
        // stop, finish before edit touches the file.
        app.controller.pause().stop().destroy();
        app.settle();
        edit.run();
        app.launchScreen();
    }

    private static MenuItem refreshItem(AppLauncher app) {
        return ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static PlaylistStatus status(AppLauncher app) {
        // Reads the status the manager stored, which can differ from what the adapter currently
        // shows.
        return Audio496048_PlaylistManager.readStatus(app.activity);
    }

    @Test
    public void listsTheShippedTracksMarksTheTappedOneAndOpensARowsMenu() {
        AppLauncher app = AppLauncher.start();
        // Without a qualifier the shipped list has three plain tracks and nothing to expand.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone"), rows(app));
        assertTrue(app.texts().contains("A short tone in C, a little lower."));
        app.tapRow(1);
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone*", "Night Tone"), rows(app));
        RecyclerView list = app.activity.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener handled the press; here that listener
        // opens the row's context menu.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        app.settle();
        List<String> menu = app.texts();
        // The menu's title comes just before its Track info entry, so it must be the pressed row's
        // title.
        assertEquals("Night Tone", menu.get(menu.indexOf("Track info") - 1));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void anEntryThatIsAnM3uFileBecomesTheTracksItListsInItsPlace() throws Exception {
        AppLauncher app = AppLauncher.start();
        assertEquals(EXPANDED, rows(app));
        // The expansion is stored at once: the status is SAVED and the file holds the expanded
        // items.
        assertEquals(PlaylistStatus.SAVED, status(app));
        assertEquals("Listed Two", savedJson(app).getJSONArray("items").getJSONObject(2).getString("title"));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void aSecondStartWithinTheDayLoadsTheSavedFile() {
        AppLauncher app = AppLauncher.start();
        // A 23-hour-old file is still fresh, so its edited title shows instead of a new expansion.
        restart(app, () -> edit(app, "Listed One", "Saved One", 23 * 3600000L));
        assertEquals(Arrays.asList("Morning Tone", "Saved One", "Listed Two", "Night Tone"), rows(app));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void aSavedFileOlderThanADayOrUnreadableFallsBackToExpanding() throws Exception {
        AppLauncher app = AppLauncher.start();
        // At 25 hours the file is stale, and the edited title is ignored in favour of a new
        // expansion.
        restart(app, () -> edit(app, "Listed One", "Saved One", 25 * 3600000L));
        assertEquals(EXPANDED, rows(app));
        // Renaming the "items" key leaves a file the loader cannot use, even with a current
        // timestamp.
        restart(app, () -> edit(app, "\"items\"", "\"things\"", 0));
        assertEquals(EXPANDED, rows(app));
        // The fallback expansion writes the file again, with all four expanded items under
        // "items".
        assertEquals(4, savedJson(app).getJSONArray("items").length());
    }

    private static void edit(AppLauncher app, String from, String to, long age) {
        try {
            editSaved(app, from, to, age);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void refreshExpandsAgainWithProgressOnItsItemUntilTheResult() {
        AppLauncher app = AppLauncher.start();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) app.activity.findViewById(R.id.recycler)).getAdapter();
        AudioItem before = adapter.getItem(1);
        shadowOf(app.activity).clickMenuItem(R.id.refresh);
        // The refresh item carries an action view, the progress indicator, until the result
        // arrives. Until then the adapter must keep the very same item object.
        for (int round = 0; refreshItem(app).getActionView() != null; round++) {
            assertSame(before, adapter.getItem(1));
            // Caps the wait at 2000 pumps, so a refresh that never ends fails the test instead of
            // hanging it.
            assertTrue("no result", round < 2000);
            app.pump();
        }
        // A new item object shows that the list was replaced by the refresh result.
        assertNotSame(before, adapter.getItem(1));
        app.settle();
        assertEquals(EXPANDED, rows(app));
        assertNull(refreshItem(app).getActionView());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void onStopSavesTheListAndOnRestartLoadsIt() throws Exception {
        AppLauncher app = AppLauncher.start();
        app.tapRow(2);
        // Stops without destroying, so restart below brings the same activity back through
        // onRestart.
        app.controller.pause().stop();
        app.settle();
        // Tapping row 2 makes it current, and stopping saves that index.
        assertEquals(2, savedJson(app).getInt("currentIndex"));
        editSaved(app, "Listed One", "Saved One", 0);
        app.controller.restart().resume();
        app.settle();
        // The edited title proves the file was reloaded on restart, and the star on row 2 shows
        // the saved current index came back with it.
        assertEquals(Arrays.asList("Morning Tone", "Saved One", "Listed Two*", "Night Tone"), rows(app));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void theListPositionIsSavedOnPauseAndComesBackAfterARotation() {
        AppLauncher app = AppLauncher.start();
        RecyclerView list = app.activity.findViewById(R.id.recycler);
        // The small screen in the qualifier leaves room for only part of the list, so scrolling
        // moves the first fully visible row to position 2.
        list.scrollToPosition(2);
        app.settle();
        app.tapRow(2);
        // Switching to landscape and recreating forces the activity to rebuild from what it saved
        // on pause.
        RuntimeEnvironment.setQualifiers("+land");
        app.controller.recreate();
        app.activity = app.controller.get();
        app.settle();
        // A TreeMap sorts the preference keys, so the map prints in a fixed order.
        assertEquals("{currentTrack=2, listIndex=2, playerState=Playing}", new java.util.TreeMap<>(app.activity.getPreferences(0).getAll()).toString());
        list = app.activity.findViewById(R.id.recycler);
        // The restored scroll puts row 2 back as the first fully visible row.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone*"), rows(app));
    }

    @Test
    public void plsFilesComeInNumberOrderAndM3uTitlesFromExtinf() {
        // File1 to File10 come out in number order. The spaced, lower-case "file1 = a.mp3" still
        // counts, and NumberOfEntries does not cut off File10. Title2 pairs with File2, while
        // Title3, which has no File3, is dropped.
        List<String[]> pls = Playlist.PlaylistExpander.parsePls("[playlist]\nNumberOfEntries=3\nFile10=c.mp3\nTitle2=Bee\nFile2=b.mp3\r\nfile1 = a.mp3\nTitle3=No file\nVersion=2\n");
        assertEquals("[[a.mp3, null], [b.mp3, Bee], [c.mp3, null]]", Arrays.deepToString(pls.toArray()));
        // The EXTINF text after the comma becomes the next file's title, and the path is trimmed
        // of spaces. Blank lines and other # lines are skipped, and a file with no EXTINF gets a
        // null title.
        List<String[]> m3u = Playlist.PlaylistExpander.parseM3u("#EXTM3U\r\n#EXTINF:3,Ay\r\n a.mp3 \r\n\r\n# note\r\nhttp://h/b.mp3\n");
        assertEquals("[[a.mp3, Ay], [http://h/b.mp3, null]]", Arrays.deepToString(m3u.toArray()));
    }

    @Test
    @Config(qualifiers = "mcc031")
    public void cancelStopsARunningExpandAndAnUnreadableListAddsNothing() throws Exception {
        // With this qualifier the shipped list has one track plus an entry on this server, which
        // is not served yet, so it adds no rows.
        try (TestServer server = new TestServer(38431)) {
            AppLauncher app = AppLauncher.start();
            assertEquals(Arrays.asList("Morning Tone"), rows(app));
            server.serve("/list/web.m3u", "audio/x-mpegurl", "#EXTINF:1,Web One\nweb1.mp3\nhttp://127.0.0.1:38431/web2.mp3\n".getBytes(StandardCharsets.UTF_8));
            // At 1500 ms per KiB the body arrives slowly, so the expansion is still running when
            // the cancel below is sent.
            server.delayPerKilobyte = 1500;
            int requests = server.acceptHeaders.size();
            shadowOf(app.activity).clickMenuItem(R.id.refresh);
            while (server.acceptHeaders.size() == requests) app.pump();
            // The CANCEL action is delivered to the manager service, which has to end the running
            // expansion and record CANCELLED_EXPANDING.
            app.activity.startService(new Intent("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.action.CANCEL", null, app.activity, Audio496048_PlaylistManager.class));
            app.settle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(app));
            assertEquals(Arrays.asList("Morning Tone"), rows(app));
            server.delayPerKilobyte = 0;
            shadowOf(app.activity).clickMenuItem(R.id.refresh);
            app.settle();
            // Web One takes its EXTINF title. The absolute URL has none, so its file name web2.mp3
            // is shown.
            assertEquals(Arrays.asList("Morning Tone", "Web One", "web2.mp3"), rows(app));
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) app.activity.findViewById(R.id.recycler)).getAdapter();
            // The relative web1.mp3 is resolved against the list's URL, /list/web.m3u, to give
            // /list/web1.mp3 on the same host.
            assertEquals("http://127.0.0.1:38431/list/web1.mp3", adapter.getItem(1).uri);
            assertEquals(AudioItem.Type.URL, adapter.getItem(1).type);
        }
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void aStoredExpandingStatusShowsProgressAndStartsNoLoad() {
        // Stores EXPANDING in the manager's preferences before launch, so the app starts as if an
        // expansion were already under way.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.cydevia.lagusetiaband.Audio496048.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        AppLauncher app = AppLauncher.start();
        // With that status, no load is started and the list stays empty.
        assertEquals(Arrays.asList(), rows(app));
        // The progress indicator shows from the stored status alone.
        assertNotNull(refreshItem(app).getActionView());
        shadowOf(app.activity).clickMenuItem(R.id.refresh);
        app.settle();
        // A manual refresh still runs and clears the progress once its result is in.
        assertEquals(EXPANDED, rows(app));
        assertNull(refreshItem(app).getActionView());
    }
}
