/*
 * Runs the app for manual inspection inside one Robolectric test. A local HTTP server comes up
 * first and publishes its address in sinach.remote.base, then Host and the activity are built and
 * settled. Each step is parsed, run and settled, then followed by a printed summary: the action
 * bar title, the visible rows, the playback controls, the latest toast, a showing dialog and any
 * started activity.
 */
package com.dalrovik.sinach;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: runs the real Audio539050 under Robolectric with the host's part (Host), serves
 * the shipped remote addresses from 127.0.0.1, carries out the steps given in -Dsteps and prints
 * what the screen shows after each. Steps, comma separated: tap:ROW, click:VIEW_ID, menu:ITEM_ID,
 * context:ROW (lists the row's context menu), context:ROW:ENTRY (chooses an entry by its text),
 * dialog:BUTTON (positive, negative), wait:MS, recreate.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private ActivityController<Audio539050> controller;
	private Host host;

	@Test
	public void start() throws Exception {
		HttpServer server = serve();
		try {
			host = new Host();
			// setup drives the activity through create, start and resume, so the list rows exist
			// before the first print.
			controller = Robolectric.buildActivity(Audio539050.class).setup();
			host.settle();
			print("start");
			String steps = System.getProperty("steps", "");
			// Steps split on commas, then each on colons, and blank entries are skipped:
			// "-Dsteps=tap:0, wait:500" runs {"tap","0"} then {"wait","500"}.
			for (String step : steps.split(",")) {
				if (!step.trim().isEmpty()) {
					run(step.trim().split(":"));
					host.settle();
					print(step.trim());
				}
			}
		} finally {
			// The server stops even when a step throws.
			server.stop(0);
		}
	}

	// the remote file and the stream server's status page
	static HttpServer serve() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			// Any path ending in 7.html gets a status page; ShoutcastInfoTask reduces it to
			// listeners 12, bitrate 128 and title "Morning Praise".
			if (path.endsWith("7.html")) {
				body = "<html><body>12,1,40,100,9,128,Morning Praise</body></html>".getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "text/html");
			} else {
				// the remote file's bytes are those of the bundled track
				body = Files.readAllBytes(Paths.get(
						"src/main/assets/Audio539050/playlist_980335_850642_539050/welcome.ogg"));
				exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Set before the activity is built, so it is in place whenever the app reads it.
		System.setProperty("sinach.remote.base", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	private void run(String[] step) throws Exception {
		Audio539050 activity = controller.get();
		switch (step[0]) {
			case "tap":
				// The row must be laid out: findViewByPosition gives null for a position not on
				// screen.
				row(activity, Integer.parseInt(step[1])).performClick();
				break;
			case "click":
				// View ids are given by name, as in click:play; an unknown name resolves to 0.
				activity.findViewById(id(activity, step[1])).performClick();
				break;
			case "menu":
				shadowOf(activity).clickMenuItem(id(activity, step[1]));
				break;
			case "context": {
				// The context menu is built directly from the row; every entry is listed, and each
				// entry whose title equals the third part is selected.
				ContextMenuBuilder menu = new ContextMenuBuilder(activity);
				row(activity, Integer.parseInt(step[1])).createContextMenu(menu);
				StringBuilder entries = new StringBuilder("context menu:");
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					entries.append(" [").append(item.getTitle()).append("]");
					if (step.length > 2 && step[2].equals(item.getTitle().toString())) {
						activity.onContextItemSelected(item);
					}
				}
				System.out.println(entries);
				break;
			}
			case "dialog": {
				// Only support AlertDialogs are handled; any button word other than "negative"
				// presses positive, and other dialogs are left alone.
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog instanceof android.support.v7.app.AlertDialog) {
					((android.support.v7.app.AlertDialog) dialog).getButton("negative".equals(step[1])
							? android.content.DialogInterface.BUTTON_NEGATIVE
							: android.content.DialogInterface.BUTTON_POSITIVE).performClick();
				}
				break;
			}
			case "wait":
				// Advances the main looper's clock by the given time, running what falls due,
				// before settle runs.
				shadowOf(android.os.Looper.getMainLooper()).idleFor(Long.parseLong(step[1]), TimeUnit.MILLISECONDS);
				break;
			case "recreate":
				controller.recreate();
				break;
			default:
				// Unknown steps are reported and skipped, so later steps still run.
				System.out.println("unknown step " + step[0]);
		}
	}

	private static int id(Audio539050 activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static View row(Audio539050 activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private void print(String step) {
		Audio539050 activity = controller.get();
		StringBuilder out = new StringBuilder("\n== " + step + " ==\n");
		out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append("  row ").append(i).append(": ").append(texts(list.getChildAt(i))).append('\n');
		}
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		out.append("controls: ").append(text(activity, R.id.track_title)).append(" | ")
				.append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
				.append(" | seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
				.append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " | [play]" : " | [pause]")
				.append(" shuffle:").append(icon(activity, R.id.indicator_shuffle))
				.append(" repeat:").append(icon(activity, R.id.indicator_repeat)).append('\n');
		// Clearing the toast after printing makes each summary show only the toasts from its own
		// step.
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			ShadowToast.reset();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
		}
		// getNextStartedActivity consumes the intent, so each started activity is printed once.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			out.append("started activity: ").append(started.getAction()).append(' ')
					.append(started.getExtras() != null ? started.getExtras() : started.getData()).append('\n');
		}
		System.out.print(out);
	}

	private static String text(Audio539050 activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	// the icon's name and tint
	private static String icon(Audio539050 activity, int id) {
		ImageView view = activity.findViewById(id);
		// Ids that are not positive print as "?"; the tint is the colour of the view's PorterDuff
		// filter, in hex.
		int resId = shadowOf(view.getDrawable()).getCreatedFromResId();
		return (resId > 0 ? activity.getResources().getResourceEntryName(resId) : "?") + "#"
				+ Integer.toHexString(((PorterDuffColorFilter) view.getColorFilter()).getColor());
	}

	// the shown texts of a view tree
	static String texts(View view) {
		// Views that are invisible or gone drop out together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// A text is quoted and followed by a space, as "\"Play\" "; empty texts add nothing.
			return text.length() > 0 ? "\"" + text + "\" " : "";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
