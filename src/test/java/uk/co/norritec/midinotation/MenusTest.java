package uk.co.norritec.midinotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(MidiNotation mn) {
		mn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playWritesTheScoreWithoutMutedNotesAndStopStops() throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "p.mid", new int[]{60, 120}, new int[]{48, 240}));
		AppDriver.menu(mn, R.id.tracks);
		AppDriver.longPress(mn, 1);
		AppDriver.menu(mn, R.id.play);
		AppDriver.waitForWorker();
		assertTrue(mn.sc.mh.isMediaPlaying());
		Menu menu = new RoboMenu(mn);
		mn.onCreateOptionsMenu(menu);
		mn.onPrepareOptionsMenu(menu);
		assertEquals("Stop", menu.getItem(0).getTitle().toString());
		String played = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory() + "/examplepub/midiNotation/play.mid").toPath()), "ISO-8859-1");
		assertTrue(played.contains("\u0090\u003c"));
		assertFalse(played.contains("\u0091"));
		AppDriver.menu(mn, R.id.play);
		assertNull(mn.sc.mh.mp);
		assertFalse(mn.sc.mh.isMediaPlaying());

		//every track muted: a warning, and it still plays
		AppDriver.menu(mn, R.id.tracks);
		AppDriver.press(mn, "Mute all tracks");
		AppDriver.menu(mn, R.id.play);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("By the way - all the tracks are muted"));
		AppDriver.waitForWorker();
		assertTrue(mn.sc.mh.isMediaPlaying());
		AppDriver.menu(mn, R.id.play);
	}

	@Test
	public void aPlayerFailureIsShown() {
		MidiNotation mn = AppDriver.start();
		String fn = Environment.getExternalStorageDirectory() + "/examplepub/midiNotation/play.mid";
		ShadowMediaPlayer.addException(DataSource.toDataSource(fn), new IOException("no player"));
		AppDriver.menu(mn, R.id.play);
		AppDriver.waitForWorker();
		assertEquals("Error playing - java.io.IOException: no player", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newScoreAsksFirst() throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "n.mid", new int[]{60, 120}, new int[]{48, 240}));
		AppDriver.menu(mn, R.id.fileMenu);
		AppDriver.tapRow(mn, 0);
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, mn.sc.tracks.size());
		AppDriver.tapRow(mn, 0);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, mn.sc.tracks.size());
		assertEquals("New track", mn.sc.getTrack(0).getTrackName());
		assertEquals(0, mn.sc.getTrack(0).getNote(0).getPitch());
		assertEquals("[1:1(0) -- 4/4]", mn.sc.tempoTrack.populateMetaEventList((byte) 0x58).toString());
		assertEquals("[1:1(0) -- C major]", mn.sc.tempoTrack.populateMetaEventList((byte) 0x59).toString());
		assertEquals("[1:1(0) -- 120bpm]", mn.sc.tempoTrack.populateMetaEventList((byte) 0x51).toString());
		assertTrue(mn.sdc.isShown());
		assertTrue(AppDriver.button(mn, "Note/Rest").isShown());
	}

	@Test
	public void loadRefusesFilesThatAreNotType1Midi() throws Exception {
		MidiNotation mn = AppDriver.start();
		File text = tmp.newFile("text.mid");
		Files.write(text.toPath(), "hello there, not music".getBytes());
		AppDriver.load(mn, text);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a valid midi file - MThd not found"));
		assertEquals("New track", mn.sc.getTrack(0).getTrackName());

		File type0 = tmp.newFile("type0.mid");
		Files.write(type0.toPath(), new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 120});
		AppDriver.load(mn, type0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error - only type 1 midi files can be opened"));
		assertEquals(1, mn.sc.tracks.size());
	}

	@Test
	public void saveWritesAFileThatLoadsBackTheSame() throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "in.mid", new int[]{60, 120, 0, 120, 64, 240}, new int[]{48, 480}));
		mn.sc.tempoTrack.insertKeySigEvent(new KeySigEvent((byte) -2, (byte) 1), 480);
		AppDriver.menu(mn, R.id.fileMenu);
		AppDriver.tapRow(mn, 2);
		Intent asked = shadowOf(mn).getNextStartedActivityForResult().intent;
		assertEquals(1, asked.getIntExtra("currentMode", -1));
		File out = new File(tmp.getRoot(), "out.mid");
		Intent result = new Intent();
		result.putExtra("currentMode", 1);
		result.putExtra("path", out.getPath());
		shadowOf(mn).receiveResult(asked, Activity.RESULT_OK, result);
		AppDriver.waitUntil(() -> ("Saved " + out.getPath()).equals(ShadowToast.getTextOfLatestToast()));

		AppDriver.load(mn, out);
		assertEquals(2, mn.sc.tracks.size());
		Track t = mn.sc.getTrack(0);
		assertEquals("T1", t.getTrackName());
		assertEquals("T2", mn.sc.getTrack(1).getTrackName());
		assertEquals(40, mn.sc.getTrack(1).getInstrument());
		int[] expected = {60, 120, 0, 120, 64, 240};
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i * 2], t.getNote(i).getPitch());
			assertEquals(expected[i * 2 + 1], t.getNote(i).getDuration());
		}
		assertEquals("[1:1(0) -- C major, 2:1(0) -- G minor]", mn.sc.tempoTrack.populateMetaEventList((byte) 0x59).toString());
	}

	@Test
	public void heldNotesAndOtherMetaEventsLoadAndSaveWhole() throws Exception {
		MidiNotation mn = AppDriver.start();
		//a marker whose text byte has its top bit set; a held C with a short E over its start, the C outlasting the track
		AppDriver.load(mn, AppDriver.rawMidiFile(tmp.getRoot(), "held.mid",
				new int[]{0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x58, 4, 4, 2, 24, 8, 0, 0xFF, 0x59, 2, 0, 0, 0, 0xFF, 6, 1, 0xE9, 0, 0xFF, 0x2F, 0},
				new int[]{0, 0xC0, 0, 0, 0x90, 60, 100, 0, 0x90, 64, 100, 60, 0x80, 64, 0, 0x83, 0x24, 0x80, 60, 0, 0, 0xFF, 0x2F, 0}));
		Track t = mn.sc.getTrack(0);
		int held = 0, tick = 0, tiedAt = -1;
		for (int i = 0; i < t.getSize(); i++) {
			if (t.getNote(i).getPitch() == 60) {
				held += t.getNote(i).getDuration();
				tiedAt = t.getNote(i).getTieBackwards() ? tick : tiedAt;
			}
			tick += t.getNote(i).getDeltaTime();
		}
		assertEquals(480, held);
		assertEquals(240, tiedAt);

		//a chord still sounding when the track ends is stopped whole, each note at its end
		t.getNotes().removeAllElements();
		t.addNote(new Note((byte) 60, (byte) 100, 0, 480));
		t.addNote(new Note((byte) 64, (byte) 100, 0, 480));
		t.addNote(new Note((byte) 67, (byte) 100, 120, 480));
		File out = new File(tmp.getRoot(), "held-out.mid");
		assertEquals(0, mn.sc.mh.writeMidiToFile(out.getPath()));
		String saved = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
		assertTrue(saved.contains("\u00FF\u0006\u0001\u00E9\u0000\u00FF\u002F"));
		javax.sound.midi.Track track = javax.sound.midi.MidiSystem.getSequence(out).getTracks()[1];
		int stopped = 0;
		for (int i = 0; i < track.size(); i++) {
			javax.sound.midi.MidiMessage m = track.get(i).getMessage();
			if ((m.getStatus() & 0xF0) == 0x80) {
				assertEquals(480, track.get(i).getTick());
				stopped++;
			}
		}
		assertEquals(3, stopped);
	}

	@Test
	public void tracksMenuMutesAndAddsTracks() {
		MidiNotation mn = AppDriver.start();
		AppDriver.menu(mn, R.id.tracks);
		assertEquals("Tracks (1)", mn.getTitle().toString());
		ListView lv = AppDriver.list(mn);
		assertEquals("1 - New track", lv.getItemAtPosition(0));
		assertTrue(lv.isItemChecked(0));
		boolean explained = false;
		for (TextView tv : AppDriver.findAll(mn, TextView.class)) {
			explained |= tv.isShown() && tv.getText().toString().startsWith("Ticked tracks will be played");
		}
		assertTrue(explained);

		AppDriver.longPress(mn, 0);
		assertTrue(mn.sc.getTrack(0).getMuted());
		assertFalse(AppDriver.list(mn).isItemChecked(0));

		for (int i = 0; i < 9; i++) {
			AppDriver.press(mn, "Add New Track");
		}
		int[] channels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10};
		for (int i = 0; i < 10; i++) {
			assertEquals(channels[i], mn.sc.getTrack(i).getChannel());
		}
		assertEquals("10 - New track", AppDriver.list(mn).getItemAtPosition(9));

		AppDriver.press(mn, "Mute all tracks");
		assertEquals(10, countMuted(mn));
		AppDriver.press(mn, "Unmute all tracks");
		assertEquals(0, countMuted(mn));
		assertTrue(AppDriver.list(mn).isItemChecked(0));
	}

	private static int countMuted(MidiNotation mn) {
		int muted = 0;
		for (int i = 0; i < mn.sc.tracks.size(); i++) {
			muted += mn.sc.getTrack(i).getMuted() ? 1 : 0;
		}
		return muted;
	}

	@Test
	public void singleTrackMenuEditsTransposesCopiesAndRemoves() throws Exception {
		MidiNotation mn = AppDriver.start();
		AppDriver.load(mn, AppDriver.midiFile(tmp.getRoot(), "s.mid", new int[]{60, 120, 120, 120}, new int[]{48, 240}));
		AppDriver.menu(mn, R.id.tracks);
		AppDriver.tapRow(mn, 1);
		assertEquals("Track 2 - T2", mn.getTitle().toString());
		AppDriver.findAll(mn, EditText.class).get(0).setText("Bass");
		Spinner[] spinners = AppDriver.findAll(mn, Spinner.class).toArray(new Spinner[0]);
		spinners[0].setSelection(4);  //channel 5
		spinners[1].setSelection(1);  //bass clef
		back(mn);
		assertEquals("Tracks (2)", mn.getTitle().toString());
		Track bass = mn.sc.getTrack(1);
		assertEquals("Bass", bass.getTrackName());
		assertEquals(4, bass.getChannel());
		assertEquals(1, bass.getClef());

		//transpose: +12 is refused for track 1 (120 would pass 126), -12 goes
		AppDriver.tapRow(mn, 0);
		spinners[2].setSelection(35);
		AppDriver.press(mn, "Transpose track");
		AppDriver.waitForWorker();
		assertEquals("The track was not transposed as the pitch would have gone out of range...", ShadowToast.getTextOfLatestToast());
		assertEquals(120, mn.sc.getTrack(0).getNote(1).getPitch());
		spinners[2].setSelection(12);
		AppDriver.press(mn, "Transpose track");
		AppDriver.waitForWorker();
		assertEquals("Transposed successfully...", ShadowToast.getTextOfLatestToast());
		assertEquals(48, mn.sc.getTrack(0).getNote(0).getPitch());
		assertEquals(108, mn.sc.getTrack(0).getNote(1).getPitch());

		AppDriver.press(mn, "Copy Track");
		AppDriver.waitForWorker();
		assertEquals(3, mn.sc.tracks.size());
		assertEquals("Track 3 - T1", mn.getTitle().toString());
		assertNotSame(mn.sc.getTrack(0).getNote(0), mn.sc.getTrack(2).getNote(0));
		assertEquals(108, mn.sc.getTrack(2).getNote(1).getPitch());

		//show track 3, then remove it: the canvas goes back to track 2
		AppDriver.press(mn, "Show Stave");
		assertEquals(2, mn.sdc.currentTrack);
		AppDriver.menu(mn, R.id.tracks);
		AppDriver.tapRow(mn, 2);
		AppDriver.press(mn, "Remove track");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, mn.sc.tracks.size());
		assertEquals(1, mn.sdc.currentTrack);
		for (int i = 0; i < 2; i++) {
			AppDriver.tapRow(mn, 0);
			AppDriver.press(mn, "Remove track");
			dialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(1, mn.sc.tracks.size());
		assertEquals(0, mn.sdc.currentTrack);
		assertEquals("All tracks were removed so a new track has been created...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsChangeTheViewAndAreKept() {
		ActivityController<MidiNotation> c = Robolectric.buildActivity(MidiNotation.class).setup();
		MidiNotation mn = c.get();
		AppDriver.menu(mn, R.id.options);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar[] bars = AppDriver.findAll(d.getWindow().getDecorView(), SeekBar.class, new java.util.ArrayList<SeekBar>()).toArray(new SeekBar[0]);
		bars[0].setProgress(40);
		bars[1].setProgress(30);
		bars[2].setProgress(150);
		assertEquals(40, mn.options.textSize);
		assertEquals(65, mn.sdc.topText);
		assertEquals(30, mn.options.noteSizeLandscape);
		d.dismiss();

		c.pause().stop().destroy();
		MidiNotation again = Robolectric.buildActivity(MidiNotation.class).setup().get();
		assertEquals(40, again.options.textSize);
		assertEquals(65, again.sdc.topText);
		assertEquals(30, again.options.noteSizeLandscape);
		assertEquals(150, again.options.noteSizePortrait & 0xff);
		assertEquals(150, again.getSharedPreferences(MidiNotation.PREFS_NAME, 0).getInt("noteSizePortrait", 0));
		AppDriver.menu(again, R.id.options);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(150, AppDriver.findAll(d.getWindow().getDecorView(), SeekBar.class, new java.util.ArrayList<SeekBar>()).get(2).getProgress());
	}

	@Test
	public void infoAndTheBackKey() {
		MidiNotation mn = AppDriver.start();
		AppDriver.menu(mn, R.id.info);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		boolean shown = false;
		for (TextView tv : AppDriver.findAll(d.getWindow().getDecorView(), TextView.class, new java.util.ArrayList<TextView>())) {
			shown |= tv.getText().toString().equals(mn.getString(R.string.info));
		}
		assertTrue(shown);
		d.dismiss();

		AppDriver.menu(mn, R.id.metaEvents);
		AppDriver.tapRow(mn, 0);
		assertTrue(mn.getTitle().toString().startsWith("Time Signatures"));
		back(mn);
		assertEquals("Meta Events", mn.getTitle().toString());
		back(mn);
		assertEquals("Midi Notation", mn.getTitle().toString());
		assertTrue(mn.sdc.isShown());
		AppDriver.menu(mn, R.id.tracks);
		AppDriver.tapRow(mn, 0);
		back(mn);
		assertEquals("Tracks (1)", mn.getTitle().toString());
		back(mn);
		assertTrue(mn.sdc.isShown());
		back(mn);
		assertTrue(mn.isFinishing());
	}
}
