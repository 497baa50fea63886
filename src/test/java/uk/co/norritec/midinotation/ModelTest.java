package uk.co.norritec.midinotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the score model that the screens rest on, at 120 ticks per crotchet. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	@Test
	public void aNoteSplitIntoDrawablePiecesKeepsItsTieAndTicks() {
		Score sc = new Score();
		//125 ticks: a crotchet, then the shortest piece for the last 5
		Queue pieces = sc.makeNoteDisplayable(new Note((byte) 60, (byte) 100, 200, 125));
		Note last = null;
		int ticks = 0;
		while (!pieces.isEmpty()) {
			last = (Note) pieces.dequeue();
			ticks += last.getDeltaTime();
		}
		assertFalse(last.getTieForwards());
		assertEquals(200, ticks);
	}

	@Test
	public void barsInSixteenthsAreSixteenthsLong() {
		assertEquals(90, new TimeSigEvent((byte) 3, (byte) 4).getTicksPerBar(120));
	}

	@Test
	public void eventsAddedInTimeOrderKeepTheirTicks() {
		Score sc = new Score();
		sc.tempoTrack.addKeySigEvent(new KeySigEvent((byte) 2, (byte) 0), 480);
		sc.tempoTrack.addTempoEvent(new TempoEvent(1000000), 960);
		assertEquals("[1:1(0) -- C major, 2:1(0) -- D major]", sc.tempoTrack.populateMetaEventList((byte) 0x59).toString());
		assertEquals("[1:1(0) -- 120bpm, 3:1(0) -- 60bpm]", sc.tempoTrack.populateMetaEventList((byte) 0x51).toString());
	}

	@Test
	public void notesInsertedAndDeletedKeepLaterTicks() {
		new Score();
		Track t = new Track();
		//inside the last element, a rest
		t.addNote(new Note((byte) 60, (byte) 100, 120, 120));
		t.addNote(new Note((byte) 0, (byte) 100, 240, 240));
		t.insertNote(new Note((byte) 62, (byte) 100, 0, 120), 240);
		assertEquals(62, t.getNote(2).getPitch());
		assertEquals(240, AppDriver.startTick(t, 2));

		//the note deleted lies under the long first one, so the rest before it takes its ticks
		t.getNote(0).setDuration(480);
		t.addNote(new Note((byte) 64, (byte) 100, 120, 120));
		t.deleteNote(2, 240);
		assertEquals(64, t.getNote(2).getPitch());
		assertEquals(360, AppDriver.startTick(t, 2));
	}
}
