package uk.co.norritec.midinotation;

import java.util.Stack;
import java.util.Vector;

//this stocks all information about a score that will be saved

public class Score {
	//miscellaneous variables
	public String path="";
	private int ticksPerCrotchet;
	private int drawableNotes[]; //these are the only delta times that can be represented on the screen
	private int collectiveMaximum;
	private int correctRootCollectiveMaximum;
	private int trackNum;
	
	//variables for transpose threading
	private int maxTranspose;
	private int transposeMethod;
	
	//variables for threading
	private int threadTask;
	private int fileAction;
	public int[] markers;
	private int playStopIndex;
	
	//score specific variables
	private String scoreName;
	
	//tracks and major score objects
	public TempoTrack tempoTrack;
	public TimeSigEvent timeSigAtEditME;
	public KeySigHandler keySigHandler;
	public Vector tracks;
	public MidiHandler mh;
	public int dtAtEditME; //the dt at the end of the Midi events used in editing
	
	//file name
	public String fileName;
	
	public Score(){
		// useful.theScore points at this score before TempoTrack and MidiHandler are built, and
		// both of them are also handed this score.
		useful.theScore=this;
		ticksPerCrotchet=120;
		drawableNotes=new int[12];
		setDrawableNotes();
		scoreName="my song";
		tempoTrack=new TempoTrack(this);
		keySigHandler=new KeySigHandler();
		
		//initialise the tracks vector
		tracks=new Vector();
		//initialise the MidiHandler (including receivers and transmitters)
		mh=new MidiHandler(this);
		
		System.out.println("hello - I'm Score...");
		// newScore needs tempoTrack and tracks to exist first, because it clears them and then
		// adds the first track.
		newScore();
	}
	
	public void setTicksPerCrotchet(int tpc){
		ticksPerCrotchet=tpc;
		// Note and rest splitting reads drawableNotes, so the table is rebuilt whenever the
		// resolution changes. Integer division applies: at 120 ticks the values are 480, 360, 240,
		// 180, 120, 90, 60, 45, 30, 21, 15, 7, still longest first.
		setDrawableNotes();
	}
	
	//determines how to divide a note up into a drawable note
	private int getBiggestUsefulNote(int d){
		// drawableNotes runs from longest to shortest, so the first value not above d is the
		// longest piece that fits.
		for(int i=0;i<drawableNotes.length;i++){
			if(drawableNotes[i]<=d){
				return drawableNotes[i];
			}
		}
		// Below the shortest value the shortest is still returned, so a caller's remaining
		// duration can drop below zero, which ends its loop.
		return drawableNotes[drawableNotes.length-1];
		
	}
	
	//takes a single note and converts it to a Queue of drawable notes
	//NB - doesn't clean up the Notes, hence deltaTime is either equal to, or greater than duration for each note
	public Queue makeNoteDisplayable(Note n){
		// At 120 ticks, duration 300 with delta time 400 gives a 240 piece with delta 240, then a
		// 60 piece with delta 60 plus the leftover 100. A duration of zero or less gives an empty
		// queue.
		Queue toReturn=new Queue();
		int remainingDuration=n.getDuration();
		int remainingDeltaTime=n.getDeltaTime();
		while (remainingDuration>0){
			int biggestUsefulNote=getBiggestUsefulNote(remainingDuration);
			remainingDuration-=biggestUsefulNote;
			int tempDt;
			// A delta time of zero stays zero on every piece. Otherwise each piece takes up to its
			// own length, and later pieces get what remains.
			if(remainingDeltaTime==0){
				tempDt=0;
			}else if(remainingDeltaTime>=biggestUsefulNote){
				tempDt=biggestUsefulNote;
				remainingDeltaTime-=biggestUsefulNote;
			}else{
				tempDt=remainingDeltaTime;
				remainingDeltaTime=0;
			}
			//should now have deltaTime for single note - so make a new note with current duration and deltaTime
			Note toAdd=new Note(n.getPitch(),n.getVelocity(),tempDt,biggestUsefulNote);
			// Only the first piece keeps the original backward tie and only the last keeps the
			// forward tie. Inner pieces are tied both ways so they read as one note.
			if(toReturn.isEmpty()){
				toAdd.setTieBackwards(n.getTieBackwards());
			}else{
				toAdd.setTieBackwards(true);
			}
			//if last note in the series
			if(remainingDuration<=0){
				toAdd.setTieForwards(n.getTieForwards());
				//add any remaining delta time to this note
				toAdd.setDeltaTime(toAdd.getDeltaTime()+remainingDeltaTime);
			}else{
				toAdd.setTieForwards(true);
			}
			toReturn.enqueue(toAdd);
		}
		return toReturn;
	}
	
	
	public int getFirstUnusedChannel(){
		//make an array of boolean values to represent channels to say which are used
		boolean usedChannels[]=new boolean[16];
		for(int i=0;i<16;i++){
			usedChannels[i]=false;
		}
		//now step through each track and find the channel
		for(int i=0;i<tracks.size();i++){
			// Each track's channel must be 0 to 15, or the array index fails.
			usedChannels[this.getTrack(i).getChannel()]=true;
		}
		//now find first available channel
		int unusedChannel=-1;
		for(int i=0;i<16;i++){
			// Index 9 is MIDI channel 10, the General MIDI percussion channel.
			if(i!=9){ //dont' use channel 10
				if(usedChannels[i]==false){
					unusedChannel=i;
					break;
				}
			}
		}
		// When all fifteen other channels are taken, new tracks share channel 0.
		if(unusedChannel<=-1){ //if there are no useful channels available, then use default channel 0
			unusedChannel=0;
		}
		return unusedChannel;
	}
	
	
	
