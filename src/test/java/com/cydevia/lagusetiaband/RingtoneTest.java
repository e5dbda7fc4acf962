/*
 * Sets tracks as ringtone, notification and alarm sounds through each row's context menu. Each
 * result is checked on the device's side: the default URI that RingtoneManager reports, the
 * MediaStore entry the content resolver recorded, and the copied file in the shared folder for
 * that sound type. grant sets the write-settings app op and the runtime permissions before a
 * choice, and choose long-presses a row and clicks the menu entries of one group. The tests cover
 * an asset copy, a live stream that is refused, a URL track that is downloaded or fails, and the
 * prompt shown when write settings are not yet allowed.
 */
package com.cydevia.lagusetiaband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /** By sound type: its MediaStore flag and its shared folder. */
    private static final String[] FLAGS = {null, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, null, MediaStore.Audio.AudioColumns.IS_ALARM};
    /**
     * FLAGS and DIRS are indexed by the RingtoneManager type constants 1, 2 and 4, so slots 0 and
     * 3 stay null.
     */
    private static final String[] DIRS = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, null, Environment.DIRECTORY_ALARMS};

    /**
     * The app targets API 28, so a device gives it legacy storage, whose MediaStore takes an
     * entry's DATA path. Robolectric's fake MediaStore is for scoped storage, so it is left out;
     * the content resolver then records the entries.
     */
    @Before
    public void legacyMediaStore() {
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    @Test
    public void eachKindOfSoundBecomesACopyOfTheTrack() throws Exception {
        AppLauncher app = AppLauncher.start();
        // Write settings and storage are both allowed up front, so no prompt comes between the
        // menu choice and the copy.
        grant(app, AppOpsManager.MODE_ALLOWED, STORAGE);
        // Groups 1, 2 and 3 set types 1 (ringtone), 2 (notification) and 4 (alarm).
        for (int group = 1; group <= 3; group++) {
            // Row group - 1 holds asset track<group>.mp3, so row 0 is track1.mp3.
            choose(app, group - 1, group);
            // The shift turns group 1, 2 and 3 into the types 1, 2 and 4.
            assertSound(app, 1 << (group - 1), TestServer.asset("track" + group + ".mp3"));
        }
    }

    private static void assertSound(AppLauncher app, int type, byte[] expected) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app.app, type);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.app.getContentResolver()).getInsertStatements();
        // The latest recorded insert must be the entry made for this sound.
        ShadowContentResolver.InsertStatement entry = inserts.get(inserts.size() - 1);
        // The default URI must be that insert's URI with the number of inserts so far as its id.
        // For the third sound set, the id is 3.
        assertEquals(entry.getUri() + "/" + inserts.size(), String.valueOf(uri));
        ContentValues values = entry.getContentValues();
        // The entry is flagged for its own sound type only through the FLAGS column for that type.
        assertTrue(values.getAsBoolean(FLAGS[type]));
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        // The copy sits directly in the public folder for the type, such as Ringtones for type 1.
        assertEquals(Environment.getExternalStoragePublicDirectory(DIRS[type]), file.getParentFile());
        // The copied file must match the source byte for byte.
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void aLiveStreamCannotBeSet() {
        AppLauncher app = AppLauncher.start();
        grant(app, AppOpsManager.MODE_ALLOWED, STORAGE);
        // Under this qualifier row 2 is a live stream, so asking for it as a ringtone is refused
        // with a toast.
        choose(app, 2, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // The refusal leaves no default ringtone set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void aUrlTrackIsDownloadedAndAFailureLeavesNothing() throws Exception {
        byte[] song = TestServer.asset("track2.mp3");
        try (TestServer server = new TestServer(38403).serve("/song.mp3", "audio/mpeg", song)) {
            AppLauncher app = AppLauncher.start();
            grant(app, AppOpsManager.MODE_ALLOWED, STORAGE);
            // Row 1 is the URL track served as /song.mp3; group 3 sets it as the alarm.
            choose(app, 1, 3);
            assertSound(app, RingtoneManager.TYPE_ALARM, song);
            List<Intent> errors = new ArrayList<>();
            // The receiver is registered only after the first choice succeeds, so any error it
            // catches comes from the failing choice below.
            LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent);
                }
            }, new IntentFilter(SetRingtoneService.ERROR));
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_ALARM);
            // Row 4's track has no file to fetch, so this alarm choice must fail.
            choose(app, 4, 3);
            // Exactly one ERROR broadcast reports the failure.
            assertEquals(1, errors.size());
            // The earlier alarm stays the default after the failure.
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_ALARM));
            // No partial copy named after the track is left in the Alarms folder.
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Missing Tone.mp3").exists());
        }
    }

    @Test
    public void withoutTheWriteSettingsGrantThePromptAsksFirst() throws Exception {
        AppLauncher app = AppLauncher.start();
        // Write settings are left at MODE_DEFAULT and no permission is granted, so the app has to
        // ask first.
        grant(app, AppOpsManager.MODE_DEFAULT);
        choose(app, 0, 1);
        // The first choice shows the write-settings request text instead of setting the sound.
        assertTrue(app.texts().contains(app.activity.getString(R.string.write_settings_permission_request)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        // Declining leaves no ringtone set and opens no settings screen.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // Accepted: the settings screen opens; once the user allows it there, the storage
        // permission is asked and then the sound is set.
        choose(app, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        // The settings screen opened on accepting is aimed at this package.
        assertEquals("package:com.cydevia.lagusetiaband", settings.getDataString());
        grant(app, AppOpsManager.MODE_ALLOWED);
        // Returning from settings with write settings now allowed makes the app go on to the
        // storage permission.
        shadowOf(app.activity).receiveResult(settings, 0, null);
        app.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // Only the storage permission is requested at this step.
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        grant(app, AppOpsManager.MODE_ALLOWED, STORAGE);
        // A result of 0 is PERMISSION_GRANTED, which lets the app finish setting the ringtone from
        // row 0.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        app.settle();
        assertSound(app, RingtoneManager.TYPE_RINGTONE, TestServer.asset("track1.mp3"));
    }

    /**
     * The user's answers as the device records them: write settings allowed on the settings
     * screen (MODE_ALLOWED) or not yet (MODE_DEFAULT), and the permissions granted.
     */
    private static void grant(AppLauncher app, int writeSettings, String... permissions) {
        AppOpsManager ops = app.app.getSystemService(AppOpsManager.class);
        // Write settings is an app op rather than a runtime permission, so it is set through
        // AppOpsManager for this uid and package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(), writeSettings);
        // With no names given, no runtime permission is granted.
        shadowOf(app.app).grantPermissions(permissions);
    }

    /** A long press on the row, then the context menu's entry of the group. */
    private static void choose(AppLauncher app, int row, int group) {
        RecyclerView list = app.activity.findViewById(R.id.recycler);
        // Scrolling and settling lay the row out, so findViewHolderForAdapterPosition below finds
        // its view holder.
        list.scrollToPosition(row);
        app.settle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The row's context menu is shown as a platform AlertDialog whose list holds MenuItems.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Each entry whose group matches is clicked, not just the first one.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) shadowOf(menu).performItemClick(i);
        }
        app.settle();
    }
}
