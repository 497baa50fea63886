package uk.co.norritec.midinotation;

public class Note {
	//basic class for all individual notes
	public boolean selected = false; //whether note is selected
	/**
	 * Pitch is a byte, so adding past 127 wraps to negative values.
	 */
	private byte pitch; //pitch of note, 0 for a rest
	private byte velocity; //velocity of note

	private int deltaTime; //time after previous note received
	private int duration;  //how long note is held for
	//default is both of them equal to 0
	
	private boolean tieForwards;
	private boolean tieBackwards;
	
	//empty constructor for creating fake notes during editing
	public Note() {
	}
	
	/**
	 * deltaTime stays 0 and both ties stay false.
	 */
	public Note(byte p, byte v, int du) {
		//make a 'previewNote' with no deltaTime;
		//pitch = pitch value
		//velocity = velocity value
		//du = duration value
		pitch = p;
		velocity = v;
		duration = du;		
	}

	public Note(byte p, byte v, int dt, int du) {
		pitch = p;
		velocity = v;
		deltaTime = dt;
		duration = du;	
		tieForwards = false;
		tieBackwards = false;
	}
	

	//create a new 'copy' of another note
	public Note(Note n) {
		//new note will have same pitch, velocity, deltaTime & duration
		//if difference between two is important then, change it after creating the new note
		pitch = n.getPitch();
		// selected is not copied, so the copy always starts unselected.
		velocity = n.getVelocity();
		deltaTime = n.getDeltaTime();
		duration = n.getDuration();
		tieBackwards = n.getTieBackwards();
		tieForwards = n.getTieForwards();
	}
	

	//pitch methods
	public void setPitch(byte p) {
		pitch = p;
	}
	
	public void incrementPitch(int amount) {
		if (pitch != 0) {
			// Compound assignment narrows to byte without any range check.
			pitch += amount; //increment pitch so new position
		} // else is a rest, so don't change pitch
	}
	
	public byte getPitch() {
		return pitch;
	}
	
	public void setVelocity(byte v) {
		velocity = v;
	}
	
	public byte getVelocity() {
		return velocity;
	}
	
	public void setDeltaTime(int dt) {
		deltaTime = dt;
	}
	
	public int getDeltaTime() {
		return deltaTime;
	}
	
	public void setDuration(int d) {
		duration = d;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void incrementDuration(int incDu) {
		duration += incDu;
	}
	
	public void incrementDeltaTime(int incDt) {
		deltaTime += incDt;
	}

	
	//set note to be tied to previous/next note(s)
	public void setTieForwards(boolean tf) {
		tieForwards = tf;
	}
	
	public boolean getTieForwards() {
		return tieForwards;
	}
	
	public void setTieBackwards(boolean tb) {
		tieBackwards = tb;
	}
	
	public boolean getTieBackwards() {
		return tieBackwards;
	}
	
	//toggle whether this note is selected
	public int toggleSelected(int numSelectedNotes) {
		// Callers must store the returned count. setSelected and setDeselected only change the
		// count when the state actually changes, so repeating them doesn't double-count.
		selected = !selected;

		if (selected == true) {
			numSelectedNotes++;
		} else {
			numSelectedNotes--;
		}
		
		return numSelectedNotes;
	}
	
	//select this note
	public int setSelected(int numSelectedNotes) {
		//if not selected already then make it selected
		if (!selected) {
			selected = true;
			numSelectedNotes++;
		}
		
		return numSelectedNotes;
	}
	
	//deselect this note
	public int setDeselected(int numSelectedNotes) {
		//if selected then make deselected
		if (selected) {
			selected = false;
			numSelectedNotes--;
		}
		
		return numSelectedNotes;
	}
	
	public String toString() {
		return "Note, pitch = " + pitch + " velocity = " + velocity + " deltaTime = " + deltaTime + 
				" and duration = " + duration + " and tf = " + tieForwards + ", tb = " + tieBackwards + " ...";	
	}
}
