package com.dalrovik.sinach;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The screen's own jobs, through the activity as the app runs it.
@RunWith(RobolectricTestRunner.class)
public class Audio539050Test {

	private Host host;
	private ActivityController<Audio539050> controller;
	private Audio539050 activity;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	private void launch() throws Exception {
		controller = Robolectric.buildActivity(Audio539050.class).setup();
		activity = controller.get();
		host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String rowTexts(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		return Start.texts(list.getLayoutManager().findViewByPosition(position));
	}

	@Test
	public void startShowsShippedTracksAndNoTrack() throws Exception {
		launch();
		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		assertTrue(rowTexts(0).contains("Welcome Chime"));
		assertTrue(rowTexts(1).contains("Morning Song"));
		assertTrue(rowTexts(2).contains("Sinach Live Radio"));
		assertEquals("no track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
	}
}
