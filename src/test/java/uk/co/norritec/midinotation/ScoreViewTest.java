/*
 * Drives the app under Robolectric through AppDriver, loading small MIDI files written to a
 * temporary folder and checking where the highlighted note is, both as a tick and as a drawn
 * column, after key presses and menu choices. One test plays the score while a local server socket
 * accepts the lights connection and reads the pitch bytes it receives. The last test uses only the
 * tempo track of a bare Score, without starting the app.
 */
package uk.co.norritec.midinotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScoreViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The leftmost column holding the highlight colour, -1 if none. */
	private int highlightX(MidiNotation mn) {
		Bitmap b = AppDriver.draw(mn.sdc);
		// Columns form the outer loop, so the first matching pixel found is in the leftmost
		// column, whatever its row.
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (b.getPixel(x, y) == mn.options.colourHighlightedNote) {
					return x;
				}
			}
		}
		return -1;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsTheLoadedNotesAndTheHighlightMoves() throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "a.mid", new int[]{60, 120, 64, 120, 67, 240, 72, 480}));
		assertEquals("Midi Notation", mn.getTitle().toString());
		int first = highlightX(mn);
		// Being above zero rules out both the -1 for no highlight and a highlight at the very
		// edge.
		assertTrue(first > 0);
		AppDriver.press(mn, "Right");
		int second = highlightX(mn);
		assertTrue(second > first);
		AppDriver.press(mn, "Left");
		// Left after Right must land on the very same column, not just somewhere to the left.
		assertEquals(first, highlightX(mn));

		//the note size option changes the stave drawn
		int top = mn.options.topOfStave;
		mn.options.noteSizePortrait = 60;
		mn.sdc.useCorrectNoteSize();
		AppDriver.draw(mn.sdc);
		assertTrue(mn.options.topOfStave > top);
	}

	@Test
	public void leftRightAndChangeTrackKeepTheTick() throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "b.mid", new int[]{60, 120, 62, 120, 64, 240},
				new int[]{48, 240, 50, 240}));
		// Left on the first note leaves the tick at 0.
		AppDriver.press(mn, "Left");
		assertEquals(0, mn.sdc.highlightedNoteTotalDeltaTime);
		AppDriver.press(mn, "Right");
		AppDriver.press(mn, "Right");
		assertEquals(240, mn.sdc.highlightedNoteTotalDeltaTime);
		// The tempo track is moved to the same tick as the highlight.
		assertEquals(240, mn.sc.tempoTrack.lastSetDt);
		AppDriver.press(mn, "Left");
		assertEquals(120, mn.sdc.highlightedNoteTotalDeltaTime);

		//track 2 shows the note sounding at tick 120, which starts at 0
		AppDriver.menu(mn, R.id.tracks);
		AppDriver.tapRow(mn, 1);
		AppDriver.press(mn, "Show Stave");
		assertEquals(1, mn.sdc.currentTrack);
		assertEquals(0, mn.sdc.highlightedNoteTotalDeltaTime);
		AppDriver.press(mn, "Right");
		assertEquals(240, mn.sdc.highlightedNoteTotalDeltaTime);

		//right from the last note goes on into added rests
		Track t = mn.sc.getTrack(1);
		int size = t.getSize();
		// Starting on the second note, this many moves runs past the last note, and the track is
		// expected to grow by exactly 50 added notes.
		for (int i = 0; i < size; i++) {
			mn.sdc.moveHighlightedNoteRight();
		}
		assertEquals(size + 50, t.getSize());
	}

	@Test
	public void playMovesTheHighlightAndTellsTheLights() throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "c.mid", new int[]{60, 120, 62, 120, 64, 120, 65, 120}));
		// Port 0 lets the system choose a free port, and the timeout stops accept from hanging the
		// test if the app never connects.
		ServerSocket lights = new ServerSocket(0);
		lights.setSoTimeout(10000);
		AppDriver.menu(mn, R.id.lights);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etIP)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.etPort)).setText("" + lights.getLocalPort());
		dialog.findViewById(R.id.btnConnect).performClick();
		// Blocks until the Connect click opens the connection.
		Socket fromApp = lights.accept();
		fromApp.setSoTimeout(10000);
		AppDriver.waitUntil(() -> ((TextView) dialog.findViewById(R.id.tvError)).getText().toString().equals("Connected"));
		dialog.dismiss();

		AppDriver.menu(mn, R.id.play);
		AppDriver.waitForWorker();
		assertTrue(mn.sc.mh.isMediaPlaying());
		InputStream in = fromApp.getInputStream();
		// The first byte is the pitch of the first note, 60.
		assertEquals(60, in.read());
		//a crotchet lasts half a second at 120bpm
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010));
		AppDriver.waitUntil(() -> mn.sdc.highlightedNoteTotalDeltaTime == 240);
		int reached = in.read();
		// The byte for 62 may still be waiting to be read, so a 62 is skipped and the byte after
		// it must be 64.
		assertEquals(64, reached == 62 ? in.read() : reached);
		lights.close();

		// Choosing Play again stops playback, clears the media player and leaves the highlight
		// where it was.
		AppDriver.menu(mn, R.id.play);
		assertTrue(mn.sc.mh.mp == null);
		assertEquals(240, mn.sdc.highlightedNoteTotalDeltaTime);
	}

	@Test
	public void setDeltaTimeOnATimeSignatureMeasuresItsBarFromThere() {
		Score sc = new Score();
		sc.tempoTrack.insertTimeSigEvent(new TimeSigEvent((byte) 3, (byte) 2), 960);
		sc.tempoTrack.setDeltaTime(960);
		// Landing exactly on the time signature counts the bar from there, so it is 0 ticks into
		// bar 3.
		assertEquals(0, sc.tempoTrack.getBarTicks());
		assertEquals(3, sc.tempoTrack.getBarNumber());
		assertEquals("3/4", sc.tempoTrack.getCurrentTimeSig().toString());
		sc.tempoTrack.setDeltaTime(1080);
		assertEquals(120, sc.tempoTrack.getBarTicks());
	}
}
