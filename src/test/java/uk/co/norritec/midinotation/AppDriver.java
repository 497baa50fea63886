/*
 * Test helpers that start MidiNotation under Robolectric, find views by type or text, press
 * buttons, tap and long-press list rows, pick menu items and wait for worker threads, and write
 * small MIDI files to load. Most actions end by idling the main looper, so posted work has run
 * before a test checks the screen. Tests pair load with midiFile or rawMidiFile: the file is
 * written first, then handed back as if FileBrowser had returned it.
 */
package uk.co.norritec.midinotation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives MidiNotation as a user does, for the tests and the launcher. */
class AppDriver {

	/** Starts the app as Android does; Robolectric's player is told each file lasts 10 s. */
	static MidiNotation start() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		return Robolectric.buildActivity(MidiNotation.class).setup().get();
	}

	/** The tick at which note index of t starts. */
	static int startTick(Track t, int index) {
		// Sums the delta times of the notes before index; with deltas 120 and 60, index 2 gives
		// 180 and index 0 gives 0.
		int tick = 0;
		for (int i = 0; i < index; i++) {
			tick += t.getNote(i).getDeltaTime();
		}
		return tick;
	}

	/** Runs the main looper until cond holds (worker threads post to it). */
	static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first lets results posted by worker threads reach the UI before cond is
			// checked; it is polled every 10 ms, the test fails after 10 s, and an interrupt
			// returns without cond holding.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Waits for the worker thread behind the progress dialog to finish. */
	static void waitForWorker() {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Also true when no dialog has been shown at all, since null is not a ProgressDialog.
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
	}

	static <T extends View> List<T> findAll(View v, Class<T> type, List<T> found) {
		// Walks depth first, adding a parent before its children, so the first match is the one
		// nearest the top of the tree.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				findAll(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
		return found;
	}

	static <T extends View> List<T> findAll(Activity a, Class<T> type) {
		return findAll(a.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	static Button button(Activity a, String text) {
		for (Button b : findAll(a, Button.class)) {
			if (b.getText().toString().equals(text)) {
				return b;
			}
		}
		// Fails the test at once rather than returning null for a missing label.
		throw new AssertionError("no button " + text);
	}

	static void press(Activity a, String text) {
		button(a, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(Activity a) {
		return findAll(a, ListView.class).get(0);
	}

	static List<String> rows(Activity a) {
		ListView lv = list(a);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			rows.add((String) lv.getItemAtPosition(i));
		}
		return rows;
	}

	static void tapRow(Activity a, int row) {
		shadowOf(list(a)).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void longPress(Activity a, int row) {
		ListView lv = list(a);
		// Calls the listener straight away with no row view and the row as its id, so the list
		// needs no layout.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** File > Load, then the file as FileBrowser returns it; waits for the load. */
	static void load(MidiNotation mn, File f) {
		menu(mn, R.id.fileMenu);
		// Row 1 of the File menu is Load, and it starts FileBrowser for a result.
		tapRow(mn, 1);
		Intent started = shadowOf(mn).getNextStartedActivityForResult().intent;
		Intent result = new Intent();
		// Mode 0 is the load mode, as FileBrowser returns it after a load.
		result.putExtra("currentMode", 0);
		result.putExtra("path", f.getAbsolutePath());
		shadowOf(mn).receiveResult(started, Activity.RESULT_OK, result);
		waitForWorker();
	}

	static Bitmap draw(View v) {
		// The view must already be laid out, since createBitmap rejects a width or height of 0.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** A type 1 MIDI file at 120 per crotchet: each track is pitch, ticks pairs played one after another (pitch 0 a rest). */
	static File midiFile(File dir, String name, int[]... tracks) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The track count is tracks.length + 1 because a tempo chunk is written before the given
		// tracks.
		out.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, (byte) (tracks.length + 1), 0, 120});
		chunk(out, new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xFF, 0x58, 4, 4, 2, 24, 8,
				0, (byte) 0xFF, 0x59, 2, 0, 0, 0, (byte) 0xFF, 0x2F, 0});
		for (int t = 0; t < tracks.length; t++) {
			ByteArrayOutputStream tr = new ByteArrayOutputStream();
			// Each track is named T1, T2 and so on, and sets a program on channel t before its
			// notes.
			tr.write(new byte[]{0, (byte) 0xFF, 3, 2, 'T', (byte) ('1' + t), 0, (byte) (0xC0 | t), (byte) (t * 40)});
			int wait = 0;
			for (int i = 0; i < tracks[t].length; i += 2) {
				int p = tracks[t][i];
				int ticks = tracks[t][i + 1];
				if (p == 0) {
					// Rests add no event; their ticks are carried into the delta before the next
					// note-on, so a rest at the end of a track is not written.
					wait += ticks;
					continue;
				}
				varLen(tr, wait);
				// Note-on at velocity 100, then a note-off on the same channel after ticks, so
				// notes never overlap.
				tr.write(new byte[]{(byte) (0x90 | t), (byte) p, 100});
				varLen(tr, ticks);
				tr.write(new byte[]{(byte) (0x80 | t), (byte) p, 0});
				wait = 0;
			}
			tr.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
			chunk(out, tr.toByteArray());
		}
		return write(dir, name, out);
	}

	/** A type 1 MIDI file at 120 per crotchet with a tempo track and one track, each given as its bytes. */
	static File rawMidiFile(File dir, String name, int[] tempoTrack, int[] track) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 120});
		for (int[] events : new int[][]{tempoTrack, track}) {
			byte[] data = new byte[events.length];
			for (int i = 0; i < events.length; i++) {
				// Each int keeps only its low 8 bits, so values such as 0xFF may be written as
				// plain ints.
				data[i] = (byte) events[i];
			}
			chunk(out, data);
		}
		return write(dir, name, out);
	}

	private static File write(File dir, String name, ByteArrayOutputStream out) throws IOException {
		File f = new File(dir, name);
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(out.toByteArray());
		fos.close();
		return f;
	}

	private static void chunk(ByteArrayOutputStream out, byte[] data) throws IOException {
		// The length is big-endian, with its top two bytes always 0.
		out.write(new byte[]{'M', 'T', 'r', 'k', 0, 0, (byte) (data.length >> 8), (byte) data.length});
		out.write(data);
	}

	private static void varLen(ByteArrayOutputStream out, int v) {
		if (v >= 128) {
			// Two bytes for 128 and over: 240 becomes 0x81 then 0x70, the first byte carrying the
			// continuation bit; below 128 one byte is written.
			out.write(0x80 | (v >> 7));
		}
		out.write(v & 0x7f);
	}
}
