package uk.co.norritec.midinotation;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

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
		if (threadTask == 1) {
			//play one note: write it as a midi file beside play.mid and play that
			stop = false;
			MediaPlayer player = null;
			try {
				File fe = new File(Environment.getExternalStorageDirectory() + "/examplepub/midiNotation");
				fe.mkdirs();
				File fn = new File(fe, "note.mid");

				// type 0, one track, 500 ticks per crotchet so a tick is 1ms at the default 120bpm
				byte[] data = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xF4,
						'M', 'T', 'r', 'k', 0, 0, 0, 16,
						0, (byte) (0xC0 | channel), instrument,
						0, (byte) (0x90 | channel), pitch, velocity,
						(byte) (0x80 | (duration >> 7 & 0x7f)), (byte) (duration & 0x7f), (byte) (0x80 | channel), pitch, 0,
						0, (byte) 0xFF, 0x2F, 0};
				FileOutputStream fos = new FileOutputStream(fn);
				fos.write(data);
				fos.close();

				player = new MediaPlayer();
				synchronized (this) {
					mp = player; //a newer note takes mp over, which stops this one
				}
				player.setDataSource(fn.getAbsolutePath());
				player.prepare();
				player.start();
				for (int t = 0; t < duration && stillSounding(player); t += 10) {
					Thread.sleep(10);
				}
				player.stop();
			} catch (Exception e) {
				System.out.println("error playing sample note... " + e);
				error = e.toString();
			}
			if (player != null) {
				player.release();
			}
			synchronized (this) {
				if (mp == player) {
					mp = null;
					stop = true;
				}
			}
		}
	}

	private synchronized boolean stillSounding(MediaPlayer player) {
		return mp == player;
	}
}
