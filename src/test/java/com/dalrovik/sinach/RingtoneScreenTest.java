/*
 * Tests the context menu's "Set as" ringtone, notification and alarm entries through the
 * Audio539050 screen. Each successful choice is confirmed by a RINGTONE_SET local broadcast,
 * collected in results. setUp mounts external storage and grants the storage permission, so by
 * default a choice succeeds without asking. The tests then take these away one at a time. That
 * covers the write-settings confirm dialog and its settings screen, the storage permission request
 * with and without a rationale, and refusals that end in a toast.
 */
package com.dalrovik.sinach;

import android.app.*;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.os.Environment.*;
import static android.provider.Settings.System.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The context menu's ringtone, notification and alarm entries, through the screen.
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {

	private static final String P = "com.dalrovik.sinach.SetRingtoneService.";
	private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> results = new ArrayList<>();
	private Host host;
	private Audio539050 activity;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		activity = Robolectric.buildActivity(Audio539050.class).setup().get();
		host.settle();
		var filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	/**
	 * The entry title is chosen by sound type, and the entry is looked up by that title in a
	 * freshly built context menu.
	 */
	private MenuItem entry(int row, int type) { // sound types 1, 2, 4
		return TrackInfoScreenTest.entry(activity, row,
				"Set as " + (type == 1 ? "ringtone" : type == 2 ? "notification sound" : "alarm sound"));
	}

	private void choose(int row, int type) throws Exception {
		activity.onContextItemSelected(entry(row, type));
		host.settle();
	}

	// presses a confirm dialog's button; returns its message
	private String answer(int button) throws Exception {
		// The latest dialog is expected to be an AlertDialog with a message view. Its text is read
		// before the click dismisses it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
		dialog.getButton(button).performClick();
		host.settle();
		return message.toString();
	}

	private void canWrite(boolean allowed) {
		// The app-op mode for writing settings is what decides whether the app may change system
		// settings.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OP_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
	}

	private void answerStorage(int requestCode, int result) throws Exception {
		// The permission request arrives as a started activity. Its result carries the requested
		// names and one grant result.
		var request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, -1, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES,
				STORAGE).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	// RINGTONE_SET, and the type's default is the copy
	private void assertSet(int type) throws Exception {
		// The sound is copied on a worker thread, so the loop settles up to 50 times. An empty
		// results list then fails on remove.
		for (int i = 0; results.isEmpty() && i < 50; i++) {
			host.settle(); // the copy is made on a worker thread
		}
		var result = results.remove(0);
		assertEquals(type, result.getIntExtra(P + "RINGTONE_TYPE", 0));
		// The broadcast's URI must equal the system default for that type.
		assertEquals(result.getStringExtra(P + "URI"), getString(app.getContentResolver(),
				type == 1 ? RINGTONE : type == 2 ? NOTIFICATION_SOUND : ALARM_ALERT));
	}

	@Test
	public void eachEntrySetsItsDefaultSound() throws Exception {
		choose(0, 1);
		assertSet(1);
		choose(0, 2);
		assertSet(2);
		// the remote file's download
		String uri = AudioItem.resolve("http://media.example.com/audio/morning-song.mp3");
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		// The temp file is recorded as row 1's downloaded copy and flagged, so the alarm can use
		// the local file.
		map.setItemPath(uri, java.io.File.createTempFile("song", ".mp3").getPath());
		map.setItemFlag(uri, true);
		choose(1, 4);
		assertSet(4);
	}

	@Test
	public void permissionPaths() throws Exception {
		canWrite(false);
		// Without write-settings permission, the confirm dialog's positive button opens the
		// settings screen for this package. Returning with permission granted completes the set.
		choose(0, 2);
		answer(BUTTON_POSITIVE);
		var settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals("package:com.dalrovik.sinach", settings.intent.getDataString());
		canWrite(true);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		assertSet(2);
		// after refusals a return from settings does nothing
		canWrite(false);
		choose(0, 4);
		answer(BUTTON_NEGATIVE);
		canWrite(true);
		shadowOf(activity).callOnActivityResult(50, 0, null);
		shadowOf(app).denyPermissions(STORAGE);
		choose(0, 1);
		// Ringtone uses request code 1. When the permission is denied, nothing is set, even after
		// a later return from settings.
		answerStorage(1, PERMISSION_DENIED);
		shadowOf(activity).callOnActivityResult(50, 0, null);
		host.settle();
		assertTrue(results.isEmpty());

		choose(0, 4);
		// The alarm uses request code 3 and the notification uses code 2. A granted result
		// finishes the set.
		answerStorage(3, PERMISSION_GRANTED);
		assertSet(4);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		choose(0, 2);
		// When a rationale is due, the explanation dialog comes before the request.
		assertEquals("Saving the sound needs permission to write to storage.", answer(BUTTON_POSITIVE));
		answerStorage(2, PERMISSION_GRANTED);
		assertSet(2);
	}

	@Test
	public void refusals() throws Exception {
		// Row 2 is the live stream, which cannot be set.
		choose(2, 1);
		assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
		choose(0, 2);
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		// no phone: the open menu's entry refuses, a new menu lacks it
		MenuItem ringtone = entry(0, 1);
		// Removing the phone makes an already-open menu's ringtone entry refuse with a toast, and
		// a rebuilt menu leave the entry out.
		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setPhoneType(0);
		activity.onContextItemSelected(ringtone);
		assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
		assertNull(entry(0, 1));
	}
}
