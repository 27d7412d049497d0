/*
 * Tests setting a track as the device's default notification, alarm or ringtone sound from the
 * Audio495309 screen's long-press menu, along with the checks the screen makes before it starts
 * the service. setUp resets local broadcasts, sets the robolectric.bindRealServices property
 * (cleared in tearDown), grants WRITE_EXTERNAL_STORAGE, marks external storage as mounted, and
 * records the actions of the service's two broadcasts. choose picks a context-menu item by group
 * and row. nextStart finds the next started SetRingtoneService intent, and runStartedService runs
 * that intent synchronously. The first test checks the MediaStore row and file behind each default
 * sound URI; the second covers missing WRITE_SETTINGS, missing telephony and removed storage.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Application app;
    /**
     * Broadcast actions in order; in the first test, index i belongs to the i-th sound type and
     * index 3 to the missing file.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        LocalBroadcasts.reset();
        // Set before any activity or service is built in the tests.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * The item's id is the row and its group the sound type; the assert requires the screen to
     * handle the selection, and idling runs whatever it posted.
     */
    private static void choose(Audio495309 a, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(a.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes started-service intents off the queue, skipping other classes, until one for
     * SetRingtoneService or null; skipped intents are consumed.
     */
    private Intent nextStart() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        return intent;
    }

    /** Runs the service start the screen made, as Android does. */
    private void runStartedService() {
        Intent intent = nextStart();
        // onHandleIntent is called directly on the test thread, so the work is done before the
        // main looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressSetsTrackAsDefaultSoundOfEachType() throws Exception {
        Audio495309 a = Robolectric.buildActivity(Audio495309.class).setup().get();
        // Row 0 of each group is expected to install exactly these asset bytes.
        byte[] track = app.getAssets().open("Audio495309/playlist_930002_622955_495309/kitten_meow.wav").readAllBytes();
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE};
        // Parallel to types: menu group 2 is notification, 3 is alarm and 1 is ringtone, with the
        // MediaStore flag column each must set in flags.
        int[] groups = {2, 3, 1};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE};
        for (int i = 0; i < types.length; i++) {
            choose(a, groups[i], 0);
            runStartedService();
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default URI must point to a MediaStore row whose DATA file holds the asset bytes
            // and whose type flag is 1.
            try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertArrayEquals(track, Files.readAllBytes(new File(c.getString(0)).toPath()));
                assertEquals(1, c.getInt(1));
            }
        }

        // A track the service cannot read answers with ERROR
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = "missing.wav";
        b.type = AudioItem.Type.LOCAL;
        // Built directly, without the screen, with a track path that does not exist.
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, b.build());
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The three earlier successes fill indexes 0 to 2, so the error is at index 3.
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(3));
    }

    @Test
    public void writeSettingsTelephonyAndStorageBranches() {
        Audio495309 a = Robolectric.buildActivity(Audio495309.class).setup().get();

        // Without WRITE_SETTINGS the explanation opens, and its positive button the settings screen
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for the WRITE_SETTINGS op makes Settings.System.canWrite return false.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(a));
        choose(a, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        // The settings screen is opened for this app's package, so the user can grant
        // WRITE_SETTINGS there.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // While the permission is missing, the service is not started.
        assertNull(nextStart());
        // Allowed again so that the later branches get past the WRITE_SETTINGS check.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        // Without telephony the ringtone entry is not offered, and a ringtone request shows the toast
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<Integer> groups = new ArrayList<>();
        // The proxy records the first argument of each four-argument call, the group id in
        // add(groupId, itemId, order, title), and answers null to every call.
        a.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (args != null && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                }), 0);
        // Notification (2) and alarm (3) are offered and ringtone (1) is not.
        assertTrue(groups.contains(2) && groups.contains(3) && !groups.contains(1));
        choose(a, 1, 0);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Without external storage a toast says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(a, 3, 0);
        // Group 3 is the alarm, so the toast is formatted with the alarm sound's name.
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Nothing is started without external storage either.
        assertNull(nextStart());
    }
}
