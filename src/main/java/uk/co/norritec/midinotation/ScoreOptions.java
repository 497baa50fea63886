package uk.co.norritec.midinotation;

public class ScoreOptions {
	public int sampleNoteDuration=500; //this is the time each sample note is allowed to sound for
	public byte sampleNoteVelocity=127; //this is the velocity of sample notes
	/**
	 * These sizes are bytes, read as 0 to 255 through useful.fix2sCompliment.
	 */
	public byte noteSizePortrait=70; //size of notes when in portrait view
	public byte noteSizeLandscape=35; //size of notes when in landscape view
	public byte durationIndicatorSize=15; //size of note duration indicator
	public int version=6;
	public int textSize=80; //rough size of text in editor pages (particularly used to place cursor)
	public int playerVolume=50; //default player's volume on startup
	/**
	 * topOfStave has no default and starts at 0.
	 */
	public int topOfStave;
	/**
	 * Colours are 32-bit ARGB values with alpha in the top byte, where 0xff means fully opaque.
	 */
	public int colourBackground=0xffffffff; //default is white
	public int colourStave=0xff000000; //default is black
	public int colourLedgerLines=0xff000000; //default is black
	public int colourNotes=0xff000000; //default is black
	public int colourSelectedNotes=0xff00ff00; //default is green
	public int colourHighlightedNote=0xff0000ff; //default is blue
	public int colourClefs=0xff000000; //default is black
	public int colourSharps=0xff000000; //default is black
	public int colourFlats=0xff000000; //default is black
	public int colourNaturals=0xff000000; //default is black
	public int colourText=0xff000000; //text colour (e.g. musical direction / time signature)
}
