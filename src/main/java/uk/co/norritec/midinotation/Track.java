package uk.co.norritec.midinotation;

import java.util.Vector;

/**
 * Notes are kept in playing order. Each note starts at the sum of the deltaTimes of all the notes
 * before it, and a pitch of 0 marks a rest. Most edits below keep that sum intact, so later notes
 * stay at the same tick.
 */
public class Track {

	private String trackName;
	private Vector notes;
	private Vector tiedNotes;
	private byte instrument, channel, clef;
	private boolean muted = false;
	/**
	 * Set by getNoteFromMs to the tick at which the returned note starts.
	 */
	public int highlightedNoteDt;

	//-----------------------------------------------------------------------------------------------------------
	public Track() {
		trackName = "new track";
		notes = new Vector();
		tiedNotes = new Vector();
		instrument = 0;
		channel = 0;
		clef = 0;
	}

	public Track(String tn, byte c) {
		trackName = tn;
		notes = new Vector();
		tiedNotes = new Vector();
		channel = c;
		instrument = 0;
		clef = 0;
		muted = false;
	}

	//-----------------------------------------------------------------------------------------------------------
	public void setChannel(byte c) {
		channel = c;
	}

	public byte getChannel() {
		return channel;
	}

	//-----------------------------------------------------------------------------------------------------------
	public void setTrackName(String tn) {
		trackName = tn;
	}

	public String getTrackName() {
		return trackName;
	}

//--------------------------------------------------------------------------------------------------------------
	public void setInstrument(byte instrument) {
		this.instrument = instrument;
	}

	public byte getInstrument() {
		return instrument;
	}

//---------------------------------------------------------------------------------------------------------------
	public void setClef(byte clef) {
		this.clef = clef;
	}

	public byte getClef() {
		return clef;
	}

//---------------------------------------------------------------------------------------------------------------
	public void setNotes(Vector n) {
		notes = n;
	}

	public boolean getMuted() {
		return muted;
	}

	public void setMuted(boolean mute) {
		muted = mute;

	}

	public void toggleMuted() {
		muted = !muted;
	}

	public Vector getNotes() {
		return notes;
	}

	public void addNote(Note n) {
		notes.addElement(n);
	}

	public Note getNote(int n) {
		return (Note) notes.elementAt(n);
	}