	//takes a single rest and converts it to a Stack of drawable rests
	//NB - doesn't clean up the rests, hence deltaTime is either equal to, or greater than duration for each rest
	public Stack makeRestDisplayable(Note n){
		// This uses the same split as makeNoteDisplayable, but pieces are pushed, so popping
		// yields the shortest first. Leftover delta time is not added to any piece, and no ties
		// are set.
		Stack toReturn=new Stack();
		int remainingDuration=n.getDuration();
		int remainingDeltaTime=n.getDeltaTime();
		while (remainingDuration>0){
			int biggestUsefulNote=getBiggestUsefulNote(remainingDuration);
			remainingDuration-=biggestUsefulNote;
			int tempDt;
			if(remainingDeltaTime==0){
				tempDt=0;
			}else if(remainingDeltaTime>=biggestUsefulNote){
				tempDt=biggestUsefulNote;
				remainingDeltaTime-=biggestUsefulNote;
			}else{
				tempDt=remainingDeltaTime;
				remainingDeltaTime=0;
			}
			//should now have deltaTime for single note - so make a new note with current duration and deltaTime
			Note toAdd=new Note(n.getPitch(),n.getVelocity(),tempDt,biggestUsefulNote);
			toReturn.push(toAdd);
		}
		return toReturn;
	}
		

	
	
	public int getTicksPerCrotchet(){
		return ticksPerCrotchet;
	}
	
	//sets the drawable notes to depend on the ticksPerCrotchet variable
	private void setDrawableNotes(){
		//set semibreve to 4 crotchets
		drawableNotes[0]=ticksPerCrotchet*4;
		//then dotted minim
		drawableNotes[1]=ticksPerCrotchet*3;
		//then minim
		drawableNotes[2]=ticksPerCrotchet*2;
		//dotted crotchet
		drawableNotes[3]=(int)(ticksPerCrotchet*1.5);
		//crotchet
		drawableNotes[4]=ticksPerCrotchet;
		//dotted quaver
		drawableNotes[5]=ticksPerCrotchet/4*3;
		//quaver
		drawableNotes[6]=ticksPerCrotchet/2;
		//dotted semiquaver
		drawableNotes[7]=ticksPerCrotchet/8*3;
		//semiquaver
		drawableNotes[8]=ticksPerCrotchet/4;
		//dotted demisemiquaver
		drawableNotes[9]=ticksPerCrotchet/16*3;
		//demisemiquaver
		drawableNotes[10]=ticksPerCrotchet/8;
		//hemidemisemiquaver
		drawableNotes[11]=ticksPerCrotchet/16;
		
	}
	
	public void setScoreName(String sn){
		scoreName=sn;
		fileName=scoreName;
	}
	public void setScoreName(byte[] data){
		scoreName="";
		for(int i=0;i<data.length;i++){
			// Each byte becomes one char directly (0 to 255), with no charset decoding.
			scoreName+=(char)(data[i] & 0xFF);
		}
		fileName=scoreName;
	}
	public String getScoreName(){
		return scoreName;
	}
	
	public Track getTrack(int t){
		return (Track)tracks.elementAt(t);
	}
		
	
	public void addNewTrack(){
		Track newTrack=new Track();
		newTrack.setTrackName("New track");
		newTrack.setChannel((byte)0);
		newTrack.setInstrument((byte)0);
		for(int i=0;i<100;i++){
			// Each filler note has pitch 0 and velocity 127, and is a quaver long with a quaver
			// delta time (60 ticks at 120 per crotchet).
			newTrack.addNote(new Note((byte)0, (byte)127, ticksPerCrotchet/2, ticksPerCrotchet/2));
		}
		tracks.addElement(newTrack);
	}
	
	//clears score to start a new one
	public void newScore(){
		//reset the tempoTrack
		tempoTrack.clearMetaEvents();
		// Ticks per crotchet are reset before addNewTrack so that the new track's filler notes are
		// sized for 120.
		tempoTrack.addKeySigEvent(new KeySigEvent((byte) 0,(byte) 0),0);
		//add a tempo on at beat 0
		TempoEvent te=new TempoEvent();
		te.setBPM(120);
		tempoTrack.addTempoEvent(te,0);
		//add a time signature on at beat 0
		tempoTrack.addTimeSigEvent(new TimeSigEvent((byte)4, (byte)2), 0);
		
		//clear any remaining tracks
		tracks.removeAllElements();
		
		//set default name
		scoreName="New score";
		
		//return to 120 ticks per crotchet
		this.setTicksPerCrotchet(120);
		
		//initialise with New Track
		addNewTrack();
		
		fileName=scoreName;
	}

	public void copyTrack(int ctn){
		Track newTrack=new Track();
		newTrack.setChannel(this.getTrack(ctn).getChannel());
		newTrack.setClef(this.getTrack(ctn).getClef());
		newTrack.setInstrument(this.getTrack(ctn).getInstrument());
		newTrack.setTrackName("Copy of "+this.getTrack(ctn).getTrackName());
		
		for(int i=0;i<this.getTrack(ctn).getSize();i++){
			newTrack.addNote(new Note(this.getTrack(ctn).getNote(i)));
		}
		// The copy is placed directly after the source track, and ctn must be a valid index.
		if(ctn+1==tracks.size()){
			tracks.addElement(newTrack);
		}else{
			tracks.insertElementAt(newTrack,ctn+1);
		}
	}

}
