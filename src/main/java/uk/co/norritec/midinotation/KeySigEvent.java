package uk.co.norritec.midinotation;

//holds information about key signatures found in the header file, and their times
public class KeySigEvent {
	/**
	 * toString indexes its name tables with this value, so anything outside -7..7 throws.
	 */
	private byte sf; //how many sharps or flats, values in range [-7:7] with nuetral key (C or am) = 0
	private byte minor; //whether key is major or minor, values in range [0:1] where a value of 1 = minor
	
	public KeySigEvent(byte s, byte m) {
		//create a new key signature event with information about how many sharps/flats, and whether
		//major or minor
		sf = s;
		minor = m;
	}
	
	/**
	 * data must hold at least 2 bytes, sf then minor.
	 */
	public KeySigEvent(byte[] data) {
		//this version creates a KeySigEvent from data read from a file
		//(important thing to note is that these values have already had the first byte of all data
		//removed)
		//full data array: data[0] = sf, data[1] = minor
		
		sf = data[0]; //first byte in data is for sharps/flats
		minor = data[1]; //second byte in data is for major/minor
	
		System.out.println("made key sig... sf = " + sf);
		
	}
	
	public void setSf(byte s) {
		sf = s;
	}
	
	public byte getSf() {
		return sf;
	}
	
	public void setMinor(byte m) {
		minor = m;
	}
	
	public byte getMinor() {
		return minor;
	}
	
	public byte[] returnBytes() {
		// This is a key signature meta event with the delta time left for the caller to add. It
		// consists of the meta marker, type 0x59, length 2, then the two data bytes.
		byte[] toReturn = {(byte) 0xFF, 0x59, 0x02, sf, minor};
		return toReturn;
	}
	
	/**
	 * For example sf = -3 major gives "Eb major" and sf = 2 minor gives "B minor". Flat tables are
	 * indexed by |sf|-1 because sf = 0 is always a sharp-side key.
	 */
	public String toString() {
		String toReturn = "";
		
		//major key names shift by one letter for each # or b
		String[] sharpMajorKeyNames = {"C", "G", "D", "A", "E", "B", "F#", "C#"}; //sf = 0 ~ 7
		String[] flatMajorKeyNames = {"F", "Bb", "Eb", "Ab", "Db", "Gb", "Cb"}; //sf = -1 ~ -7
		
		String[] sharpMinorKeyNames = {"A", "E", "B", "F#", "C#", "G#", "D#", "A#"}; //sf = 0 ~ 7
		String[] flatMinorKeyNames = {"D", "G", "C", "F", "Bb", "Eb", "Ab"}; //sf = -1 ~ -7
		
		// Any minor value other than 1 is treated as major.
		if (minor == 0x01) { //minor key
			
			if (sf >= 0) { //positive value, so build # list of key names
				toReturn += sharpMinorKeyNames[sf];
			} else { //negative value, so use list of b names
				toReturn += flatMinorKeyNames[Math.abs(sf)-1];
			}
			
			
			toReturn += " minor";
			
		} else { //major key
			
			if (sf >= 0) { //positive value, so build # list of key names
				toReturn += sharpMajorKeyNames[sf];
			} else { //negative value, so use list of b names
				toReturn += flatMajorKeyNames[Math.abs(sf)-1];
			}
			
			toReturn += " major";
		}
		
		return toReturn;
	}
}
