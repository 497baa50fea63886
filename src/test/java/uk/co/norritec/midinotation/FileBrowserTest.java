/*
 * Robolectric tests for FileBrowser in load mode (0) and save mode (1). Each test first sets the
 * starting folder through the shared preferences keys loadPath or savePath, then opens the browser
 * with an intent carrying currentMode. They check the listing order, moving between folders and
 * the extension rules, then the result intent. They also check that the folder, and in save mode
 * the name, are stored for the next visit.
 */
package uk.co.norritec.midinotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MidiNotation.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private FileBrowser open(int mode) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FileBrowser.class);
		i.putExtra("currentMode", mode);
		return Robolectric.buildActivity(FileBrowser.class, i).setup().get();
	}

	@Test
	public void listsFoldersThenFilesAndMovesBetweenFolders() throws Exception {
		File root = tmp.getRoot();
		new File(root, "beta").mkdir();
		new File(root, "Alpha").mkdir();
		new File(root, "b.mid").createNewFile();
		new File(root, "A.MID").createNewFile();
		new File(root, "notes.txt").createNewFile();
		prefs().edit().putString("loadPath", root.getPath()).commit();

		FileBrowser fb = open(0);
		// Lists ".." first, then folders, then files, each group sorted ignoring case and shown
		// with a leading slash; files that cannot be opened are still listed.
		assertEquals(Arrays.asList("..", "/Alpha", "/beta", "/A.MID", "/b.mid", "/notes.txt"), AppDriver.rows(fb));
		// Row 2 is the empty folder beta, which lists only "..".
		AppDriver.tapRow(fb, 2);
		assertEquals(Arrays.asList(".."), AppDriver.rows(fb));
		// ".." returns to the parent, bringing back all 6 rows.
		AppDriver.tapRow(fb, 0);
		assertEquals(6, AppDriver.rows(fb).size());

		// Row 5 is notes.txt, refused with a toast and no result.
		AppDriver.tapRow(fb, 5);
		assertEquals("Error - can only open files ending with .mid or .MID", ShadowToast.getTextOfLatestToast());
		// Row 3 is A.MID, accepted with its uppercase extension, which finishes the browser with
		// the full path.
		AppDriver.tapRow(fb, 3);
		assertTrue(fb.isFinishing());
		Intent result = shadowOf(fb).getResultIntent();
		assertEquals(new File(root, "A.MID").getPath(), result.getStringExtra("path"));
		assertEquals(0, result.getIntExtra("currentMode", -1));
		assertEquals(root.getPath(), prefs().getString("loadPath", null));
	}

	@Test
	public void saveFixesTheNameRefusesBadOnesAndAsksBeforeOverwriting() throws Exception {
		File root = tmp.getRoot();
		new File(root, "old.mid").createNewFile();
		prefs().edit().putString("savePath", root.getPath()).commit();
		FileBrowser fb = open(1);
		// The first EditText holds the file name to save under.
		EditText name = AppDriver.findAll(fb, EditText.class).get(0);

		// An empty name and one holding a slash are both refused with a toast, and no result is
		// set.
		for (String bad : new String[]{"", "a/b"}) {
			name.setText(bad);
			AppDriver.press(fb, "Save");
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter a valid filename"));
			assertNull(shadowOf(fb).getResultIntent());
		}

		// Row 1 is old.mid, row 0 being ".."; tapping it copies the name into the box without the
		// slash.
		AppDriver.tapRow(fb, 1);
		assertEquals("old.mid", name.getText().toString());
		// The file exists, so saving asks first; the negative button cancels and still sets no
		// result.
		AppDriver.press(fb, "Save");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(fb).getResultIntent());

		// Any other extension is replaced with .mid, and as song.mid does not exist the browser
		// returns at once with no question.
		name.setText("song.txt");
		AppDriver.press(fb, "Save");
		assertEquals("song.mid", name.getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		assertEquals(new File(root, "song.mid").getPath(), shadowOf(fb).getResultIntent().getStringExtra("path"));

		//the folder and name come back next time
		FileBrowser again = open(1);
		assertEquals("song.mid", AppDriver.findAll(again, EditText.class).get(0).getText().toString());
		assertEquals("/old.mid", AppDriver.rows(again).get(1));
	}
}