	/**
	 * Requires at least one note in the track, since note i-1 is read after the search. Returns
	 * the index at which the new note was placed.
	 */
	public int insertNote(Note toInsert, int dtAt) {				//insert a new MIDI note into the track at dtAt ticks. This function could split an existing note which is playing 
		//at dtAt into two parts, or could
		//simply change a rest in the vector into a note (and create a rest before/after it if dur< delta Time)

		int i = 0;
		int dt = 0;
		int prevNoteStartDT = 0;

		System.out.println("note being inserted, p = " + toInsert.getPitch() + "dt = " + toInsert.getDeltaTime() + " du = " + toInsert.getDuration() + " insert at " + dtAt);

		// After this loop, note i-1 is the one whose span holds dtAt, and prevNoteStartDT is its
		// start tick. For deltaTimes 96, 96, 96 and dtAt 120, it stops with i = 2 and
		// prevNoteStartDT = 96, so newDt below is 24.
		while (i < notes.size() && dt <= dtAt) {
			prevNoteStartDT = dt; 	//to remember the dt at which note i starts (from this new note's point of view)
			dt = dt + getNote(i).getDeltaTime();
			i++;
		}

		int oldDt = getNote(i - 1).getDeltaTime();
		int newDt = dtAt - prevNoteStartDT;
		System.out.println("oldDt = " + oldDt);
		// A note with its own deltaTime is placed at index i-1 without changing any existing
		// deltaTime.
		if (toInsert.getDeltaTime() > 0) {		//we need to insert the new note after note i-1, and 
			//don't need to worry about note i since it starts after dtAt
			//this includes the cases dur = delta time, dur<delta time, 
			//dur>deltaTime and note off after this new note
			i--;
			System.out.println("inserted at i, = " + i);
		} else {
			//note i-1 was a rest, therefore we shall delete it and put a new note in it's place, and create rests the first bit
			//and possibly the second bit as well. 
			//we need to insert after note i-2
			//so first we set note i-1, the original rest, to be a correctly sized rest 
			getNote(i - 1).setDeltaTime(newDt);

			// A rest cut down to zero ticks is dropped. Otherwise its duration is set to its
			// shortened deltaTime, so it still fills its own span.
			if (getNote(i - 1).getPitch() == 0) {		//if note i-1 was definitely a rest (with non-zero length)
				if (getNote(i - 1).getDeltaTime() == 0) {	//if the rest really didn't exist
					notes.removeElementAt(i - 1);				//then remove it
					i--;										//and insert in its place, after note i-2
				} else {									//or else the rest was definitely real(and a positive length though less than delta time)
					//so set it's duration to be correct
					getNote(i - 1).setDuration(getNote(i - 1).getDeltaTime());
				}
			}
			System.out.println("size = " + notes.size() + " and i = " + i);
			if (i < notes.size()) System.out.println("just changed note, duration= " + getNote(i).getDuration() + "dt = " + getNote(i).getDeltaTime() + "pitch = " + getNote(i).getPitch());
			// The new note takes the remaining oldDt - newDt ticks. With oldDt 96 and newDt 24 the
			// two parts still add to 96, so later notes keep their start ticks.
			toInsert.setDeltaTime(oldDt - newDt);		//the second bit of the rest is also in i, as a note with correct dt etc.
			System.out.println("added one to i");
		}
		//need to insert at i

		notes.insertElementAt(toInsert, i);
		System.out.println("just inserted note... i = " + i + " duration = " + toInsert.getDuration() + " and deltaTime = " + toInsert.getDeltaTime() + "and pitch = " + toInsert.getPitch());
		// Only a sounding note absorbs the rests it overlaps; an inserted rest leaves its
		// neighbours alone.
		if (toInsert.getPitch() > 0) 		//if it's a real note (not a rest)
		{
			removeRestsDuringNote(i, dtAt);
		}
		return i;
	}

	/**
	 * Walks forward from note i, which must be a sounding note, removing rests that fall within
	 * its duration. Ticks taken from a rest go to the element before it, so the total time is
	 * kept. tempDt1 counts the ticks covered so far, and trackDT is the tick at which note i
	 * starts.
	 */
	public void removeRestsDuringNote(int i, int trackDT) {
		//we know i is the start of a note, so we just need to check durations up to i's duration, 
		//and maybe put in part of the first rest, and the whole rests in between

		int dur = getNote(i).getDuration();
		int tempDt1 = 0;

		while (i < notes.size() && dur > tempDt1) {
			if (getNote(i).getPitch() == 0) //we found a rest
			{
				System.out.println("in while loop, pitch =0, i = " + i + ", pitch = " + getNote(i).getPitch() + " dt = " + getNote(i).getDeltaTime() + " and duration = " + getNote(i).getDuration());
				// The rest ends inside the note, so all its ticks fold into the previous element
				// and the rest is deleted. The i-- cancels the i++ below, so the element that slid
				// into slot i is checked next.
				if (getNote(i).getDeltaTime() + tempDt1 <= dur) {
					System.out.println("need to remove the whole rest...");
					getNote(i - 1).setDeltaTime(getNote(i - 1).getDeltaTime() + getNote(i).getDeltaTime());
					tempDt1 += getNote(i).getDeltaTime();
					notes.removeElementAt(i);
					i--;
				} else {
					// The rest outlasts the note, so the previous element gains dur - tempDt1
					// ticks and the rest loses them. For dur 96, tempDt1 48 and a 96-tick rest,
					// the previous element gains 48 and the rest keeps 48. Setting tempDt1 to dur
					// ends the loop.
					getNote(i - 1).setDeltaTime(getNote(i - 1).getDeltaTime() + (dur - tempDt1));
					//we stretch the previous note to cover the first part of the rest
					System.out.println("need to remove part of the rest but not all of it...");
					getNote(i).setDuration(getNote(i).getDuration() - (dur - tempDt1));
					getNote(i).setDeltaTime(getNote(i).getDuration());
					tempDt1 = dur;
					//now the rest (i) is shortened

					//now correct rhythmic value and insert another note if necessary
					Queue noteQueue = useful.theScore.makeNoteDisplayable(getNote(i));
					Note tempNote = (Note) noteQueue.dequeue();
					System.out.println("1st note dequeued= " + tempNote);
					getNote(i).setDuration(tempNote.getDuration());
					getNote(i).setDeltaTime(tempNote.getDeltaTime());
					int tempDT = trackDT + tempDt1 + getNote(i).getDeltaTime();
					while (!noteQueue.isEmpty()) {
						Note tempNote1 = (Note) noteQueue.dequeue();
						System.out.println("next note dequeued = " + tempNote1);
						insertNote(tempNote1, tempDT);
						tempDT += tempNote1.getDuration();
					}

				}
			} else {
				tempDt1 += getNote(i).getDeltaTime();
			}
			i++;
		}
		System.out.println("end of removeRests during note...");
	}

