/*
 * Reads a format-1 MIDI file into a Score, reshapes every track so no note or rest crosses a beat,
 * and writes the Score back out as MIDI bytes for saving or for playback through MediaPlayer.
 * Parsing and writing share the midiData byte array and the pointer cursor, which every read and
 * insert helper advances. They also share playingNotes: while parsing it holds notes still waiting
 * for a note-off, and while writing it holds copies of sounding notes whose durations count down.
 * A load method must fill midiData before parseMidiData runs. parseMidiData ends by replacing
 * midiData with a one-byte array, and createMidiData later rebuilds it for play or
 * writeMidiToFile.
 */
package uk.co.norritec.midinotation;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

/**
 * The Score given to the constructor receives everything that is parsed. The assets field is read
 * only by loadMidiFromAsset, so it must be set before that call.
 */
public class MidiHandler extends Activity {

    /**
     * Holds the loaded file while parsing and the generated file after createMidiData; the array
     * is sized by an estimate, and play and writeMidiToFile write all of it.
     */
    public byte[] midiData;
    /**
     * Index of the next byte to read or write; every read and insert helper moves it forward by
     * the bytes it handles.
     */
    public int pointer;
    /**
     * play clears this first; play and writeMidiToFile store e.toString() here when they fail.
     */
    public String exceptionMessage = "";
    public AssetManager assets;
    /**
     * Milliseconds spent in the last parseMidiData call.
     */
    public long totalTime;
	/**
	 * While parsing, each entry's pitch identifies an open note and its duration field holds that
	 * note's index in the track; while writing, entries are copies whose duration is the ticks
	 * left to sound.
	 */
	public Vector<Note> playingNotes;
    /**
     * Null whenever no player exists; stop releases the player and sets this back to null.
     */
    public MediaPlayer mp;
    private Score theScore;
    private InputStream is;
    private int ignoredDt = 0;
    /**
     * Running sums of raw and rounded delta times; quantise uses their difference to keep rounding
     * drift under one demisemiquaver, and they are reset per track.
     */
    private int quantisedDtTotal, unquantisedDtTotal;
    public int rsIDPlayed;
    /**
     * Applied to both the left and right channels when play starts the player.
     */
    public float volumeLevel = 1;
    /**
     * File name used for the playback copy inside the directory that play creates.
     */
    public String playFileName = "play.mid";

	public MidiHandler(Score sc) {
        theScore = sc;
        rsIDPlayed = -1;
        playingNotes = new Vector<Note>();

	}
    
    /**
     * Returns false both when no player exists and when the state query throws, so callers need no
     * exception handling.
     */
    public boolean isMediaPlaying() {
    	boolean toReturn = false;
    	try {
	    	if (mp != null && mp.isPlaying()) {
	    		toReturn = true;
	    	}
    	}
    	catch (IllegalStateException ye) {
    		// isPlaying() throws when the player is not in a valid state
    		System.out.println("Illegal state exception in isMediaPlaying()...");
    	}
    	return toReturn;
    }
    
    /**
     * Builds the string one byte per char with no charset decoding and advances pointer by length.
     */
    private String readString(int length) {
    	String toReturn = "";
    	for (int i=0; i<length; i++) {
    		toReturn += (char) midiData[pointer];
    		pointer++;
    	}
    	return toReturn;
    }
    
