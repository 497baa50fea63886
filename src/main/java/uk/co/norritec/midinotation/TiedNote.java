package uk.co.norritec.midinotation;

//a note drawn with a tie forwards: its pitch, and where its head was drawn so the tie's arc can start there
public class TiedNote {
	private int pitch;
	private int x, y;

	public TiedNote(int p, int x, int y) {
		pitch = p;
		this.x = x;
		this.y = y;
	}

	public int getPitch() {
		return pitch;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
