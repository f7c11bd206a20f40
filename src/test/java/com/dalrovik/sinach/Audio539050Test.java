/*
 * Drives the real activity under Robolectric with a fresh Host per test. launch builds and settles
 * it; tests then tap views, click menu items or select context entries. They check texts, toasts,
 * icons, tints, sent share intents, stored preferences and the playback service's state. Helpers
 * read rows through Start.texts and build context and options menus by hand.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
		// Each test gets a new Host, which clears static state from earlier tests and binds fresh
		// services.
		host = new Host();
	}

	/**
	 * Can run twice in one test; the second call builds a new activity over the same Host and
	 * services.
	 */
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

	/**
	 * Returns null when the row's context menu has no entry with exactly this title.
	 */
	private MenuItem contextEntry(int row, String title) {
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

	private String sharedText() {
		// Consumes the next started activity, which must be an ACTION_SEND intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String iconName(int id) {
		android.widget.ImageView view = activity.findViewById(id);
		// Names the resource the icon's drawable was made from, such as ic_repeat_black_24dp.
		return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private int tint(int id) {
		android.widget.ImageView view = activity.findViewById(id);
		return ((android.graphics.PorterDuffColorFilter) view.getColorFilter()).getColor();
	}

	private Menu optionsMenu() {
		// The options menu is inflated into a fresh MenuBuilder and passed through
		// onPrepareOptionsMenu, so its check marks show the activity's current modes.
		Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void modeIconsAreTintedOnlyWhenOn() throws Exception {
		launch();
		int text = tint(R.id.play);
		// Shuffle starts off, so its tint has half the alpha of the play button's full text
		// colour.
		assertEquals(android.graphics.Color.alpha(text) / 2, android.graphics.Color.alpha(tint(R.id.indicator_shuffle)));
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(text, tint(R.id.indicator_shuffle));
	}

	@Test
	public void shuffleAndRepeatButtonsCycleModesAndANewScreenReadsThemBack() throws Exception {
		launch();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		// Repeat cycles through one, all and off; "all" and "off" share an icon and are told apart
		// by the toast.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
		String[] icons = {"ic_repeat_one_black_24dp", "ic_repeat_black_24dp", "ic_repeat_black_24dp"};
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], iconName(R.id.indicator_repeat));
		}
		// A fourth tap returns to repeating one song; the shuffle-off menu click then leaves that
		// toast as the latest.
		activity.findViewById(R.id.indicator_repeat).performClick();
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());

		// The new screen reads the saved modes back as checked menu entries.
		launch();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// Shuffle also lands in the AudioActivity preferences under PLAYLIST_MODE.
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.dalrovik.sinach.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void optionsMenuGotoStopAndShare() throws Exception {
		launch();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, the share text falls back to "Listening to Sinach".
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Sinach", sharedText());

		// Playing row 0 starts the service; settle delivers that intent before the share reads the
		// title.
		activity.onItemClick(0);
		host.settle();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Welcome Chime", sharedText());
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		// the title is cleared on stop
		assertEquals("", text(R.id.track_title));
		// Stop must reach AudioService itself, checked through the Host's single instance.
		assertTrue(host.service(AudioService.class).isStopped());
	}

	@Test
	public void contextMenuShowsTitleAndSharesThatRow() throws Exception {
		launch();
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getLayoutManager().findViewByPosition(1).createContextMenu(menu);
		assertEquals("Morning Song", menu.getHeaderTitle().toString());
		activity.onContextItemSelected(contextEntry(1, "Share"));
		// The share text adds the row's remote address; the \S+ part accepts any host and path
		// prefix.
		assertTrue(sharedText().matches("Listening to Morning Song http://\\S+/audio/morning-song.mp3"));
	}

	@Test
	public void sharedTextNamesAlbumArtistAndStationPresent() throws Exception {
		launch();
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
				.getAdapter()).playlist.getItem(0);
		// Album, artist and station appear in that order, comma separated, and empty ones are
		// dropped.
		String[][] cases = {{"A", "B", "C", "Welcome Chime (A, B, C)"}, {"", "B", "C", "Welcome Chime (B, C)"},
				{"", "", "C", "Welcome Chime (C)"}, {"A", "", "", "Welcome Chime (A)"}};
		for (String[] c : cases) {
			// The adapter's item is changed in place, and each Share reads it anew.
			item.album = c[0];
			item.artist = c[1];
			item.stationName = c[2];
			activity.onContextItemSelected(contextEntry(0, "Share"));
			assertEquals("Listening to " + c[3], sharedText());
		}
	}

	@Test
	public void recreatedScreenKeepsStatusTrackInfoAndModes() throws Exception {
		launch();
		// Before recreating, repeat is set to one, row 0's track info is opened and row 1 is
		// played, so each kind of state has something to carry over.
		activity.findViewById(R.id.indicator_repeat).performClick();
		activity.onContextItemSelected(contextEntry(0, "Track info"));
		host.settle();
		activity.onItemClick(1);
		host.settle();
		controller.recreate();
		activity = controller.get();
		host.settle();
		// After recreation the playing track, the open track info and the repeat icon all come
		// back.
		assertEquals("Morning Song", text(R.id.track_title));
		assertEquals("Welcome Chime", activity.trackInfoTitle);
		assertTrue(activity.showingTrackInfo);
		assertEquals("ic_repeat_one_black_24dp", iconName(R.id.indicator_repeat));
	}

	@Test
	public void prevAndNextWithoutAPlaylistSayThereIsNone() throws Exception {
		// a load still running elsewhere leaves the screen without a playlist
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dalrovik.sinach.Audio539050.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		controller = Robolectric.buildActivity(Audio539050.class).setup();
		activity = controller.get();
		activity.findViewById(R.id.prev).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		// Clearing the toast makes the second assertion depend on the next tap alone.
		ShadowToast.reset();
		activity.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}
}