    private void fixLongNotes() {
    	// look throught the entire score and make sure no note lasts for longer than a beat. If it does
    	// move this note to the tie stack, then continue outputting the note in the next bar
    	try {
    		// Holds the parts of notes cut off at the end of a beat; each part carries its
    		// remaining duration and deltaTime until it is put back into the track, and the vector
    		// is cleared for each track.
    		Vector<Note> tiedNotes = new Vector<Note>();
    		// Counts notes at or above middle C (pitch 60) against pitched notes below it, with
    		// rests excluded; a negative total selects the bass clef at the end of the track.
    		int clef = 0; 
	    	for (int trackNum = 0; trackNum < theScore.tracks.size(); trackNum++) {
	    		Track theTrack = theScore.getTrack(trackNum);
	    		// The tempo track's position is rewound per track and moved forward one bar at a
	    		// time below, so the time signature looked up here follows bar changes.
	    		theScore.tempoTrack.setDeltaTime(0);
	    		int ticksPerBar = theScore.tempoTrack.getCurrentTimeSig().getTicksPerBar(theScore.getTicksPerCrotchet());
	    		int ticksPerBeat = theScore.tempoTrack.getCurrentTimeSig().getTicksPerBeat(theScore.getTicksPerCrotchet());
	    		int currentBarTicks = 0;
	    		int currentBeatTicks = 0;
	    		tiedNotes.removeAllElements();
	    		int checkDT;
	    		// Sum of the deltaTimes already processed, which is the absolute start tick of the
	    		// current note when split parts are placed.
	    		int trackDT = 0;
	    		Note currentNote, tempNote1;
	    		int oldDT;
	    		for (int i=0; i<theTrack.getSize(); i++) {
	    			currentNote = theTrack.getNote(i);
	    			if (currentNote.getPitch() >= 60) clef++;
	    			else if (currentNote.getPitch() > 0) clef--;
	    			// The note overruns the current beat. Example: beat 480, 240 ticks already
	    			// used, duration 720; the note keeps 240 and a tied copy keeps 480. If its
	    			// deltaTime of 720 is larger than 240, it drops to 240 and the copy starts 480
	    			// later; otherwise the copy's deltaTime is 0.
	    			if (currentNote.getDuration() + currentBeatTicks > ticksPerBeat) { 
	    				// tie it over to next bar
	    				Note newNote = new Note(currentNote.getPitch(), currentNote.getVelocity(), currentNote.getDeltaTime(), currentNote.getDuration());
	    				// Rests are split the same way but are never marked as tied.
	    				if (currentNote.getPitch() > 0) {
		    				currentNote.setTieForwards(true);
		    				newNote.setTieBackwards(true);
	    				}
	    				tiedNotes.addElement(newNote);
	    				tiedNotes.elementAt(tiedNotes.size()-1).setDuration(currentNote.getDuration() - (ticksPerBeat - currentBeatTicks));
	    				currentNote.setDuration(ticksPerBeat-currentBeatTicks);
	    				oldDT = currentNote.getDeltaTime();
	    				if (currentNote.getDeltaTime() > currentNote.getDuration()) {
	    				    currentNote.setDeltaTime(currentNote.getDuration());
	    				    tiedNotes.elementAt(tiedNotes.size()-1).setDeltaTime(oldDT - currentNote.getDeltaTime());
	    			    }
	    				else tiedNotes.elementAt(tiedNotes.size()-1).setDeltaTime(0);
	    			}
	    			if (currentNote.getPitch() > 0) {
	    				// The first queued note replaces the current note's duration, deltaTime
	    				// and forward tie. The others are placed after it: pitched ones at their
	    				// absolute tick through insertNote, rests straight after index i. If
	    				// dequeuing fails, the note is left unchanged.
	    				Queue noteQueue = theScore.makeNoteDisplayable(currentNote);
	    				try {
	    					Note tempNote = (Note) noteQueue.dequeue();
		    				currentNote.setDuration(tempNote.getDuration());
		    				currentNote.setDeltaTime(tempNote.getDeltaTime());
		    				currentNote.setTieForwards(tempNote.getTieForwards());
		    				int tempDT = trackDT + currentNote.getDuration();
		    				while (!noteQueue.isEmpty()) {
		    					tempNote1 = (Note) noteQueue.dequeue();
		    					if (tempNote1.getPitch() > 0) theTrack.insertNote(tempNote1, tempDT); 
		    					else theTrack.getNotes().insertElementAt(new Note(tempNote1), i+1);
		    					tempDT+=tempNote1.getDuration();
		    				}
	    				}
	    				catch (Exception ex) {
	    					System.out.println("doh... can't pop off stack...");
	    				}
	    			}
	    			else {
	    				// Rests are reshaped in the same way, but their parts come from a stack,
	    				// so they are taken in pop order.
	    				Stack noteStack = theScore.makeRestDisplayable(currentNote);
	    				try {
	    					Note tempNote = (Note) noteStack.pop();
		    				currentNote.setDuration(tempNote.getDuration());
		    				currentNote.setDeltaTime(tempNote.getDeltaTime());
		    				currentNote.setTieForwards(tempNote.getTieForwards());
		    				int tempDT = trackDT + currentNote.getDuration();
		    				while (noteStack.size() > 0) {
		    					tempNote1 = (Note) noteStack.pop();
		    					if (tempNote1.getPitch() > 0) theTrack.insertNote(tempNote1, tempDT); 
		    					else theTrack.getNotes().insertElementAt(new Note(tempNote1), i+1);
		    					tempDT+=tempNote1.getDuration();
		    				}
	    				}
	    				catch (Exception ex) {
	    					System.out.println("doh... can't pop off stack...");
	    				}	    				
	    			}
	    			
	    			// increment current beat ticks
	    			checkDT = currentNote.getDeltaTime();
	    			// The deltaTime is clamped to the end of the beat. Example: beat 480, 360
	    			// used, deltaTime 240; the deltaTime becomes 120, trackDT grows by 120 and the
	    			// beat is full. The excess 120 is cut from this note.
	    			if (currentBeatTicks + checkDT > ticksPerBeat) {
	    				trackDT += (ticksPerBeat - currentBeatTicks);
	    				int dtExcess = checkDT - (ticksPerBeat - currentBeatTicks);
	    				currentNote.setDeltaTime(checkDT - dtExcess);
	    				currentBeatTicks = ticksPerBeat;
	    			}
	    			else {
	    				currentBeatTicks += currentNote.getDeltaTime();
	    				trackDT += currentNote.getDeltaTime();
	    			}
	    			// At a full beat, the bar count moves on. At a full bar, the tempo track moves
	    			// forward a bar and the bar and beat sizes are read again, so a new time
	    			// signature takes effect.
	    			if (currentBeatTicks == ticksPerBeat) {
	    				currentBarTicks += ticksPerBeat;
	    				if (currentBarTicks == ticksPerBar) {
	    					currentBarTicks = 0;
	    					theScore.tempoTrack.incrementDeltaTime(ticksPerBar);
	    					ticksPerBar = theScore.tempoTrack.getCurrentTimeSig().getTicksPerBar(theScore.getTicksPerCrotchet());
	    					ticksPerBeat = theScore.tempoTrack.getCurrentTimeSig().getTicksPerBeat(theScore.getTicksPerCrotchet());
	    				}
	    				currentBeatTicks = 0;
	    				// check the tie stack for any notes that are still to be started
	    				int tt=1;
	    				if (tiedNotes.size() > 1) {
	    				}
	    				for (int tiedNoteNum=0; tiedNoteNum<tiedNotes.size(); tiedNoteNum++) {
	    					// Each part is inserted straight after the current note, so the outer
	    					// loop visits it next and it goes through the same beat checks.
	    					// Example: remaining 1000 with beat 480; a 480 part tied forwards is
	    					// inserted and 520 stays in tiedNotes, its deltaTime also reduced by
	    					// 480 but not below 0. A part that fits in the beat is removed from
	    					// the vector.
	    					Note currentTiedNote = tiedNotes.elementAt(tiedNoteNum);
	    					Note toInsert = new Note(currentTiedNote.getPitch(), currentTiedNote.getVelocity(), currentTiedNote.getDeltaTime(), currentTiedNote.getDuration());
	    					if (toInsert.getPitch() != 0) toInsert.setTieBackwards(true);
	    					if (toInsert.getDuration() > ticksPerBeat) {
	    						currentTiedNote.setDuration(toInsert.getDuration() - ticksPerBeat);
	    						currentTiedNote.setDeltaTime(currentTiedNote.getDeltaTime() - ticksPerBeat);
	    						if (currentTiedNote.getDeltaTime() < 0) currentTiedNote.setDeltaTime(0);
	    						toInsert.setDuration(ticksPerBeat);
	    						if (toInsert.getPitch() != 0) toInsert.setTieForwards(true);
	    					}
	    					else {
	    						tiedNotes.removeElementAt(tiedNoteNum);
	    						tiedNoteNum--;
	    					}
	    					if (tiedNoteNum == tiedNotes.size()-1) {
	    					}
    						theTrack.getNotes().insertElementAt(toInsert, i+tt);
    						tt++;
	    				}
	    			}
	    		}
	    		// parts still tied over at the end of the track start after the last element, so it
	    		// is stretched to the end of its beat first
	    		if (tiedNotes.size() > 0 && currentBeatTicks > 0) theTrack.getNote(theTrack.getSize()-1).incrementDeltaTime(ticksPerBeat - currentBeatTicks);
	    		// Parts still left after the last note are appended one bar at a time, and the
	    		// tempo track moves forward a bar on each pass; the loop ends once every part fits
	    		// within a bar.
	    		while (tiedNotes.size() > 0) {
	    			int tt=1;
    				for (int tiedNoteNum=0; tiedNoteNum<tiedNotes.size(); tiedNoteNum++) {
    					Note currentTiedNote = tiedNotes.elementAt(tiedNoteNum);
    					Note toInsert = new Note(currentTiedNote.getPitch(), currentTiedNote.getVelocity(), currentTiedNote.getDeltaTime(), currentTiedNote.getDuration());
    					if (toInsert.getPitch() != 0) toInsert.setTieBackwards(true);
    					if (toInsert.getDuration() > ticksPerBar) {
    						currentTiedNote.setDuration(toInsert.getDuration() - ticksPerBar);
    						currentTiedNote.setDeltaTime(currentTiedNote.getDeltaTime() - ticksPerBar);
    						if (currentTiedNote.getDeltaTime() < 0) currentTiedNote.setDeltaTime(0);
    						toInsert.setDuration(ticksPerBar);
    						if (toInsert.getPitch() != 0) toInsert.setTieForwards(true);
    					}
    					else {
    						tiedNotes.removeElementAt(tiedNoteNum);
    						tiedNoteNum--;
    					}
						theTrack.addNote(toInsert);
						tt++;
    				}
					theScore.tempoTrack.incrementDeltaTime(ticksPerBar);
					ticksPerBar = theScore.tempoTrack.getCurrentTimeSig().getTicksPerBar(theScore.getTicksPerCrotchet());
					ticksPerBeat = theScore.tempoTrack.getCurrentTimeSig().getTicksPerBeat(theScore.getTicksPerCrotchet());
    			}
	    		// mostly low notes: use the bass clef
	    		if (clef < 0) theTrack.setClef((byte) 1); 
	    		clef = 0;
	    	}
    	}
    	catch (Exception e) {
    		System.out.println("doh an exception has happened in fixLongNotes()...");
    		System.out.println(e.getMessage());
    		e.printStackTrace();
    	}
    }
    