	public void addTiedNote(TiedNote tn) {
		tiedNotes.addElement(tn);
	}

	public TiedNote getTiedNote(int tn) {
		return (TiedNote) tiedNotes.elementAt(tn);
	}

	public int getSize() {
		return notes.size();
	}

	public int getTiedNotesSize() {
		return tiedNotes.size();
	}

	/**
	 * Only the first tied note with that pitch is returned. It is removed from the list, so it
	 * cannot be matched twice. When none matches, a new TiedNote(0, 0, 0) is returned rather than
	 * null.
	 */
	public TiedNote findTiedNote(int tp) {				//tp is 'tiedPitch'

		//searches through the vector of tied notes to try to find the Note object which 
		//was played with tiedPitch, and returns the note object if it is found, or returns
		//a dummy note if not

		TiedNote tn;
		for (int i = 0; i < tiedNotes.size(); i++) {
			tn = getTiedNote(i);
			if (tn.getPitch() == tp) {			//then we've found the correct tied note
				tiedNotes.removeElementAt(i);	//remove the found tied note from the list
				return tn;
			}
		}
		//the note was not found
		tn = new TiedNote(0, 0, 0);
		return tn;
	}

	public void clearTiedNotes() {
		tiedNotes.removeAllElements();
	}

	/**
	 * currentBarTicks is how far note index starts after the start of its bar.
	 */
	public void deleteNote(int index, int currentBarTicks) {
		//need to check all cases:
		//
		//	does note stretch into bar following selected note?
		//	is selected note tied?
		//		was previous note tied over into selected note?
		//		will previous note be tied over into next after prev
		//	was previous note preceded by rest?
		//		will note be preceded by rest? 

		//current version assumes that we are deleting a note, not a rest.
		int maxDuration;
		int currentNote;
		int remainingDuration;
		int originalDuration = getNote(index).getDuration();
		int originalDeltaTime = getNote(index).getDeltaTime();

		System.out.println("in remove note...");
		int searchdt = currentBarTicks;
		int startOfBarIndex = index;
		// Steps back while the skipped deltaTimes fit inside currentBarTicks, then undoes the step
		// that overshoots. With three earlier notes of deltaTime 48 and currentBarTicks 96, it
		// stops at the note 96 ticks before index, so a note exactly on the bar line is counted.
		while (startOfBarIndex > 0 && searchdt >= 0) {
			startOfBarIndex--;
			searchdt -= getNote(startOfBarIndex).getDeltaTime();
		}
		if (searchdt < 0) {
			startOfBarIndex++;
		}
		currentNote = startOfBarIndex;
		System.out.println("startofBarindex = " + currentNote);

		maxDuration = 0;					//will record maximum duration, to see if note needs to be joined to next bar or not
		// Leaves maxDuration as the number of ticks by which earlier notes in the bar still sound
		// past the start of note index; zero or below means silence there. Durations 192 then 48,
		// each with deltaTime 48, give 192 - 48 = 144, then 144 - 48 = 96.
		while (currentNote < index) {
			if (getNote(currentNote).getDuration() > maxDuration) {
				maxDuration = getNote(currentNote).getDuration();
			}
			maxDuration -= getNote(currentNote).getDeltaTime();
			currentNote++;
		}
		System.out.println("maxDuration = " + maxDuration);
		//now we go on to currentNote = index+1, we calculate the remaining duration (up to the next note)
		if ((maxDuration - originalDeltaTime) < 0) {
			//a rest is needed to fill the gap left by the deleted note
			notes.insertElementAt(new Note((byte) 0, (byte) 112, originalDeltaTime - maxDuration, originalDeltaTime - maxDuration), index + 1);
			notes.removeElementAt(index);
			index++;
		} else {
			//no other rests need to be added so we just delete the note, and the previous element takes its deltaTime
			if (originalDeltaTime > 0) getNote(index - 1).setDeltaTime(getNote(index - 1).getDeltaTime() + originalDeltaTime);
			notes.removeElementAt(index);
		}

		//so index points to next note after that we've just deleted

		//now we work out whether the next note needs to be tied (or not). This is based on it's duration (and current bar position?).
		//if the next note is short enough to fit into this or the next bar if necessary, then it is ok to remove this note.
		//if not, then we delete this note up to the moment when the next bar duration (plus dur) is less than the original note's length.
		//the next note must then be shortened (deltaTime reduced), and a new note of the correct duration inserted.
		//we must also do this if for example the next note is 1 bar exactly - since this wouldn't fit in this bar as it is one tick
		//too long (eg. because note who's dur matches dt is playing at end of bar). In order to keep things consistent, this applies
		//for a note exactly 1 bar long also.
		//we must go through all following notes to check that they fit, and shorten if necessary - in general we will have to check right
		//to the end of the track. One optimisation is to only delete through the vector until dtmax reaches the value of the original note's
		//length. This can reduce processing from end of song to (potentially just) end of following bar.

		maxDuration -= originalDeltaTime;
		// remainingDuration is how far the deleted note sounded past the start of the note after
		// it. The loop walks the following notes until that span is used up.
		remainingDuration = originalDuration - originalDeltaTime;
		System.out.println("remainingDuration = " + remainingDuration);
		while (remainingDuration > 0) {
			//i.e. the next note may be longer than the previous note played, or after that, or after that...

			int diff = getNote(index).getDeltaTime() - getNote(index).getDuration();
			if (diff > 0) {										//if we need to insert a new rest
				int deltaTimeDifference = maxDuration - getNote(index).getDeltaTime(); //how much they are out by
				if (deltaTimeDifference < 0)					//the rest will be allowed to play past the end of the bar
				{
					System.out.println("inserting another rest part way through");
					notes.insertElementAt(new Note((byte) 0, (byte) 112, getNote(index).getDeltaTime() - maxDuration, getNote(index).getDeltaTime() - maxDuration), index + 1);
					getNote(index).setDeltaTime(getNote(index).getDuration());
				}
			}
			if (getNote(index).getDuration() > maxDuration) //if this note is stretching into the next bar
			{
				maxDuration = getNote(index).getDuration();
			}
			remainingDuration -= getNote(index).getDeltaTime();
			maxDuration -= getNote(index).getDeltaTime();
			index++;
		}
	}

