package com.dalrovik.sinach;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The context menu's ringtone, notification and alarm entries, through the screen.
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {

	private static final String P = "com.dalrovik.sinach.SetRingtoneService.";
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> results = new ArrayList<>();
	private Host host;
	private Audio539050 activity;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Audio539050.class).setup().get();
		host.settle();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	private MenuItem entry(int row, String title) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int row, String title) throws Exception {
		activity.onContextItemSelected(entry(row, title));
		host.settle();
	}

	// the confirm dialog's message, after pressing one of its buttons
	private String answer(int button) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(button).performClick();
		host.settle();
		return message;
	}

	private void canWrite(boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void grantResult(int requestCode, int result) throws Exception {
		activity.onRequestPermissionsResult(requestCode, STORAGE, new int[]{result});
		host.settle();
	}

	// the sound set last: its type, and that the default of that type is now its uri
	private void assertSet(int type, String setting) {
		Intent result = results.remove(0);
		assertEquals(P + "RINGTONE_SET", result.getAction());
		assertEquals(type, result.getIntExtra(P + "RINGTONE_TYPE", 0));
		assertEquals(result.getStringExtra(P + "URI"), Settings.System.getString(app.getContentResolver(), setting));
	}

	@Test
	public void eachEntrySetsItsDefaultSound() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		canWrite(true);
		choose(0, "Set as ringtone");
		assertSet(1, Settings.System.RINGTONE);
		choose(0, "Set as notification sound");
		assertSet(2, Settings.System.NOTIFICATION_SOUND);
		choose(0, "Set as alarm sound");
		assertSet(4, Settings.System.ALARM_ALERT);
		assertEquals("Welcome Chime", host.media.rows.get(2).getAsString("title"));
	}

	@Test
	public void permissionPaths() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		canWrite(false);
		choose(0, "Set as notification sound");
		assertEquals("Setting a sound needs permission to change system settings.", answer(DialogInterface.BUTTON_POSITIVE));
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.dalrovik.sinach", settings.intent.getDataString());
		canWrite(true);
		System.out.println("DBG canWrite " + Settings.System.canWrite(activity)); shadowOf(activity).callOnActivityResult(50, 0, null);
		host.settle();
		System.out.println("DBG code " + settings.requestCode + " toast " + ShadowToast.getTextOfLatestToast() + " req " + shadowOf(activity).getLastRequestedPermission());
		assertSet(2, Settings.System.NOTIFICATION_SOUND);
		// refused: a later return from the settings screen does nothing
		canWrite(false);
		choose(0, "Set as alarm sound");
		answer(DialogInterface.BUTTON_NEGATIVE);
		canWrite(true);
		shadowOf(activity).callOnActivityResult(50, 0, null);
		host.settle();
		assertTrue(results.isEmpty());

		shadowOf(app).denyPermissions(STORAGE);
		choose(0, "Set as alarm sound");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		assertEquals(List.of(STORAGE), List.of(request.requestedPermissions));
		grantResult(3, PackageManager.PERMISSION_GRANTED);
		assertSet(4, Settings.System.ALARM_ALERT);
		// refused, then a stray grant finds no pending track
		choose(0, "Set as ringtone");
		grantResult(1, PackageManager.PERMISSION_DENIED);
		grantResult(1, PackageManager.PERMISSION_GRANTED);
		assertTrue(results.isEmpty());

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		choose(0, "Set as notification sound");
		assertEquals("Saving the sound needs permission to write to storage.", answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		grantResult(2, PackageManager.PERMISSION_GRANTED);
		assertSet(2, Settings.System.NOTIFICATION_SOUND);
	}

	@Test
	public void refusals() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		canWrite(true);
		choose(2, "Set as ringtone");
		assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, "Set as notification sound");
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the phone goes away while the menu is open; a new menu lacks the entry
		MenuItem ringtone = entry(0, "Set as ringtone");
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.onContextItemSelected(ringtone);
		host.settle();
		assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
		assertNull(entry(0, "Set as ringtone"));
		assertTrue(results.isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
