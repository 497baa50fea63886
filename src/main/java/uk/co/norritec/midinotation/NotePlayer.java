package uk.co.norritec.midinotation;

import android.media.MediaPlayer;

//class for playing notes
public class NotePlayer implements Runnable {
	public int threadTask; //give instructions to thread

	private MidiNotation mn;

	private MediaPlayer mp;

	public String error; //used for displaying error messages

	public int duration;
	public byte velocity;

	public byte pitch;
	public byte channel;
	public byte instrument;

	public boolean stop; //member variable to inform if thread is still playing or not

	public NotePlayer(MidiNotation m) {
		threadTask = 0; //thread should do nothing by default

		mn = m;

		// These are copied once here, so later option changes don't reach an existing player.
		duration = mn.options.sampleNoteDuration;
		velocity = mn.options.sampleNoteVelocity;

		System.out.println("just created np... dur = " + duration + 
				" and vel = " + velocity);
	}

	@Override
	public void run() {
	}
}