	/**
	 * When note index has a gap after it (deltaTime longer than duration) and no earlier note in
	 * the bar sounds across that gap, the gap is turned into rests.
	 */
	public void addRests(int index, int currentBarTicks, int trackDT) {
		//to add rests or join notes back together
		//actually, as well as that, we could split the new long note into preferred rhythmic values automatically
		//so for example, 2 bars of e with no tied notes could be joined automatically into 1 long note
		System.out.println("adding rests!!!");

		if (getNote(index).getDeltaTime() > getNote(index).getDuration()) {
			//then we need to add another 'note',  i.e. a rest!

			System.out.println("going to insert a rest...");
			int originalDuration = getNote(index).getDuration();
			int originalDeltaTime = getNote(index).getDeltaTime();

			//then check that it doesn't stretch into the following bar - if so, nothing happens
			int searchdt = currentBarTicks;
			int startOfBarIndex = index;
			while (startOfBarIndex > 0 && searchdt >= 0) {
				startOfBarIndex--;
				searchdt -= getNote(startOfBarIndex).getDeltaTime();
			}
			if (searchdt < 0) {
				startOfBarIndex++;
			}

			System.out.println("startofBarindex = " + startOfBarIndex);
			int maxDuration = 0;
			while (startOfBarIndex < index) {
				if (getNote(startOfBarIndex).getDuration() > maxDuration) {
					maxDuration = getNote(startOfBarIndex).getDuration();
				}
				maxDuration -= getNote(startOfBarIndex).getDeltaTime();
				startOfBarIndex++;
			}
			if (maxDuration < originalDeltaTime) {
				System.out.println("remainding duration =" + maxDuration);

				// Cuts the note's deltaTime to its duration. restSize is exactly the ticks
				// removed, so deltaTime 96 with duration 48 gives a 48-tick rest.
				getNote(index).setDeltaTime(originalDuration);

				//create a new rest
				int restSize = originalDeltaTime - originalDuration;
				Note rest = new Note((byte) 0, (byte) 112, restSize, restSize);
				System.out.println("made a rest " + restSize);
				// Each displayable piece goes directly after the one before it, keeping the
				// queue's order.
				Queue noteQueue = useful.theScore.makeNoteDisplayable(rest);
				int i = trackDT + getNote(index).getDeltaTime();
				while (!noteQueue.isEmpty()) {
					Note tempNote = (Note) noteQueue.dequeue();
					System.out.println("next note off stack, duration = " + tempNote.getDuration() + " and delta time = " + tempNote.getDeltaTime() + " and tieBackwards = " + tempNote.getTieBackwards() + " and tie forwards = " + tempNote.getTieForwards());
					index++;
					notes.insertElementAt(tempNote, index);
				}
			}
		}
	}

