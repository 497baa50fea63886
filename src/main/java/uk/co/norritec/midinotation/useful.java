package uk.co.norritec.midinotation;

/**
 * Class containing any methods or objects which may be called by any other class in the project.
 * The methods are declared static, since the use of any variables in this class do not relate 
 * to a specific object of this class.
 * 
 * For convenience, any conversion methods have been placed here so they can be used anywhere.
 */
public class useful {

	/**
	 * Shared by every Track. It must be set before Track methods that read it, such as
	 * getNoteFromMs.
	 */
	static Score theScore;			// One centralised score used by the entire project.

	/**
	 * Converts a byte value to its representable Int. Java does not support unsigned byte values
	 * so we must do this manually.
	 * @param val the byte to convert
	 * @return the int equivalent of the byte value.
	 */
	static int fix2sCompliment(byte val) {
		int i = val;
		// Maps -128..-1 to 128..255, so -1 gives 255.
		if (i < 0) {
			i += 256;
		}
		return i;
	}
}
