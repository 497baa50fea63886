package uk.co.norritec.midinotation;

import java.util.Vector;

//holds information about the sharps and flats
//(pitch information only) of each key signature

public class KeySigHandler {
	//exact midi pitch value of each key, with C=0/12/24... and actual G, etc., values
	public Vector sharps = new Vector();
	/**
	 * Both vectors list pitch classes in the order accidentals are added to a key signature. Entry
	 * i is the (i+1)th sharp or flat.
	 */
	public Vector flats;
	
	//keys in current key signature
	//size depends on sf of current key signature
	private Vector inKey;
	
	public KeySigHandler() {
		//add sharp key values
		sharps.addElement(new Integer(6));		
		sharps.addElement(new Integer(1));			
		sharps.addElement(new Integer(8));		
		sharps.addElement(new Integer(3));
		sharps.addElement(new Integer(10));
		sharps.addElement(new Integer(5));		
		sharps.addElement(new Integer(0));	
		
		//add flat key values
		flats = new Vector();
		
		flats.addElement(new Integer(10));	
		flats.addElement(new Integer(3));
		flats.addElement(new Integer(8));
		flats.addElement(new Integer(1));
		flats.addElement(new Integer(6));
		flats.addElement(new Integer(11));	
		flats.addElement(new Integer(4));

		//vector for current key signature, with each intValue = absolute pitch value
		//such that middle C = 60
		inKey = new Vector();
	}
	
	//***Note, major/minor not taken into account -
	//if a riff consists only of minor key notes and is written in a major key, then stuff won't
	//work properly, but will work for very simple riffs
	
	//set notes in key to be accessible by pitch value - the exact pitch shade is irrelevant.
	//***edit - difference between # and b is still important (may not be when testing against
	//notes but definetly is when drawing to screen)
	public void calculateInKey(KeySigEvent keySig) {
		
		//remove all previous notes in key
		inKey.removeAllElements();
		
		// Only the first |sf| entries are used, each repeated over 12 octaves. For sf = 2 that
		// gives 6, 18 ... 138 and 1, 13 ... 133, so 24 values, some above 127. With sf = 0 the
		// list stays empty, and |sf| > 7 throws.
		for (int i=0; i < Math.abs(keySig.getSf()); i++) { //for each # or b (for this key)
			if (keySig.getSf() > 0) { //if sharp key, and therefore this value > 0
				//add note to inKey repeated each octave
				for (int octaves = 0; octaves <= 11; octaves++) {
					Integer temp = (Integer)sharps.elementAt(i);
					
					inKey.addElement(new Integer(temp.intValue() + (octaves * 12)) );
							
				}
				
			} else if (keySig.getSf() < 0) { //flat key, so use set of b values
				//same as above
				for (int octaves = 0; octaves <= 11; octaves++) {
					Integer temp = (Integer)flats.elementAt(i);	
					inKey.addElement(new Integer(temp.intValue() + (octaves * 12)) );		
				}
				
			} //else have key signature with sf = 0, so do nothing
		}
	}
	
	//return what notes are in the current key
	public Vector getInKey() {
		// This is the live vector, so the next calculateInKey changes what earlier callers hold.
		return inKey;
	}
}