	/**
	 * The return value is nonzero only when this note is merged into the previous element.
	 */
	public int removeNote(int index, int currentBarTicks) {			//deletes notes - does not involve addRests
		//returns an offset of dt to add to the new highlighted note

		int originalDuration = getNote(index).getDuration();
		int originalDeltaTime = getNote(index).getDeltaTime();
		int toReturn = 0; //how much dt to add to the following note
		int barStartDT = -currentBarTicks; //the track tick at which the bar starts, for insertNote
		for (int n = 0; n < index; n++) barStartDT += getNote(n).getDeltaTime();

		//find the start of the bar and how far earlier notes in the bar still sound
		int searchdt = currentBarTicks;
		int startOfBarIndex = index;
		while (startOfBarIndex > 0 && searchdt >= 0) {
			startOfBarIndex--;
			searchdt -= getNote(startOfBarIndex).getDeltaTime();
		}
		if (searchdt < 0) {
			startOfBarIndex++;
		}

		int maxDuration = 0;
		while (startOfBarIndex < index) {
			if (getNote(startOfBarIndex).getDuration() > maxDuration) {
				maxDuration = getNote(startOfBarIndex).getDuration();
			}
			maxDuration -= getNote(startOfBarIndex).getDeltaTime();
			startOfBarIndex++;
		}

		if (maxDuration == 0) { 	//no earlier note in the bar is still sounding
			if (getNote(index).getDuration() == getNote(index).getDeltaTime()) {
				//then just turn it into a rest
				getNote(index).setPitch((byte) 0);
				getNote(index).setTieBackwards(false);
				getNote(index).setTieForwards(false);
			} else if (getNote(index).getDeltaTime() == 0) {
				//then just remove it - this won't cause it to merge with surrounding rests, since the deltaTime stays exactly the same
				notes.removeElementAt(index);
			} else //the note length differs from it's deltaTime
			{
				// The note becomes a rest lasting its deltaTime. Later notes up to the note's old
				// end are then scanned, and rests are added wherever no earlier note still sounds.
				getNote(index).setPitch((byte) 0);
				getNote(index).setDuration(originalDeltaTime);
				getNote(index).setTieBackwards(false);
				getNote(index).setTieForwards(false);

				//now add rests/short notes so that the entire note duration is still filled

				int endOfNote = currentBarTicks + originalDuration;
				searchdt = currentBarTicks + getNote(index).getDeltaTime();
				int searchIndex = index + 1;
				maxDuration = 0;
				// Tracks how long notes still sound as the scan moves on. Whenever that goes
				// negative, a rest of the shortfall is inserted at that point.
				while (searchdt < endOfNote) {
					if (maxDuration < getNote(searchIndex).getDuration()) {
						maxDuration = getNote(searchIndex).getDuration();
					}
					maxDuration -= getNote(searchIndex).getDeltaTime();
					if (maxDuration < 0) {
						int positiveDur = 0 - maxDuration;
						Note toInsert = new Note((byte) 0, (byte) 70, positiveDur, positiveDur);
						getNote(searchIndex).setDeltaTime(getNote(searchIndex).getDeltaTime() - positiveDur); //the rest takes the silent end of this span
						insertNote(toInsert, barStartDT + getNote(searchIndex).getDeltaTime() + searchdt);
					}
					searchdt += getNote(searchIndex).getDeltaTime();
					searchIndex++;
				}
			}
		} else //maxDuration !=0
		//		 now check whether we can just delete this note
		if (maxDuration >= originalDeltaTime) {
			//so the previous note can be extended and the whole duration of the current note can become rest. 
			int prevDeltaTime = getNote(index - 1).getDeltaTime();
			// The previous element already sounds across this whole deltaTime, so it takes it
			// over. With 48 and 96 it becomes 144, and 48 is returned.
			getNote(index - 1).setDeltaTime(prevDeltaTime + originalDeltaTime);
			notes.removeElementAt(index);
			toReturn = prevDeltaTime;
		} //else ,here we delete up to the end of the bar
		else 		//maxDuration <originalDeltaTime
		{
			//first check if we would be left with a 0 duration rest, then just remove that note altogether 
			if (getNote(index).getDeltaTime() == 0) //no point leaving a rest with no time - it could affect previous rests bad
			{
				notes.removeElementAt(index);
			} else {
				//firstly stopping the note
				getNote(index).setPitch((byte) 0);
				getNote(index).setTieBackwards(false);
				getNote(index).setTieForwards(false);

				//and truncating it
				getNote(index).setDuration(originalDeltaTime - maxDuration);
				// The rest keeps originalDeltaTime - maxDuration ticks and the previous element
				// gains maxDuration, so they still add to originalDeltaTime. With 96 and an
				// overhang of 32, that is 64 and 32.
				getNote(index).setDeltaTime(originalDeltaTime - maxDuration);
				getNote(index - 1).setDeltaTime(getNote(index - 1).getDeltaTime() + maxDuration);
				//now add rests/short notes so that the entire note duration is still filled

				int endOfNote = currentBarTicks + originalDuration;
				searchdt = currentBarTicks + maxDuration;
				int searchIndex = index + 1;
				maxDuration = 0;
				while (searchdt < endOfNote) {
					if (maxDuration < getNote(searchIndex).getDuration()) {
						maxDuration = getNote(searchIndex).getDuration();
					}
					maxDuration -= getNote(searchIndex).getDeltaTime();
					if (maxDuration < 0) {
						int positiveDur = 0 - maxDuration;
						Note toInsert = new Note((byte) 0, (byte) 70, positiveDur, positiveDur);
						getNote(searchIndex).setDeltaTime(getNote(searchIndex).getDeltaTime() - positiveDur); //the rest takes the silent end of this span
						insertNote(toInsert, barStartDT + getNote(searchIndex).getDeltaTime() + searchdt);
					}
					searchdt += getNote(searchIndex).getDeltaTime();
					searchIndex++;
				}
			}
		}
		return toReturn;
	}

