/*
 * Starts the app and shows its state rather than asserting anything. It loads the file named by
 * the midi property if one is given, then idles the main looper. It prints the shown track and up
 * to 16 of its elements, and saves a PNG of the decor view. The fixed screen qualifiers and NATIVE
 * graphics mode make the drawing produce real pixels at a known size.
 */
package uk.co.norritec.midinotation;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: builds MidiNotation as Android does, under Robolectric. With -Dmidi=FILE it opens that
 * file through File > Load. It prints what the shown track holds and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidiNotationLauncher {

	@Test
	public void start() throws Exception {
		MidiNotation mn = AppDriver.start();
		String midi = System.getProperty("midi");
		if (midi != null && !midi.isEmpty()) {
			AppDriver.load(mn, new File(midi));
		}
		// Idling runs the UI work queued by startup or load before the state is read.
		shadowOf(Looper.getMainLooper()).idle();
		// currentTrack counts from 0, so the printout adds 1.
		Track t = mn.sc.getTrack(mn.sdc.currentTrack);
		System.out.println("== " + mn.getTitle() + ": " + mn.sc.tracks.size() + " tracks, showing track "
				+ (mn.sdc.currentTrack + 1) + " - " + t.getTrackName() + ", " + t.getSize() + " notes and rests");
		// Long tracks are cut at 16 lines, and an empty track prints none.
		for (int i = 0; i < Math.min(16, t.getSize()); i++) {
			System.out.println("   " + t.getNote(i));
		}
		Bitmap screen = AppDriver.draw(mn.getWindow().getDecorView());
		File png = new File("target/screen.png");
		// The path is relative to the working directory, and a missing target directory makes this
		// constructor throw.
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}
}