    private int quantise(int dt) {
    	// round to the nearest demisemiquaver, keeping the running total close to the unquantised one
    	int dsq = theScore.getTicksPerCrotchet()/8;
    	int hdsq = dsq/2;
    	int toReturn;
    	if (dt == 0) toReturn = 0;
    	else if (dt < dsq) {
    		if (playingNotes.size() > 0) toReturn = dsq; 
    		else toReturn = 0;
    	}
    	else if (dt%dsq == 0) toReturn = dt;
    	else if (dt%dsq >= hdsq) toReturn = dt + (dsq - (dt%dsq));
    	else toReturn = dt - (dt%dsq);
    	// Totals carry across calls. Example: two gaps of 40 with nothing sounding both round to
    	// 0, leaving the rounded total 80 behind the raw total; the second loop below then returns
    	// 60.
    	unquantisedDtTotal += dt;
    	quantisedDtTotal += toReturn;
    	// The returned value is reduced only while it stays above dsq, so a short event is never
    	// pushed to zero.
    	while ((quantisedDtTotal - unquantisedDtTotal >= dsq) && toReturn > dsq) {
    		toReturn-=dsq;
    		quantisedDtTotal-=dsq;
    	}
    	while (quantisedDtTotal - unquantisedDtTotal <= 0-dsq) {
    		toReturn+=dsq;
    		quantisedDtTotal+=dsq;
    	}
    	return toReturn;
    }
    