	/**
	 * Finds the note playing a given time after the track start, following tempo changes in the
	 * score's tempo track. Needs at least one note.
	 */
	public int getNoteFromMs(long ms) {
		// Scaled by 1000 before it is compared with dt * msInTick.
		ms *= 1000;
		System.out.println("Just started getNoteFromMs, ms=" + ms);
		highlightedNoteDt = 0;
		int noteIndex = 0;
		int ticksPerCrotchet = useful.theScore.getTicksPerCrotchet();
		// Rewinds the tempo track, so tempo changes are followed from the track start.
		useful.theScore.tempoTrack.setDeltaTime(0);
		int tempo = useful.theScore.tempoTrack.getCurrentTempo().getTempo();
		int dt = getNote(noteIndex).getDeltaTime();
		// Integer division drops the remainder: tempo 500000 at 96 ticks per crotchet gives 5208.
		int msInTick = tempo / ticksPerCrotchet;
		System.out.println("msintick = " + msInTick + ",dt = " + dt + ", ms = " + ms + "tpc = " + ticksPerCrotchet + "tempo = " + tempo);

		while (ms > (dt * msInTick)) {
			// Before the search steps past the last note, fifty half-crotchet rests are appended
			// so it never runs off the end. This changes the track itself.
			if (noteIndex == notes.size() - 1) {
				System.out.println("in Track.getNoteFromMs, noteIndex==notes.size()-1...");
				for (int i = 0; i < 50; i++) {
					addNote(new Note((byte) 0, (byte) 70, useful.theScore.getTicksPerCrotchet() / 2, useful.theScore.getTicksPerCrotchet() / 2));
				}
			}
			highlightedNoteDt += dt;
			ms -= dt * msInTick;
			useful.theScore.tempoTrack.incrementDeltaTime(dt);
			if (useful.theScore.tempoTrack.hasTempoChanged()) {
				msInTick = useful.theScore.tempoTrack.getCurrentTempo().getTempo() / ticksPerCrotchet;
			}
			dt = getNote(++noteIndex).getDeltaTime();
		}
		System.out.println("getnotefromms returning " + noteIndex);
		return noteIndex;

	}

