/*
 * Tests downloads of tracks into the audio cache from a TestServer on port 38402, driven through
 * the context-menu groups of the playlist rows. It runs under the mcc002 resource qualifier, where
 * row 0 downloads SONG1 and row 1 SONG2. Each test starts the app with AppLauncher, chooses a menu
 * group, then pumps or settles the app. It then checks the AudioCacheService state, the files in
 * the cache directory, the download notification and which groups the row's menu now offers. Some
 * tests write an AudioCacheMap file before the start to check what a start loads from it, and the
 * last test uses AudioCacheMap directly with a small capacity.
 */
package com.cydevia.lagusetiaband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Downloads of the tracks on a file server on this machine, through the rows' context menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc002")
public class DownloadTest {
    /**
     * The port in both URLs must match the one the TestServer binds in setUp.
     */
    private static final String SONG1 = "http://127.0.0.1:38402/song1.mp3";
    private static final String SONG2 = "http://127.0.0.1:38402/song2.mp3";
    /**
     * Group ids of the row context menu; a row whose groups include DELETE holds a downloaded
     * track, and one offering DOWNLOAD_AND_PLAY and DOWNLOAD does not.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;
    private TestServer server;
    private byte[] song;

    @Before
    public void setUp() throws IOException {
        // The served bytes, kept to compare byte for byte with the saved file.
        song = TestServer.asset("track1.mp3");
        // song2.mp3 is not served.
        server = new TestServer(38402).serve("/song1.mp3", "audio/mpeg", song);
    }

    @After
    public void tearDown() {
        // Closed after each test so the next test can bind the same fixed port again.
        server.close();
    }

    @Test
    public void downloadSavesTheFileUnderAProgressNotification() throws IOException {
        AppLauncher app = AppLauncher.start();
        // Slowing the server gives the download time to post progress before it ends.
        server.delayPerKilobyte = 30;
        app.chooseRowEntry(0, DOWNLOAD);
        assertNotNull(notification(app));
        boolean progress = false;
        // Pumps until pump returns false, checking the notification on each pass, so a progress
        // value above zero seen at any point counts.
        while (app.pump()) {
            Notification shown = notification(app);
            progress |= shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }
        assertTrue(progress);
        assertArrayEquals(song, Files.readAllBytes(new File(cache(app).getItemPath(SONG1)).toPath()));
        assertEquals(Arrays.asList("audio/*"), server.acceptHeaders);
        assertNull(notification(app));
        // A finished download changes the row's menu to offer Delete.
        assertTrue(app.rowMenuGroups(0).contains(DELETE));
    }

    @Test
    public void theDownloadIsStillKnownWhenTheAppStartsAgain() {
        AppLauncher app = AppLauncher.start();
        app.chooseRowEntry(0, DOWNLOAD);
        app.settle();
        String path = cache(app).getItemPath(SONG1);
        // The screen closes; the cache service, only bound, goes with it; then the process ends.
        app.controller.pause().stop().destroy();
        app.settle();
        // A null service shows the cache service stopped along with the screen, before the process
        // is replaced.
        assertNull(cache(app));
        AppLauncher.newProcess();

        app = AppLauncher.start();
        // The new process learns of the download only from what the first one saved.
        assertTrue(cache(app).isItemCached(SONG1));
        assertEquals(path, cache(app).getItemPath(SONG1));
        assertTrue(app.rowMenuGroups(0).contains(DELETE));
    }

    /**
     * The screen is left while a download runs: it ends away from the screen, or after the
     * screen is back, and either way the row then offers Delete and no notification is left.
     */
    @Test
    public void aDownloadGoesOnWhenTheScreenIsLeft() throws IOException {
        // Only this test serves song2, so both rows can download.
        server.serve("/song2.mp3", "audio/mpeg", song);
        final AppLauncher app = AppLauncher.start();
        // 100 ms per kilobyte keeps each download running long enough to be seen as DOWNLOADING
        // before the screen goes.
        server.delayPerKilobyte = 100;
        for (String uri : Arrays.asList(SONG1, SONG2)) {
            int row = uri.equals(SONG1) ? 0 : 1;
            app.chooseRowEntry(row, DOWNLOAD);
            pumpUntil(app, () -> cache(app).getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
            app.controller.pause().stop().destroy();
            // Row 0 settles before the screen comes back, so its download ends away from the
            // screen; row 1 reopens at once, so its download ends after the screen is back.
            if (row == 0) app.settle();
            app.openScreen();
            app.settle();
            assertTrue(app.rowMenuGroups(row).contains(DELETE));
            assertArrayEquals(song, Files.readAllBytes(new File(cache(app).getItemPath(uri)).toPath()));
            assertNull(notification(app));
        }
    }

    /**
     * At a start the cache check sees the saved cache: a download still QUEUED is finished under
     * the track's own file name, and a downloaded file that was removed is offered again.
     */
    @Test
    public void theCacheCheckAtAStartSeesTheSavedCache() throws IOException {
        // Capacity 8 with no drop listener, enough for two entries without any being dropped.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        File track = new File(saved.allocatePath(SONG1));
        // The cache directory is created here before the file is written into it.
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), song);
        saved.setPath(SONG1, track.getPath());
        // SONG1 has its file in place but is left QUEUED, as if the process ended before its
        // download was marked done.
        saved.setStatus(SONG1, CacheItem.Status.QUEUED);
        // SONG2 is recorded as DOWNLOADED and pinned, but no file is ever written at its path.
        saved.setPath(SONG2, saved.allocatePath(SONG2));
        saved.setPinned(SONG2, true);
        saved.setStatus(SONG2, CacheItem.Status.DOWNLOADED);
        // Saved under audio_cache.dat, the name the start reads the cache from.
        saved.write(AndromoApplication.getAppContext().getFileStreamPath("audio_cache.dat"));