    /**
     * Returns 0 on success, 2 without an MThd header, 3 when the format is not 1, and 4 when the
     * first chunk is not MTrk. The tempo track and the track list are emptied first, so a failed
     * parse leaves the score cleared.
     */
    public int parseMidiData() {
    	// convert our input data file into the tracks and metaEvents that can be manipulated and then played/saved
    	System.out.println("in parseMidiData");
        Date startTime = new Date();
    	theScore.tempoTrack.clearMetaEvents();
    	theScore.tracks.removeAllElements();
    	theScore.setScoreName("untitled");
    	
    	// Header layout: "MThd", a 4-byte length that is skipped, then 2-byte format, track count
    	// and ticks per crotchet.
    	pointer = 0;
    	if (!readString(4).equals("MThd")) return 2;
	    	readInt(4);
    		if (readInt(2) != 1) return 3; // we only support type 1
	    	int numTracks = readInt(2);
	    	theScore.setTicksPerCrotchet(readInt(2));
            System.out.println("###read ticksperCrotchet = " + theScore.getTicksPerCrotchet());
    	    	// The first chunk is read as the tempo/meta track. Each event is a delta, a 0xFF
    	    	// byte that is not checked, a type, a length and data, and the loop stops at
    	    	// end-of-track type 0x2F.
    	    	if (!readString(4).equals("MTrk")) return 4;
    	    	readInt(4); // skip the track length
    	    	byte checkMeta;
    	    	ignoredDt = 0;
    	    	int deltaTime = quantise(readVarLen());
    	    	checkMeta = midiData[pointer++];
    			// -16 is 0xF0 as a signed byte, a system exclusive message. Its data is skipped
    			// and the delta read before it is replaced by the one after it.
    			while (checkMeta == -16) { // sys ex messages
    				int sysExLength = readVarLen();
    				pointer+=sysExLength;
    		    	deltaTime = quantise(readVarLen());
    				checkMeta = midiData[pointer++];
    			}
    	    	byte eventType = midiData[pointer++];
    	    	// The raw length bytes are copied before readVarLen consumes them, so the event
    	    	// can later be written back byte for byte.
    	    	byte vlbytes[] = getVariableLengthAsBytes();
    	    	int eventLength = readVarLen();
    	    	byte[] eventData = readBytes(eventLength);
    	    	while (eventType != 0x2F) {
    	    		// A track-name meta event (type 3) becomes the score name instead of a stored
    	    		// meta event.
    	    		if (eventType==3) {
                        theScore.setScoreName(eventData);
    	    		}
    	    		else {
    	    			theScore.tempoTrack.addMetaEventFromBytes(deltaTime, eventType, eventLength, eventData, vlbytes);
    	    		}
    		    	deltaTime = quantise(readVarLen());
        	    	checkMeta = midiData[pointer++];
        			while (checkMeta == -16) { // sys ex messages
        				int sysExLength = readVarLen();
        				pointer+=sysExLength;
        		    	deltaTime = quantise(readVarLen());
        				checkMeta = midiData[pointer++];
        			}
            	    eventType = midiData[pointer++];
            	    vlbytes = getVariableLengthAsBytes();
    		    	eventLength = readVarLen();
    	    		eventData = readBytes(eventLength);
    	    	}
    	    	theScore.tempoTrack.checkMetaEventsLoaded();
    	    	playingNotes.removeAllElements();
    	    	byte pitch = 0;
    	    	int trackDeltaTime=0;
    	    	// The header count includes the tempo track, which has already been read, so one
    	    	// fewer note track follows.
    	    	for (int trackCount = 0; trackCount < numTracks-1; trackCount++) { 
    	    		trackDeltaTime = 0;
		    		ignoredDt = 0;
		    		quantisedDtTotal = 0;
				    unquantisedDtTotal = 0;
    	    		int currentDeltaTime = 0, deltaTimeSinceLastNoteOn = 0;
    	    		Track track = new Track();
    	    		track.setChannel((byte) 0);
    	    		track.setInstrument((byte) 0);
	    	    	// The chunk id is skipped without a check; the chunk length sets the end of
	    	    	// the event loop.
	    	    	readString(4);
	    	    	int trackLength = readInt(4);
	    	    	int endOfTrack = pointer + trackLength;

		    	    while(pointer < endOfTrack) {
		    	    	deltaTime = quantise(readVarLen());
		    	    	currentDeltaTime += deltaTime;
		    	    	deltaTimeSinceLastNoteOn+=deltaTime;
		    	    	// Time passing with no note open is a rest. The previous note's deltaTime
		    	    	// is set to its duration. If the rest starts later than the deltaTimes
		    	    	// summed so far, the previous note is stretched to close the gap. Example:
		    	    	// the note ends at 480 with duration 480 and the next event comes 240
		    	    	// later; the sums meet at 480, so only a 240-tick rest is added.
		    	    	if ((playingNotes.size() == 0) && (deltaTime != 0)) {
		    	    		// there is a rest!!!
		    	    		int tempDuration;
		    	    		if (track.getSize() != 0) {
		    	    			tempDuration = ((Note) track.getNotes().elementAt(track.getSize()-1)).getDuration();
		    	    			((Note) track.getNotes().elementAt(track.getSize()-1)).setDeltaTime(tempDuration);
		    	    		}
			    	    	if (track.getSize() > 0) trackDeltaTime += track.getNote(track.getSize()-1).getDeltaTime();
		    	    	    if ((playingNotes.size() == 0) && (track.getSize() > 0) && (currentDeltaTime - deltaTime > trackDeltaTime)) {
			    	    		track.getNote(track.getSize()-1).incrementDeltaTime((currentDeltaTime - deltaTime)-trackDeltaTime);
			    	    		trackDeltaTime = currentDeltaTime - deltaTime;
		    	    		}
			    	    	track.addNote(new Note((byte) 0, (byte) 127, deltaTime, deltaTime));
		    	    		deltaTimeSinceLastNoteOn = 0;
		    	    	}
			    	    byte velocity;
		    	    	// 0xFF starts a meta event, and only a track name is kept. A byte with its
		    	    	// high bit set is a new status, whose low nibble sets the channel unless
		    	    	// it is a system status. Any other byte is running status: for note events
		    	    	// it is the pitch, otherwise pointer steps back so the data handlers below
		    	    	// read it.
		    	    	byte temp = midiData[pointer++];
		    	    	if (temp == -1) {
		    	    		// meta event: keep the track name, skip the rest
		    	    		eventType = -1;
		    	    		byte controlEventType = midiData[pointer++];
		    	    		eventLength = readVarLen();
		    	    		if (controlEventType==3) track.setTrackName(readString(eventLength));
		    	    		else pointer += eventLength;
		    	    	}
		    	    	else if ((temp & (byte) 0x80) == -128) {
		    	    		eventType = temp;
		    	    		if ((eventType & (byte) 0xf0) != (byte) 240) track.setChannel((byte) (eventType & 0x0F));
		    	    		if ((eventType & (byte) 0xf0) == (byte) 128 || (eventType & (byte) 0xf0)==(byte) 144) pitch = midiData[pointer++];
		    	    	}
		    	    	else if ((eventType & (byte) 0xf0) !=(byte)  128 && (eventType & (byte) 0xf0)!=(byte)  144) {
		    	    		// running status: the data byte belongs to the previous event type
		    	    		pointer--;
		    	    	}
		    	    	else pitch = temp;
			    	    // A 0x90 status with velocity 0 is treated as a note-off, as MIDI allows.
			    	    if ((eventType & (byte) 0xf0)==(byte) 144) {
			    	    	velocity = midiData[pointer++];
			    	    	if (velocity != 0) {
			    	    		// The previous pitched note's deltaTime becomes the time since the
			    	    		// last note-on; rests keep the deltaTime already set.
			    	    		if (track.getSize() > 0) {
			    	    			int tempPitch = ((Note) track.getNotes().elementAt(track.getSize()-1)).getPitch();
			    	    			if (tempPitch != 0) ((Note) track.getNotes().elementAt(track.getSize()-1)).setDeltaTime(deltaTimeSinceLastNoteOn);
			    	    			trackDeltaTime += track.getNote(track.getSize()-1).getDeltaTime();
		    	    				deltaTimeSinceLastNoteOn = 0;
			    	    		}
		    	    			// The new note's third argument is its start tick, read back later
		    	    			// through getDuration, and the playingNotes entry records its
		    	    			// track index.
		    	    			track.addNote(new Note(pitch, velocity, currentDeltaTime));
		    	    			playingNotes.addElement(new Note(pitch, velocity, track.getSize()-1));
			    	    	}
			    	    	else {
			    	    		// stop playing note
			    	    		Note removedNote = getNoteWithPitch(pitch);
			    	    		if (removedNote != null) {
			    	    			// Duration is the end tick minus the stored start tick.
			    	    			// Example: started at 960, ended at 1440, so the duration is
			    	    			// 480. A note-off with no open note of that pitch is ignored.
			    	    			int tempDuration = ((Note) track.getNotes().elementAt(removedNote.getDuration())).getDuration();
			    	    			((Note) track.getNotes().elementAt(removedNote.getDuration())).setDuration(currentDeltaTime - tempDuration);
			    	    			trackDeltaTime += track.getNote(track.getSize()-1).getDeltaTime();
			    	    		}
			    	    	}
			    	    }
			    	    if ((eventType & (byte) 0xf0) == (byte) 128) {
			    	    	// end note
			    	    	pointer++; // skip the note-off velocity
			    	    	Note removedNote = getNoteWithPitch(pitch);
			    	    	if (removedNote != null) {
                                int tempDuration = ((Note) track.getNotes().elementAt(removedNote.getDuration())).getDuration();
			    	    		((Note) track.getNotes().elementAt(removedNote.getDuration())).setDuration(currentDeltaTime - tempDuration);
			    	    		trackDeltaTime += track.getNote(track.getSize()-1).getDeltaTime();
			    	    	}
			    	    }
			    	    // Data bytes skipped by status, following MIDI: 0xA0 and 0xB0 take two,
			    	    // 0xC0 one (kept as the instrument), 0xD0 one, and 0xE0 two.
			    	    if ((eventType & (byte) 0xf0) == (byte) 160) pointer+=2;
	                    if ((eventType & (byte) 0xf0) == (byte) 176) pointer+=2;
	                    if ((eventType & (byte) 0xf0) == (byte) 192) track.setInstrument(midiData[pointer++]);
	                    if ((eventType & (byte) 0xf0) == (byte) 208) pointer++;
	                    if ((eventType & (byte) 0xf0) == (byte) 224) pointer+=2;
	                    if (eventType == (byte) 240) {
	                    	// system exclusive (escape sequence)
	                    	int sysExLength = readVarLen();
	                    	pointer += sysExLength;
	                    }
		    	    } // end of track
		    	    
		    	    // the last note's delta time becomes its duration
		    	    if (track.getNotes().size() > 0) {
                        int tempDT = ((Note) track.getNotes().elementAt(track.getNotes().size()-1)).getDuration();
                        ((Note) track.getNotes().elementAt(track.getNotes().size()-1)).setDeltaTime(tempDT);
                    }
		    	    // Unnamed tracks are numbered from 1.
		    	    if (track.getTrackName().equals("")) track.setTrackName("Track " + (trackCount + 1));
					// add a rest to the end of each track
					track.addNote(new Note((byte) 0, (byte) 100, theScore.getTicksPerCrotchet()/2 ,theScore.getTicksPerCrotchet()/2));
		    	    theScore.tracks.addElement(track);
	    	    }
    	    	// Reshaping has to run after every track is built and before the padding rests are
    	    	// added. Replacing midiData drops the parsed bytes, so a new parse needs a fresh
    	    	// load.
    	    	fixLongNotes();
	    	    midiData = new byte[1];
	    	    // now pad the end of each track with rests
    		    for (int trackCount = 0; trackCount < theScore.tracks.size(); trackCount++) {
    		    	Track track = theScore.getTrack(trackCount);
    		    	// Each track gains 100 rests of half a crotchet, for example 240 ticks each at
    		    	// 480 ticks per crotchet.
    		    	for (int i=0; i<100; i++) track.addNote(new Note((byte) 0, (byte) 70, theScore.getTicksPerCrotchet()/2 ,theScore.getTicksPerCrotchet()/2));
    		    }
        Date endTime = new Date();
        totalTime = endTime.getTime() - startTime.getTime();
    	return 0;
    }

   
    /**
     * A length of 0 gives an empty array and leaves pointer unchanged.
     */
    private byte[] readBytes(int length) {
    	byte toReturn[] = new byte[length];
    	if (length != 0) {
	    	for (int i=0; i<length; i++) {
	    		toReturn[i] = midiData[pointer];
	    		pointer++;
	    	}
    	}
    	return toReturn;
    }    
    
