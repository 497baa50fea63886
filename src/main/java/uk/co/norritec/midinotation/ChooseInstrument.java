/*
 * Shows MidiNotation.instrumentNames in a list built in code, with no layout file, and hands the
 * tapped row back to the caller as this activity's result before closing, so each pick is a single
 * tap.
 */
package uk.co.norritec.midinotation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Lists the 128 General MIDI instruments; a tap returns the row as the byte extra "instrument". */
public class ChooseInstrument extends Activity {

	private ListView lvInstruments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Choose instrument");

		lvInstruments = new ListView(this);
		lvInstruments.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MidiNotation.instrumentNames));
		lvInstruments.setOnItemClickListener(lvInstrumentsClickListener);
		setContentView(lvInstruments);
	}

	private OnItemClickListener lvInstrumentsClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// the row is the program number
			Intent toReturn = new Intent();
			// Row 40 becomes the byte 40; rows 0 to 127 fit a byte unchanged, so the caller reads
			// back the same number it listed.
			toReturn.putExtra("instrument", (byte) position);
			// The result must be set before finish so the caller's onActivityResult receives
			// RESULT_OK with this intent.
			setResult(RESULT_OK, toReturn);
			finish();
		}
	};
}