        AppLauncher app = AppLauncher.start();
        assertTrue(app.rowMenuGroups(0).contains(DELETE));
        // The queued download finishes into the track's own file: the directory holds that single
        // name and no second copy.
        assertEquals(Arrays.asList(track.getName()), Arrays.asList(track.getParentFile().list()));
        // The DOWNLOADED entry whose file is missing is offered for download again.
        assertTrue(app.rowMenuGroups(1).containsAll(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD)));
    }

    @Test
    public void downloadAndPlayPlaysTheSavedCopy() {
        AppLauncher app = AppLauncher.start();
        app.chooseRowEntry(0, DOWNLOAD_AND_PLAY);
        app.settle();
        assertPlayingTheCopy(app, "Web Song One");
    }

    /** The track plays from its downloaded file, not from the network. */
    private static void assertPlayingTheCopy(AppLauncher app, String title) {
        AudioService player = app.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(title, player.getNowPlayingText());
        // Not streaming means the player reads the local file rather than the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsASlowDownloadAndLeavesNoFile() {
        final AppLauncher app = AppLauncher.start();
        // 200 ms per kilobyte keeps the download running while the cancel is chosen.
        server.delayPerKilobyte = 200;
        app.chooseRowEntry(0, DOWNLOAD);
        pumpUntil(app, () -> cache(app).getCacheItem(SONG1).status == CacheItem.Status.DOWNLOADING);
        app.chooseRowEntry(0, CANCEL);
        app.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache(app).getCacheItem(SONG1).status);
        // The partial file is removed: the cache directory is empty.
        assertEquals(0, new File(cache(app).getCacheDirectory()).list().length);
        assertNull(notification(app));
        assertTrue(app.rowMenuGroups(0).containsAll(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD)));
    }

    @Test
    public void deleteRemovesTheFileAndTheRowOffersDownloadAgain() {
        AppLauncher app = AppLauncher.start();
        app.chooseRowEntry(0, DOWNLOAD);
        app.settle();
        File file = new File(cache(app).getItemPath(SONG1));
        assertTrue(file.exists());
        app.chooseRowEntry(0, DELETE);
        app.settle();
        assertFalse(file.exists());
        List<Integer> groups = app.rowMenuGroups(0);
        assertTrue(groups.containsAll(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD)));
        assertFalse(groups.contains(DELETE));

        // The screen is left before the delete ends, so the service goes first.
        app.chooseRowEntry(0, DOWNLOAD);
        app.settle();
        app.chooseRowEntry(0, DELETE);
        // The screen is destroyed right after Delete is chosen, before any settle lets the delete
        // run.
        app.controller.pause().stop().destroy();
        app.settle();
        app.launchScreen();
        assertFalse(file.exists());
        // After the screen comes back, the row no longer offers Delete.
        assertFalse(app.rowMenuGroups(0).contains(DELETE));
    }

    @Test
    public void offlineTheSavedTrackStaysAndANewDownloadIsRefused() {
        AppLauncher app = AppLauncher.start();
        app.chooseRowEntry(0, DOWNLOAD);
        app.settle();
        ConnectivityManager connectivity = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a disconnected Wi-Fi network, so the app sees the device as
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        app.launchScreen();
        // Row 0's saved track still plays with no network.
        app.tapRow(0);
        assertPlayingTheCopy(app, "Web Song One");
        app.chooseRowEntry(1, DOWNLOAD);
        app.settle();
        // Only the first, online download reached the server; the offline one was refused before
        // any request.
        assertEquals(1, server.acceptHeaders.size());
        // The refused download leaves no active cache entry behind.
        assertFalse(cache(app).isItemActive(SONG2));
        assertNull(notification(app));
    }

    @Test
    public void aRefusedTypeOrAMissingFileIsAnErrorAndLeavesNoFile() {
        // Replaces song1's type with text/html, while song2 is not served at all, so each row
        // fails in a different way.
        server.serve("/song1.mp3", "text/html", song);
        AppLauncher app = AppLauncher.start();
        app.chooseRowEntry(0, DOWNLOAD);
        app.chooseRowEntry(1, DOWNLOAD);
        app.settle();
        assertEquals(CacheItem.Status.ERROR, cache(app).getCacheItem(SONG1).status);
        assertEquals(CacheItem.Status.ERROR, cache(app).getCacheItem(SONG2).status);
        // Neither failure leaves a file in the cache directory.
        assertEquals(0, new File(cache(app).getCacheDirectory()).list().length);
        assertNull(notification(app));
    }

    @Test
    public void theScreensOlderCacheFileIsMergedThenDeleted() throws IOException {
        AudioCacheMap old = new AudioCacheMap(8, null);
        File track = new File(old.allocatePath(SONG2));
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), song);
        old.setPath(SONG2, track.getPath());
        old.setPinned(SONG2, true);
        // The older cache file is named after the playlist class, as each screen once kept its
        // own.
        File oldFile = new File(AndromoApplication.getAppContext().getFilesDir(), "Audio496048_cache.dat");
        old.write(oldFile);

        AppLauncher app = AppLauncher.start();
        assertTrue(cache(app).isItemCached(SONG2));
        assertTrue(app.rowMenuGroups(1).contains(DELETE));
        // After the merge the older file is gone, and its name is marked as not found.
        assertFalse(oldFile.exists());
        assertTrue(AudioCacheService.isNotFoundMarked(app.app, "Audio496048_cache.dat"));
    }

    @Test
    public void aDownloadEndingAfterItsCacheFileWasLeftIsMarkedInThatFile() throws IOException {
        final AppLauncher app = AppLauncher.start();
        server.delayPerKilobyte = 100;
        app.chooseRowEntry(0, DOWNLOAD);
        pumpUntil(app, () -> cache(app).getCacheItem(SONG1).status == CacheItem.Status.DOWNLOADING);
        // Switches the service to a different cache file while SONG1 is still downloading.
        cache(app).activateCache("other.dat", false);
        app.settle();
        AudioCacheMap saved = new AudioCacheMap(8, null);
        // Reads the file that was active when the download started, which must hold the finished
        // entry and point at an existing file.
        saved.read(app.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(SONG1) && new File(saved.getFilePath(SONG1)).exists());
        // In the cache now active, SONG1 is not a running download.
        assertFalse(cache(app).isItemActive(SONG1));
        assertNull(notification(app));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestUnpinnedEntryAndItsFile() throws IOException {
        final List<String> dropped = new ArrayList<>();
        // The drop listener gets the URI, its path and whether the file was deleted, and records
        // "uri deleted".
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> dropped.add(uri + " " + deleted));
        // The map's directory is created so createNewFile can succeed.
        new File(map.getDirectory()).mkdirs();
        for (String uri : Arrays.asList("http://a/x/song.mp3", "http://b/song.mp3")) {
            map.setPath(uri, map.allocatePath(uri));
            assertTrue(new File(map.getFilePath(uri)).createNewFile());
        }
        // Pinning a leaves b as the only unpinned entry.
        map.setPinned("http://a/x/song.mp3", true);
        File unpinned = new File(map.getFilePath("http://b/song.mp3"));
        map.setStatus("http://c/song.mp3", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("http://b/song.mp3 true"), dropped);
        assertFalse(unpinned.exists());
        assertTrue(map.isCached("http://a/x/song.mp3") && map.isActive("http://c/song.mp3"));
    }

    private static void pumpUntil(AppLauncher app, BooleanSupplier condition) {
        // A 20-second wall-clock deadline makes the test fail rather than loop forever when the
        // condition never holds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline);
            app.pump();
        }
    }

    private static AudioCacheService cache(AppLauncher app) {
        return app.service(AudioCacheService.class);
    }

    private static Notification notification(AppLauncher app) {
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Looked up by the download notification's id; null when none is shown.
        return manager.getNotification(R.id.audio_download_notification);
    }
}
