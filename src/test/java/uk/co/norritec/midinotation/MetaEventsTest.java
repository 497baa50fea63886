/*
 * Tests the Meta Events screens and the lights connection of MidiNotation under Robolectric. Most
 * tests open the Meta Events list for time signatures, key signatures or tempos through the menu,
 * press an add button or tap a row, and type values into the edit screen's text fields in order.
 * They then read the list rows back as strings such as "2:2(10) -- 90bpm", where the three numbers
 * are the bar, beat and tick offset typed for a tempo. The helpers share one order: open the list,
 * fill, press OK, wait for the worker, and then reopen the list before reading rows after an edit
 * that can change rhythms. Two tests bypass the screens and insert events straight into a Score's
 * tempo track. The lights tests run a local ServerSocket on a free port and watch the dialog's
 * Connect button and status text.
 */
package uk.co.norritec.midinotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MetaEventsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The type is a row of the Meta Events list: 0 opens time signatures, 1 opens key signatures
	 * and 2 opens tempos, as the titles and add buttons in the tests show.
	 */
	private static void openList(MidiNotation mn, int type) {
		AppDriver.menu(mn, R.id.metaEvents);
		AppDriver.tapRow(mn, type);
	}

	/** Fills the edit screen's text fields in order, then presses OK and waits for any tidy-up. */
	private static void fillAndOk(MidiNotation mn, String... values) {
		// Fields are taken in the order findAll returns them. Passing no values, as at the B minor
		// edit, presses OK with whatever the screen already holds. Passing more values than there
		// are fields throws.
		List<EditText> fields = AppDriver.findAll(mn, EditText.class);
		for (int i = 0; i < values.length; i++) {
			fields.get(i).setText(values[i]);
		}
		AppDriver.press(mn, "OK");
		// OK can start background work, such as splitting notes under a new time signature, so
		// assertions wait for it.
		AppDriver.waitForWorker();
	}

	/**
	 * Row 0 is the first event of its type, and the app refuses to delete it with a toast and
	 * shows no dialog, so only later rows get the confirmation click.
	 */
	private static void delete(MidiNotation mn, int row) {
		AppDriver.longPress(mn, row);
		if (row > 0) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.waitForWorker();
		}
	}

	@Test
	public void timeSignaturesAddEditDeleteAndResplitRhythms() throws Exception {
		MidiNotation mn = AppDriver.start();
		// One track of five minims (pitch/duration pairs of 240 ticks each), so bar 2 of 4/4
		// starts at tick 480 with the third note, E.
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "t.mid", new int[]{60, 240, 62, 240, 64, 240, 65, 240, 67, 240}));
		// The highlight moves to the second note at tick 240, and the test checks that it stays
		// there through the later changes.
		AppDriver.press(mn, "Right");
		openList(mn, 0);
		assertEquals("Time Signatures (1)", mn.getTitle().toString());
		AppDriver.press(mn, "Add new time signature");
		// The bar field is prefilled with the highlighted note's bar: tick 240 lies in bar 1.
		assertEquals("1", AppDriver.findAll(mn, EditText.class).get(0).getText().toString());
		// Adding takes bar, numerator and denominator: 3/4 from bar 2.
		fillAndOk(mn, "2", "3", "4");
		openList(mn, 0);
		assertEquals("[1:1(0) -- 4/4, 2:1(0) -- 3/4]", AppDriver.rows(mn).toString());
		//in 3/4 a beat is a crotchet, so the minims from bar 2 are split and tied
		Track t = mn.sc.getTrack(0);
		assertEquals(64, t.getNote(2).getPitch());
		assertEquals(120, t.getNote(2).getDuration());
		assertTrue(t.getNote(2).getTieForwards());
		// The split adds elements before the highlight's later neighbours, yet the highlight keeps
		// its tick of 240.
		assertEquals(240, mn.sdc.highlightedNoteTotalDeltaTime);

		AppDriver.tapRow(mn, 1);
		// Editing takes only numerator and denominator, against three fields when adding.
		fillAndOk(mn, "2", "4");
		openList(mn, 0);
		assertEquals("[1:1(0) -- 4/4, 2:1(0) -- 2/4]", AppDriver.rows(mn).toString());

		delete(mn, 0);
		assertEquals("You cannot delete the very first of each event type - you can edit it instead...", ShadowToast.getTextOfLatestToast());
		delete(mn, 1);
		openList(mn, 0);
		assertEquals("[1:1(0) -- 4/4]", AppDriver.rows(mn).toString());
		// With the 3/4 gone, the E at bar 2 is whole again at 240 ticks.
		assertEquals(240, mn.sc.getTrack(0).getNote(2).getDuration());
		assertEquals(240, mn.sdc.highlightedNoteTotalDeltaTime);
	}

	@Test
	public void keySignaturesAddEditDeleteAtTheirBars() {
		MidiNotation mn = AppDriver.start();
		openList(mn, 0);
		AppDriver.press(mn, "Add new time signature");
		fillAndOk(mn, "3", "3", "4");
		openList(mn, 1);
		AppDriver.press(mn, "Add new key signature");
		// Spinner position 9 gives the D major row shown below.
		AppDriver.findAll(mn, Spinner.class).get(0).setSelection(9);
		fillAndOk(mn, "2");
		assertEquals("[1:1(0) -- C major, 2:1(0) -- D major]", AppDriver.rows(mn).toString());
		openList(mn, 0);
		assertEquals("[1:1(0) -- 4/4, 3:1(0) -- 3/4]", AppDriver.rows(mn).toString());

		openList(mn, 1);
		AppDriver.tapRow(mn, 1);
		// Checking the radio button with id 1 turns the D major event into B minor, its relative
		// minor.
		AppDriver.findAll(mn, RadioGroup.class).get(0).check(1);
		fillAndOk(mn);
		assertEquals("[1:1(0) -- C major, 2:1(0) -- B minor]", AppDriver.rows(mn).toString());
		delete(mn, 1);
		openList(mn, 1);
		assertEquals("[1:1(0) -- C major]", AppDriver.rows(mn).toString());
	}

	@Test
	public void temposAddEditDelete() {
		MidiNotation mn = AppDriver.start();
		openList(mn, 2);
		AppDriver.press(mn, "Add new tempo");
		// The four fields are bar, beat, tick offset and bpm, so this lands at 2:2(10).
		fillAndOk(mn, "2", "2", "10", "90");
		assertEquals("[1:1(0) -- 120bpm, 2:2(10) -- 90bpm]", AppDriver.rows(mn).toString());
		AppDriver.tapRow(mn, 1);
		// A tempo edit has a single field, the bpm.
		fillAndOk(mn, "100");
		assertEquals("[1:1(0) -- 120bpm, 2:2(10) -- 100bpm]", AppDriver.rows(mn).toString());
		delete(mn, 1);
		openList(mn, 2);
		assertEquals("[1:1(0) -- 120bpm]", AppDriver.rows(mn).toString());
	}

	@Test
	public void eventsAddedAfterAMidBarTempoLandWhereTyped() {
		MidiNotation mn = AppDriver.start();
		openList(mn, 2);
		AppDriver.press(mn, "Add new tempo");
		// The first tempo sits 48 ticks into bar 2, and the second at beat 2.
		fillAndOk(mn, "2", "1", "48", "60");
		AppDriver.press(mn, "Add new tempo");
		fillAndOk(mn, "2", "2", "0", "80");
		assertEquals("[1:1(0) -- 120bpm, 2:1(48) -- 60bpm, 2:2(0) -- 80bpm]", AppDriver.rows(mn).toString());
		//a new event's bar is the highlighted one: quaver rests up to the start of bar 4
		for (int i = 0; i < 24; i++) {
			// In 4/4, 24 quaver rests of 60 ticks make 1440 ticks, three bars, so the highlight
			// reaches the start of bar 4.
			mn.sdc.moveHighlightedNoteRight();
		}
		openList(mn, 1);
		AppDriver.press(mn, "Add new key signature");
		assertEquals("4", AppDriver.findAll(mn, EditText.class).get(0).getText().toString());
		AppDriver.findAll(mn, Spinner.class).get(0).setSelection(9);
		fillAndOk(mn, "3");
		// The key signature typed for bar 3 is placed at 3:1(0), unshifted by the mid-bar tempos
		// before it.
		assertEquals("[1:1(0) -- C major, 3:1(0) -- D major]", AppDriver.rows(mn).toString());
	}

	@Test
	public void barsInEighthsHoldEveryQuaver() {
		MidiNotation mn = AppDriver.start();
		openList(mn, 0);
		AppDriver.press(mn, "Add new time signature");
		fillAndOk(mn, "2", "7", "8");
		openList(mn, 1);
		AppDriver.press(mn, "Add new key signature");
		fillAndOk(mn, "3");
		//a 4/4 bar of 480 ticks, then seven quavers of 60
		assertEquals(900, mn.sc.dtAtEditME);
		openList(mn, 0);
		AppDriver.tapRow(mn, 1);
		fillAndOk(mn, "2", "8");
		openList(mn, 0);
		assertEquals("[1:1(0) -- 4/4, 2:1(0) -- 2/8]", AppDriver.rows(mn).toString());
	}

	@Test
	public void badInputIsRefusedAndChangesNothing() {
		MidiNotation mn = AppDriver.start();
		// Each row holds the list index, the add button, the field values and the expected toast.
		String[][] cases = {{"0", "Add new time signature", "2", "21", "4", "Invalid time signature..."},
				{"0", "Add new time signature", "2", "3", "6", "Invalid time signature..."},
				{"0", "Add new time signature", "0", "3", "4", "The bar is invalid..."},
				{"1", "Add new key signature", "x", "The bar is invalid..."},
				{"2", "Add new tempo", "2", "1", "0", "301", "Invalid tempo..."},
				{"2", "Add new tempo", "2", "0", "0", "60", "Invalid position for tempo..."}};
		for (String[] c : cases) {
			openList(mn, Integer.parseInt(c[0]));
			AppDriver.press(mn, c[1]);
			// Everything between the button and the toast is a field value. For example, the key
			// signature row has 4 entries, so it gives one value, "x".
			String[] values = new String[c.length - 3];
			System.arraycopy(c, 2, values, 0, values.length);
			fillAndOk(mn, values);
			assertEquals(c[c.length - 1], ShadowToast.getTextOfLatestToast());
		}
		// Only the new score's three first events, one time signature, one key signature and one
		// tempo, remain.
		assertEquals(3, mn.sc.tempoTrack.metaEvents.size());
	}

	@Test
	public void anEventInsertedBeforeALaterOneLeavesItInPlace() {
		Score sc = new Score();
		// Events are inserted out of time order: the time signature at 960, the key at 480, and
		// the tempo at 720, which is bar 2 beat 2.
		sc.tempoTrack.insertTimeSigEvent(new TimeSigEvent((byte) 3, (byte) 2), 960);
		sc.tempoTrack.insertKeySigEvent(new KeySigEvent((byte) 1, (byte) 0), 480);
		// 1,000,000 microseconds per crotchet is 60 bpm under the MIDI tempo rule.
		sc.tempoTrack.insertTempoEvent(new TempoEvent(1000000), 720);
		assertEquals("[1:1(0) -- 4/4, 3:1(0) -- 3/4]", sc.tempoTrack.populateMetaEventList((byte) 0x58).toString());
		assertEquals("[1:1(0) -- C major, 2:1(0) -- G major]", sc.tempoTrack.populateMetaEventList((byte) 0x59).toString());
		assertEquals("[1:1(0) -- 120bpm, 2:2(0) -- 60bpm]", sc.tempoTrack.populateMetaEventList((byte) 0x51).toString());
		// Reading at tick 960, the start of bar 3, both the 3/4 and the G major key (sf 1) already
		// apply.
		sc.tempoTrack.setDeltaTime(960);
		assertEquals("3/4", sc.tempoTrack.getCurrentTimeSig().toString());
		assertEquals(1, sc.tempoTrack.getCurrentKeySig().getSf());
	}

	@Test
	public void lightsConnectShowsConnectedOrTheError() throws Exception {
		MidiNotation mn = AppDriver.start();
		// Port 0 picks a free port, and the timeout stops accept from hanging the test past 10
		// seconds.
		ServerSocket lights = new ServerSocket(0);
		lights.setSoTimeout(10000);
		int port = lights.getLocalPort();
		AppDriver.menu(mn, R.id.lights);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView status = (TextView) d.findViewById(R.id.tvError);
		((EditText) d.findViewById(R.id.etIP)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.etPort)).setText("" + port);
		d.findViewById(R.id.btnConnect).performClick();
		// Connect stays disabled while the attempt is in progress.
		assertFalse(d.findViewById(R.id.btnConnect).isEnabled());
		// Accepting lets the app's connect complete, so the status can read "Connected".
		lights.accept();
		AppDriver.waitUntil(() -> status.getText().toString().equals("Connected"));
		assertTrue(mn.socketOutputStream != null);
		lights.close();

		// The button is re-enabled by hand so that a second attempt can be made against the now
		// closed port.
		d.findViewById(R.id.btnConnect).setEnabled(true);
		d.findViewById(R.id.btnConnect).performClick();
		// A failed attempt re-enables the button and puts the exception text in the status.
		AppDriver.waitUntil(() -> d.findViewById(R.id.btnConnect).isEnabled());
		assertTrue(status.getText().toString().startsWith("java.net.ConnectException"));
	}

	@Test
	public void aScoreTaskRunsWhileTheLightsAreStillConnecting() throws Exception {
		MidiNotation mn = AppDriver.start();
		//a lights computer whose queue of unanswered connections is full, so connecting waits
		ServerSocket lights = new ServerSocket(0, 1);
		List<Socket> queued = new ArrayList<Socket>();
		try {
			while (queued.size() < 5) {
				Socket s = new Socket();
				queued.add(s);
				s.connect(new InetSocketAddress("127.0.0.1", lights.getLocalPort()), 300);
			}
		} catch (SocketTimeoutException full) {
			//the last one waits too
		}
		AppDriver.menu(mn, R.id.lights);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etIP)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.etPort)).setText("" + lights.getLocalPort());
		d.findViewById(R.id.btnConnect).performClick();
		// The pause gives the connect attempt time to start before the dialog closes.
		Thread.sleep(300);
		d.dismiss();

		AppDriver.menu(mn, R.id.play);
		AppDriver.waitForWorker();
		// Playback still starts, so the pending connection does not hold up score work.
		assertTrue(mn.sc.mh.isMediaPlaying());
		AppDriver.menu(mn, R.id.play);
		lights.close();
		for (Socket s : queued) {
			s.close();
		}
		// Closing the server and the queued sockets ends the pending attempt, and the test waits
		// for the button to be re-enabled.
		AppDriver.waitUntil(() -> d.findViewById(R.id.btnConnect).isEnabled());
	}
}