    /**
     * Only the first match in insertion order is removed, so repeated notes of one pitch close in
     * the order they opened.
     */
    private Note getNoteWithPitch(byte p) {
    	// if there is a note in playingNotes with pitch p, remove it from playingNotes and return it. else return null
    	Note n;
    	for (int pos=0; pos<playingNotes.size(); pos++) {
    		n = playingNotes.elementAt(pos);
    		if (n.getPitch() == p) {
    			playingNotes.removeElementAt(pos);
    			return n;
   			}
    	}
    	return null;
    }
    
	/**
	 * Any read error is printed, and parsing still runs on whatever midiData then holds.
	 */
	public int loadMidiFromAsset(String path) {
		try {
			AssetFileDescriptor afd = assets.openFd(path);
			FileInputStream fin =  afd.createInputStream();
		    long fileLen = afd.getLength();
			
			midiData = new byte[(int) fileLen];
			fin.read(midiData) ;
			fin.close();
			afd.close();
	    	pointer = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parseMidiData();
	}

    /**
     * A missing file returns 1 without parsing; other read errors are printed and parsing still
     * runs.
     */
    public int loadMidiFromFile(String path) {
    	BufferedInputStream buf;
		try {
			buf = new BufferedInputStream(new FileInputStream(path));
			System.out.println("in loadMidiFromFile...");
		    File f = new File(path); 
		    long fileLen = f.length();
		    System.out.println("file length = " + fileLen);
			midiData = new byte[(int) fileLen];
		    buf.read(midiData, 0, (int) fileLen) ;
		    buf.close();
	    	pointer = 0;
		} catch (FileNotFoundException e) {
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return parseMidiData();
	}

    /**
     * Setting the player to null means isMediaPlaying reports false and play builds a new player.
     */
    public void stop() {
        if (mp!=null) {
        	mp.stop();
        	mp.release();
        }
        mp = null;
    }
    
    public void play() {
    	// write the score to a midi file on external storage and play it
    	exceptionMessage = "";
    	// Playback stops before the file it plays is overwritten. createMidiData(true) leaves
    	// muted tracks silent.
    	stop();
    	createMidiData(true);

	    try {
	            File fe = new File(Environment.getExternalStorageDirectory()+"/examplepub/midiNotation");
	            fe.mkdirs();
	
	            String fn = fe.getAbsolutePath() + "/" + playFileName;
            	try (FileOutputStream fos = new FileOutputStream (fn)) {
		            fos.write(midiData);
            	}
	            // prepare is synchronous, so start follows at once. Any failure is stored in
	            // exceptionMessage, and mp may be left holding an unstarted player.
	            mp = new MediaPlayer();
	            mp.setDataSource(fn);
	            mp.prepare();
            	mp.setVolume(volumeLevel, volumeLevel);
	            mp.start();
	    }
	    catch (Exception e) {
	            System.out.println("exception trying to play...");

	            e.printStackTrace();
	    		exceptionMessage = e.toString();
	    }

    }

    public void createMidiData(boolean forPlaying) {
    	// create our midi data from the tracks and metaevents we have read in.
    	// forPlaying: when true, muted tracks are written without any notes.

    	int size = 0;
    	// Size estimate: 10 bytes per note, the name length plus 50 per track, 10 per meta event,
    	// and 100 more. Example: two tracks of 200 notes named with 7 characters and 3 meta events
    	// give 2*(2000+57)+130 = 4244 bytes.
    	for (int i=0; i<theScore.tracks.size(); i++) {
    		size += theScore.getTrack(i).getSize()*10;
    		size += theScore.getTrack(i).getTrackName().length() + 50;
    	}
    	size += theScore.tempoTrack.metaEvents.size()*10 + 100;
    	midiData = new byte[size];
    	pointer = 0;
    	// Header: length 6, format 1 written as two single bytes 0 and 1, the track count, and the
    	// ticks per crotchet.
    	insertString("MThd");
    	insertPaddedInt(6, 4);
    	insertInt(0);
    	insertInt(1);
    	insertPaddedInt(theScore.tracks.size()+1, 2); //add one for the tempo track
    	insertPaddedInt(theScore.getTicksPerCrotchet(), 2);
    	//
     	// add tempo track
    	//
    	insertString("MTrk");
    	// Four bytes are reserved for the chunk length and filled in once the track is written;
    	// the length counts the bytes after those four.
    	int lengthPointer = pointer;
    	pointer+=4;
    	insertInt(0);
        insertTrackName(theScore.getScoreName());
        TempoTrack tempoTrack = theScore.tempoTrack;
        for (int ce=0; ce<tempoTrack.metaEvents.size(); ce++ ) {
    		//
    		// go through all meta events and add them to the tempo track
    		//
    		byte[] eventBytes = tempoTrack.getEventAsBytes(ce);
    		// An event with no bytes is skipped along with its delta time.
    		if (eventBytes != null) {
	    		insertVarLen(((MetaEvent) tempoTrack.metaEvents.elementAt(ce)).getDeltaTime());
	    		for (int j=0; j<eventBytes.length;j++) {
	    			midiData[pointer] = eventBytes[j];
	    			pointer++;
	    		}
    		}
    	}
    	
    	//
    	// delta time before the end of the tempo track
    	//
    	insertInt(0);
  		insertEndOfTrack();

    	int trackLen = pointer-lengthPointer-4;
    	int tempPointer = pointer;
    	pointer = lengthPointer;
    	insertPaddedInt(trackLen,4);
    	pointer = tempPointer;
    	
    	//
    	// add the tracks
    	//
    	playingNotes.removeAllElements();
        for (int ct=0; ct<theScore.tracks.size(); ct++) {
            System.out.println("saving track " + ct);
    		insertString("MTrk");
	    	int lengthPointer1 = pointer;
	    	pointer+=4;
	    	Track t = theScore.getTrack(ct);
	    	insertInt(0);
            insertTrackName(t.getTrackName());
	    	byte channel = t.getChannel();
			int cn = 0, dt=0, lastDt=0;
			Note n = new Note();
    		// Each track opens with a program change at delta 0 for its channel and instrument.
    		insertByte((byte) 0);
    		insertByte((byte) (0xC0 | t.getChannel()));
    		insertByte(t.getInstrument());
    		
    		// muted track: only a program change after the track's length
            if (forPlaying && t.getMuted()) {
                // Muted: the span is the deltas up to the last pitched note plus that note's
                // duration. Example: note delta 480, rest delta 240, then last note duration 360
                // gives 720 plus 360, so 1080, and a single program change is written at that
                // delta.
                int tempDT = 0;
                int tempDuration = 0;
            	for (cn=0; cn<t.getSize(); cn++) {
            		if (t.getNote(cn).getPitch() > 0) {
            			dt+=tempDT;
            			tempDT = t.getNote(cn).getDeltaTime();
            			tempDuration = t.getNote(cn).getDuration();
            		}
            		else tempDT+=t.getNote(cn).getDeltaTime();
            	}
            	dt+=tempDuration;
            	insertVarLen(dt);
                insertByte((byte) (0xC0 | t.getChannel()));
                insertByte(t.getInstrument());
            	insertVarLen(0);
            }
            else {
				n = t.getNote(cn);
				if (n.getPitch() > 0) dt = 0;
	            int currentSmallest, currentNoteDeltaTime, dtRem, alreadyDecrementedFromCurrentSmallest;
	            Note playingNote, toStop;
	            
	        	// dt counts ticks since the last written event. A pitched note without a backward
	        	// tie writes a note-on, a rest adds its deltaTime to dt, and a note tied backwards
	        	// writes nothing but keeps sounding. Every pitched note is then copied into
	        	// playingNotes so its duration can count down.
	        	for (cn=0; cn<t.getSize(); cn++) {
	    			n = t.getNote(cn);

	    			if (n.getPitch() != 0  && !n.getTieBackwards()) {
	    				// Ticks in dt that were not already taken off the sounding notes (lastDt
	    				// was) are removed before the note-on.
	    				subtractDurationFromPlayingNotesNotTiedBack(dt-lastDt);
	    				insertVarLen(dt);
		    			insertByte((byte) (0x90 | channel));
		    			insertByte(n.getPitch());
		    			insertByte(n.getVelocity());
                        lastDt = 0; dt = 0;
	    			}
		    		else if (n.getPitch() == 0) {
		    			dt+=n.getDeltaTime();
		    		}
	    			else if (n.getTieBackwards()) {
	    				for (int pn=0; pn<playingNotes.size(); pn++) {
	    					
	    				}
	    			}
	    			if (n.getPitch() != 0) {
	    				playingNote = new Note(n);
		    			playingNotes.addElement(playingNote);
	    			}
	    			currentNoteDeltaTime = n.getDeltaTime();
	           		currentSmallest = getSmallestPlayingDuration();
                    // No sounding note ends within this note's deltaTime, so the time is taken off
                    // all of them and recorded in lastDt so it is not taken off twice.
                    if (currentSmallest > currentNoteDeltaTime && n.getPitch() != 0 && !n.getTieBackwards()) {
                        dt+=currentNoteDeltaTime;
                        subtractDurationFromPlayingNotes(currentNoteDeltaTime);
                        lastDt = currentNoteDeltaTime;
    				}
	    			else if (currentSmallest > currentNoteDeltaTime && n.getPitch() != 0) {
	    				subtractDurationFromPlayingNotes(currentNoteDeltaTime);
	                    lastDt = currentNoteDeltaTime;
	    			}
	    			dtRem = currentNoteDeltaTime;
	           		// For a note tied backwards, dtRem keeps the deltaTime, which is added to dt
	           		// after the loop.
	           		if (currentSmallest > currentNoteDeltaTime && !n.getTieBackwards()) dtRem = 0;
	                alreadyDecrementedFromCurrentSmallest = 0;
	    			// Each pass ends the notes with the least time left. Example: remaining 240
	    			// and 480 with deltaTime 480; the first pass closes one at dt+240 and leaves
	    			// the other at 240, and the second pass closes it. The empty sentinel 1000000
	    			// then ends the loop and dtRem is 0.
	    			while (currentNoteDeltaTime>=currentSmallest+alreadyDecrementedFromCurrentSmallest) {
	    				dtRem-=currentSmallest;
			    		toStop = getNoteWithDuration(getSmallestPlayingDuration());
			    		// A note tied forwards writes no note-off; its time goes into dt so the
			    		// next event's delta includes it.
			    		if (!toStop.getTieForwards()) {
		    				insertVarLen(currentSmallest + dt);
		    			    insertByte((byte) (0x80 | channel));
		    				insertByte(toStop.getPitch());
		    				insertByte(toStop.getVelocity());
                            lastDt = 0; dt = 0;
	    				}
			    		else dt+=currentSmallest;
			    		subtractDurationFromPlayingNotes(currentSmallest);
			    		// Other notes that reach zero at the same moment close with the current
			    		// dt, which is 0 after a note-off.
			    		toStop = getNoteWithDuration(0);
			    		while (toStop != null) {
			    			if (!toStop.getTieForwards()) {
			    				insertVarLen(dt);
			    			    insertByte((byte) (0x80 | channel));
			    				insertByte(toStop.getPitch());
			    				insertByte(toStop.getVelocity());
	    					    dt = 0;
			    			}
			    			toStop = getNoteWithDuration(0);
			    		}
	    				alreadyDecrementedFromCurrentSmallest += getSmallestPlayingDuration();
	    				currentSmallest = getSmallestPlayingDuration();
	    			}
	    			if (dtRem > 0) dt+=dtRem;
	    		}
	           		// Notes still sounding after the last note close in order of time left,
	           		// whatever their forward tie.
	           		while (playingNotes.size() > 0) {
		            		currentSmallest = getSmallestPlayingDuration();
				    		toStop = getNoteWithDuration(currentSmallest);
	    				insertVarLen(dt + currentSmallest);
		    			insertByte((byte) (0x80 | channel));
	    				insertByte(toStop.getPitch());
	    				insertByte(toStop.getVelocity());
	    				subtractDurationFromPlayingNotes(currentSmallest);
	    			    dt = 0;
	    			}
	        	insertVarLen(0);
            }
    		insertEndOfTrack();
	    	int trackLen1 = pointer-lengthPointer1-4;
	    	int tempPointer1 = pointer;
	    	pointer = lengthPointer1;
	    	insertPaddedInt(trackLen1,4);
	    	pointer = tempPointer1; 
    	}
        
    }

    private void insertByte(byte b) {
    	midiData[pointer] = b;
    	pointer++;
    }
    
    /**
     * Big-endian. Example: 480 in 2 bytes writes 0x01 then 0xE0.
     */
    private void insertPaddedInt(int val, int length) {
    	for (int i=length-1; i>=0; i--) insertInt((val >> (i*8)) & 0xff);
    }
    
    /**
     * Returns 1000000 when nothing is sounding; createMidiData relies on this to end its loops.
     */
    private int getSmallestPlayingDuration() {
    	int currentDuration;
    	int minRemainingDuration = 1000000;
    	for (int pos=0; pos < playingNotes.size(); pos++) {
    		currentDuration = playingNotes.elementAt(pos).getDuration();
    		if (currentDuration < minRemainingDuration) minRemainingDuration = currentDuration;
    	}
    	return minRemainingDuration;
    }
    
    private Note getNoteWithDuration(int d) {
    	// if there is a note in playingNotes with duration d, remove it from playingNotes and return it. else return null
    	Note n;
    	for (int pos=0; pos<playingNotes.size(); pos++) {
    		n = playingNotes.elementAt(pos);
    		if (n.getDuration() == d) {
    			playingNotes.removeElementAt(pos);
    			return n;
   			}
    	}
    	return null;
    }
    
    /**
     * Durations can reach zero or go below it; those at zero are collected by
     * getNoteWithDuration(0).
     */
    private void subtractDurationFromPlayingNotes(int d) {
    	int duration;
    	for (int pos=0; pos<playingNotes.size(); pos++) {
    		duration = playingNotes.elementAt(pos).getDuration();
    		duration-=d;
    		playingNotes.elementAt(pos).setDuration(duration);
    	}
    }
    
    /**
     * Notes tied backwards keep their durations.
     */
    private void subtractDurationFromPlayingNotesNotTiedBack(int d) {
    	int duration;
    	for (int pos=0; pos<playingNotes.size(); pos++) {
    		if (!playingNotes.elementAt(pos).getTieBackwards()) {
        		duration = playingNotes.elementAt(pos).getDuration();
        		duration-=d;
        		playingNotes.elementAt(pos).setDuration(duration);
    		}
    	}
    }
    
    private void insertString(String s) {
    	for (int i=0; i < s.length(); i++) {
    		midiData[pointer] = (byte) s.charAt(i);
    		pointer++;
    	}
    }
    
    /**
     * Seven bits per byte, most significant first, ending at the first byte without its high bit.
     * Example: 0x81 0x48 gives 128+72 = 200.
     */
    private int readVarLen() {
    	// read the variable length quantity from midiData and increment pointer by the appropriate number of places
    	int num = 0;
    	byte read;
    	do {
    		read = (byte) (midiData[pointer] & 0x7f);
    		pointer++;
    		
    		num = (num << 7) | read;

    	} while ((midiData[pointer-1] & 0x80) == 0x80);
    	
    	return num;
    }
    
    /**
     * Groups are packed into buffer in reverse order, with 0x80 on every group except the lowest,
     * then written from the low byte. Example: 200 builds 0x4881, which writes 0x81 then 0x48.
     */
    private void insertVarLen(int num) {
    	int buffer = num & 0x7f;
    	while ((num >>= 7) > 0) {
    		buffer<<=8;
    		buffer|=0x80;
    		buffer+=num & 0x7f;
    	}
    	do {
    		midiData[pointer] = (byte) buffer;
    		pointer++;
     		if ((buffer & 0x80) != 0x80) break;
    		buffer=buffer>>8;
    	} 
    	while (true);
    }
    
    /**
     * Only the low 8 bits are written, so 0x00FF writes a single 0xFF byte.
     */
    public void insertInt(int num) {
    	midiData[pointer] = (byte) num;
    	pointer++;
    }
    
    /**
     * Big-endian: each byte goes through useful.fix2sCompliment and is shifted by its position.
     */
    private int readInt(int length) {
    	int num=0;
    	for (int i=1; i <= length; i++) {
    		num+=useful.fix2sCompliment(midiData[pointer]) << ((length-i)*8);
    		pointer++;
    	}
    	return num;
    }   
    
    /**
     * Muted tracks keep their notes in the saved file. Returns 0 on success and -1 on a write
     * error.
     */
    public int writeMidiToFile(String path) {
    	createMidiData(false);
    	System.out.println("save path = " + path);
        try (FileOutputStream fos = new FileOutputStream (path)) {
            fos.write(midiData);
        } catch (IOException e) {
        	e.printStackTrace();
    		exceptionMessage = e.toString();
    		return -1;
        }
        
        return 0;
    }
    
    /**
     * Writes a track-name meta event (0xFF 0x03), a length in characters, then one byte per
     * character.
     */
    private void insertTrackName(String trackName) {
    	insertInt(0x00FF);
    	insertInt(0x03);
    	insertVarLen(trackName.length());
    	insertString(trackName);
    }
    
    /**
     * Writes the end-of-track meta event 0xFF 0x2F 0x00.
     */
    private void insertEndOfTrack() {
    	insertInt(0x00FF);
    	insertInt(0x2F);
    	insertInt(0);
    }
    
    /**
     * Copies the variable-length bytes at pointer without moving it, up to and including the first
     * byte without its high bit; for example 0x81 0x48 gives a 2-byte array.
     */
    private byte[] getVariableLengthAsBytes() {
    	int tempPointer = pointer;
		do {
			tempPointer++; 
		}
    	while ((midiData[tempPointer - 1] & 0x80) == 0x80);
    	byte toReturn[] = new byte[tempPointer - pointer];
    	for (int c=0; c<(tempPointer - pointer); c++) { 
    		toReturn[c] = midiData[pointer+c];
    	}
    	return toReturn;
    }
	
}