	public void deselectAllNotes(int numSelectedNotes) {
		int noteIndex = 0;
		while (numSelectedNotes > 0 && noteIndex < notes.size()) {

			// setDeselected returns the updated count. The walk stops once the count reaches zero,
			// so notes after the last selected one are not visited.
			numSelectedNotes = getNote(noteIndex).setDeselected(numSelectedNotes);

			noteIndex++;
		}
	}

	public int getNumSelectedNotes() {
		int numSelectedNotes = 0;
		for (int i = 0; i < notes.size(); i++) {
			if (getNote(i).selected) {
				numSelectedNotes++;
			}

		}
		return numSelectedNotes;
	}

	/**
	 * A note with deltaTime 0 is always stepped over, because dt >= 0 holds. A dt below 0 returns
	 * index 0. Padding, as in getNoteFromMs, keeps the walk inside the vector.
	 */
	public int getHighlightedNoteFromDt(int dt) {		//returns highlightedNote (note index) given the ticks into the track.
		int highlightedNote = 0;
		while (dt >= getNote(highlightedNote).getDeltaTime()) { 	//ie dt is in the next note
			dt -= getNote(highlightedNote).getDeltaTime();
			highlightedNote++;
			if (highlightedNote == notes.size()) {
				for (int j = 0; j < 50; j++) {
					addNote(new Note((byte) 0, (byte) 70, useful.theScore.getTicksPerCrotchet() / 2, useful.theScore.getTicksPerCrotchet() / 2));
				}
			}
		}
		return highlightedNote;
	}

}
