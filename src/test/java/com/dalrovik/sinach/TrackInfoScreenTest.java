package com.dalrovik.sinach;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
	private Host host;
	private ActivityController<Audio539050> controller;
	private Audio539050 activity;

	private void info(int row) throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
		activity.onContextItemSelected(menu.getItem(0));
		TrackInfoTask task = activity.infoTask;
		System.out.println("task " + task);
		if (task != null) task.get(10, TimeUnit.SECONDS);
		host.settle();
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("latest " + d + " showing " + d.isShowing() + " " + Start.texts(d.getWindow().getDecorView()));
		System.out.println("view " + "" + " title field " + activity.trackInfoTitle);
		TextView t = d.findViewById(R.id.title_text);
		java.lang.reflect.Field f = Audio539050.class.getDeclaredField("trackInfoView"); f.setAccessible(true);
		android.view.View v = (android.view.View) f.get(activity);
		System.out.println("tiv " + Start.texts(v) + " same " + (v.findViewById(R.id.title_text) == t) + " showing " + activity.showingTrackInfo);
		System.out.println("dialog title view " + (t == null ? null : t.getText()) + " same view? " + (t == null ? null : (t.getRootView())));
	}

	@Test
	public void explore() throws Exception {
		host = new Host();
		System.setProperty("sinach.remote.base", "http://127.0.0.1:1");
		controller = Robolectric.buildActivity(Audio539050.class).setup();
		activity = controller.get();
		host.settle();
		info(0);
		ShadowDialog.getLatestDialog().dismiss();
		info(1);
	}
}
