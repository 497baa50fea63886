/*
 * Robolectric tests that start MidiNotation as a user would. One checks the opening screen: the
 * score view above the button pad, a default track and the options menu. The other follows the
 * instrument round trip: from the track list to ChooseInstrument and back, with the result fed to
 * MidiNotation as Android would deliver it.
 */
package uk.co.norritec.midinotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsScoreOverPadAndMenu() {
		MidiNotation mn = AppDriver.start();
		assertEquals("Midi Notation", mn.getTitle().toString());
		// The score view must be the first child of its LinearLayout, so it sits above the pad.
		LinearLayout main = (LinearLayout) mn.sdc.getParent();
		assertSame(mn.sdc, main.getChildAt(0));
		String[] words = {"<", "Up", ">", "Left", "Use", "Right", "Dot", "Down", "Tie", "Ins", "Shift", "Note/Rest"};
		// Exactly 12 buttons, so with the 12 words below every button is a pad key.
		assertEquals(12, AppDriver.findAll(mn, Button.class).size());
		for (String w : words) {
			assertTrue(AppDriver.button(mn, w).isShown());
		}
		assertEquals("New track", mn.sc.getTrack(mn.sdc.currentTrack).getTrackName());

		// Calling both create and prepare fills the menu as the framework would before showing it;
		// it holds 7 items, Play first and info last.
		Menu menu = new RoboMenu(mn);
		mn.onCreateOptionsMenu(menu);
		mn.onPrepareOptionsMenu(menu);
		assertEquals(7, menu.size());
		assertEquals(R.id.play, menu.getItem(0).getItemId());
		assertEquals("Play", menu.getItem(0).getTitle().toString());
		assertEquals(R.id.info, menu.getItem(6).getItemId());
	}

	@Test
	public void setInstrumentThroughChooseInstrument() {
		MidiNotation mn = AppDriver.start();
		AppDriver.menu(mn, R.id.tracks);
		AppDriver.tapRow(mn, 0);
		// The instrument button is labelled with the track's current instrument name, program 0
		// for a new track.
		AppDriver.press(mn, "Acoustic Grand Piano");

		ShadowActivity.IntentForResult asked = shadowOf(mn).getNextStartedActivityForResult();
		// The activity is started with request code 2, which MidiNotation uses to recognise the
		// instrument result.
		assertEquals(2, asked.requestCode);
		ChooseInstrument ci = Robolectric.buildActivity(ChooseInstrument.class, asked.intent).setup().get();
		assertEquals(128, AppDriver.list(ci).getCount());
		AppDriver.tapRow(ci, 40);
		assertTrue(ci.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ci).getResultCode());
		Intent result = shadowOf(ci).getResultIntent();

		// Handing the result back through the recorded intent makes MidiNotation set program 40
		// and relabel the button, which the test expects to read Violin.
		shadowOf(mn).receiveResult(asked.intent, shadowOf(ci).getResultCode(), result);
		assertEquals(40, mn.sc.getTrack(0).getInstrument());
		assertTrue(AppDriver.button(mn, "Violin").isShown());
	}
}
