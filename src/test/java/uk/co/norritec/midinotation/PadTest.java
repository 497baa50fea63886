/*
 * Tests the pad buttons, which are pressed by label through AppDriver, on a track made from
 * pitch/duration pairs or on the new score's default track. Pitch 0 stands for a rest throughout.
 * After each press the tests read pitches, durations, ties and selection flags from the track.
 * They use AppDriver.startTick to check that changes keep later elements at their ticks. Loaded
 * tracks use 120 ticks per crotchet.
 */
package uk.co.norritec.midinotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Buttons are pressed in the order given.
	 */
	private static void press(MidiNotation mn, String... buttons) {
		for (String b : buttons) {
			AppDriver.press(mn, b);
		}
	}

	/**
	 * Each int[] becomes one track of pitch/duration pairs, written to a temporary file and loaded
	 * through the app.
	 */
	private MidiNotation load(int[]... tracks) throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "pad.mid", tracks));
		return mn;
	}

	@Test
	public void upAndDownMoveThePitchAndSoundIt() throws Exception {
		MidiNotation mn = load(new int[]{60, 120, 0, 120, 62, 120});
		Track t = mn.sc.getTrack(0);
		press(mn, "Up");
		assertEquals(61, t.getNote(0).getPitch());
		// The note player writes note.mid and sets stop once it finishes. Byte 27 of that file is
		// expected to hold the new pitch, 61.
		AppDriver.waitUntil(() -> mn.np.stop);
		assertNull(mn.np.error);
		byte[] sample = Files.readAllBytes(new File(Environment.getExternalStorageDirectory() + "/examplepub/midiNotation/note.mid").toPath());
		assertEquals(61, sample[27]);
		press(mn, "Down", "Down");
		assertEquals(59, t.getNote(0).getPitch());
		// Up on a rest leaves its pitch at 0.
		press(mn, "Right", "Up");
		assertEquals(0, t.getNote(1).getPitch());
	}

	@Test
	public void aPitchIsNotMovedOutOfRange() throws Exception {
		// 126 and 1 are the ends of the range, so Up on the first note and Down on the second
		// change nothing.
		MidiNotation mn = load(new int[]{126, 120, 1, 120});
		Track t = mn.sc.getTrack(0);
		press(mn, "Up");
		assertEquals(126, t.getNote(0).getPitch());
		press(mn, "Right", "Down");
		assertEquals(1, t.getNote(1).getPitch());
	}

	@Test
	public void valueButtonsLengthenAndShortenKeepingLaterTicks() throws Exception {
		MidiNotation mn = AppDriver.start();
		Track t = mn.sc.getTrack(0);
		// The start tick past the last element is the track's length, and it must not change after
		// any value edit.
		int total = AppDriver.startTick(t, t.getSize());
		// Note/Rest turns the default rest into a C at 60, and ">" doubles 120 to 240, with a rest
		// after it taking up the difference.
		press(mn, "Note/Rest", ">");
		assertEquals(60, t.getNote(0).getPitch());
		assertEquals(240, t.getNote(0).getDuration());
		assertEquals(240, t.getNote(0).getDeltaTime());
		assertEquals(0, t.getNote(1).getPitch());
		// Two halvings give 240 → 120 → 60.
		press(mn, "<", "<");
		assertEquals(60, t.getNote(0).getDuration());
		assertEquals(60, t.getNote(0).getDeltaTime());
		assertEquals(total, AppDriver.startTick(t, t.getSize()));
		// 60 → 30 → 15, and the third press leaves it at 15.
		press(mn, "<", "<", "<");
		assertEquals(15, t.getNote(0).getDuration());
		//on a rest they change the next note made
		press(mn, "Right", ">", ">", ">", "Note/Rest");
		assertEquals(60, t.getNote(1).getPitch());
		assertEquals(480, t.getNote(1).getDuration());
		assertEquals(total, AppDriver.startTick(t, t.getSize()));
	}

	@Test
	public void dotAddsAndRemovesHalfTheValue() throws Exception {
		MidiNotation mn = AppDriver.start();
		Track t = mn.sc.getTrack(0);
		// Dot adds half: 120 + 60 = 180.
		press(mn, "Note/Rest", "Dot");
		assertEquals(180, t.getNote(0).getDuration());
		assertEquals(180, t.getNote(0).getDeltaTime());
		assertEquals(180, AppDriver.startTick(t, 1));
		// Doubling a dotted value gives 360.
		press(mn, ">");
		assertEquals(360, t.getNote(0).getDuration());
		// Removing the dot takes off the added half: 360 becomes 240, and the next element stays a
		// rest.
		press(mn, "Dot");
		assertEquals(240, t.getNote(0).getDuration());
		assertEquals(240, t.getNote(0).getDeltaTime());
		assertEquals(0, t.getNote(1).getPitch());
	}

	@Test
	public void tieJoinsTwoNotesAndSavesThemAsOne() throws Exception {
		MidiNotation mn = load(new int[]{60, 120, 60, 120, 62, 240});
		Track t = mn.sc.getTrack(0);
		press(mn, "Tie");
		assertTrue(t.getNote(0).getTieForwards());
		assertTrue(t.getNote(1).getTieBackwards());

		File saved = tmp.newFile("tied.mid");
		// A return value of 0 is taken as a successful write.
		assertEquals(0, mn.sc.mh.writeMidiToFile(saved.getAbsolutePath()));
		AppDriver.load(mn, saved);
		t = mn.sc.getTrack(0);
		assertEquals(60, t.getNote(0).getPitch());
		// The two tied crotchets come back as one untied 240-tick C.
		assertEquals(240, t.getNote(0).getDuration());
		assertFalse(t.getNote(0).getTieForwards());
		assertEquals(62, t.getNote(1).getPitch());

		// Two presses leave the note untied again.
		press(mn, "Tie", "Tie");
		assertFalse(t.getNote(0).getTieForwards());
	}

	@Test
	public void noteRestSwapsANoteAndARest() throws Exception {
		MidiNotation mn = load(new int[]{64, 120, 62, 120});
		Track t = mn.sc.getTrack(0);
		press(mn, "Note/Rest");
		assertEquals(0, t.getNote(0).getPitch());
		assertEquals(120, AppDriver.startTick(t, 1));
		press(mn, "Note/Rest");
		// A rest turned back into a note gets pitch 60, not the old 64, and keeps its 120 ticks.
		assertEquals(60, t.getNote(0).getPitch());
		assertEquals(120, t.getNote(0).getDuration());
		assertEquals(62, t.getNote(1).getPitch());
		assertEquals(120, AppDriver.startTick(t, 1));
	}

	@Test
	public void restingANoteThatOverlapsTheNextFillsItsSilenceInItsOwnBar() throws Exception {
		//bar 2: C 480-720, a short D 600-660 over it, then E from 720
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.rawMidiFile(tmp.getRoot(), "over.mid",
				new int[]{0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x58, 4, 4, 2, 24, 8, 0, 0xFF, 0x2F, 0},
				new int[]{0, 0xC0, 0, 0x83, 0x60, 0x90, 60, 100, 120, 0x90, 62, 100, 60, 0x80, 62, 0, 60, 0x80, 60, 0,
						0, 0x90, 64, 100, 0x81, 0x70, 0x80, 64, 0, 0, 0xFF, 0x2F, 0}));
		Track t = mn.sc.getTrack(0);
		// The second Right reaches the C in bar 2.
		press(mn, "Right", "Right", "Note/Rest");
		assertEquals(0, t.getNote(2).getPitch());
		assertEquals(480, AppDriver.startTick(t, 2));
		assertEquals(62, t.getNote(3).getPitch());
		// The short D keeps its start at 600, and rests fill the C's silence around it up to the E
		// at 720.
		assertEquals(600, AppDriver.startTick(t, 3));
		assertEquals(0, t.getNote(4).getPitch());
		assertEquals(660, AppDriver.startTick(t, 4));
		assertEquals(64, t.getNote(5).getPitch());
		assertEquals(720, AppDriver.startTick(t, 5));
	}

	@Test
	public void insertingAtTheStartOfARestPutsTheNoteThere() {
		MidiNotation mn = AppDriver.start();
		Track t = mn.sc.getTrack(0);
		// The highlighted rest starts at 120, and the new crotchet is placed there, so the next
		// element moves to 240.
		press(mn, "Right", "Right", "Note/Rest");
		assertEquals(0, t.getNote(1).getPitch());
		assertEquals(60, t.getNote(2).getPitch());
		assertEquals(120, AppDriver.startTick(t, 2));
		assertEquals(120, t.getNote(2).getDeltaTime());
		assertEquals(240, AppDriver.startTick(t, 3));
	}

	@Test
	public void insModeUseInsertsThePreviewAndMovesOn() {
		MidiNotation mn = AppDriver.start();
		Track t = mn.sc.getTrack(0);
		// In Ins mode, Up raises the preview to 61, and Use inserts it as a crotchet at tick 0 and
		// moves the highlight on to 120.
		press(mn, "Ins", "Up", "Use");
		assertEquals(61, t.getNote(0).getPitch());
		assertEquals(120, t.getNote(0).getDeltaTime());
		assertEquals(120, mn.sdc.highlightedNoteTotalDeltaTime);
		assertEquals(60, mn.sc.getTrack(0).getNote(1).getDeltaTime());
		//on a note it adds a chord note
		press(mn, "Left", "Down", "Use");
		// A chord note shares the start of the note before it, so the 61 now has a delta time of
		// 0.
		assertEquals(0, t.getNote(0).getDeltaTime());
		assertEquals(61, t.getNote(0).getPitch());
		assertEquals(60, t.getNote(1).getPitch());
		assertEquals(120, AppDriver.startTick(t, 2));
		// After Ins is pressed again, Up changes the highlighted note's own pitch.
		press(mn, "Ins", "Left", "Up");
		assertEquals(61, t.getNote(1).getPitch());
	}

	@Test
	public void useAndShiftSelectNotesThatMoveTogether() throws Exception {
		MidiNotation mn = load(new int[]{60, 120, 62, 120, 64, 120, 65, 120});
		Track t = mn.sc.getTrack(0);
		press(mn, "Use", "Right", "Up");
		assertTrue(t.getNote(0).selected);
		// Up moves the selected note, not the highlighted one, so note 1 stays at 62.
		assertEquals(61, t.getNote(0).getPitch());
		assertEquals(62, t.getNote(1).getPitch());
		press(mn, "Shift");
		// Shift clears the selection.
		assertEquals(0, t.getNumSelectedNotes());
		press(mn, "Right", "Right", "Up");
		assertEquals(2, t.getNumSelectedNotes());
		assertEquals(63, t.getNote(1).getPitch());
		assertEquals(65, t.getNote(2).getPitch());
		// The two notes moved over, 1 and 2, are selected and both rise, while note 3, now
		// highlighted, stays at 65.
		assertEquals(65, t.getNote(3).getPitch());
	}
}
