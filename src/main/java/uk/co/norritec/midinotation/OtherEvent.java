/*
 * Packs a meta event as 0xFF, type, the vl bytes, then the e bytes, for returnBytes.
 */
package uk.co.norritec.midinotation;

public class OtherEvent {
	private byte[] data;
	
	public OtherEvent(byte type, int length, byte[] e, byte[] vl) {
		System.out.println("OTHER META EVENT!!! \n\n");
		
		// The two extra bytes hold 0xFF and type; length must be at least e.length.
		data = new byte[length + 2 + vl.length];
		int tp = 0;
		
		//intro bytes
		data[tp] = (byte) 0xFF;
		tp++;
		data[tp] = type;
		tp++;

		//var length data
		System.out.println("print vl data");
		int c;
		for (c = 0; c < vl.length; c++) {
			data[tp] = vl[c];
			tp++;
		}
		
		//length data
		for (c = 0; c < e.length; c++) {
			data[tp] = e[c];
			tp++;
		}
	}
	
	public byte[] returnBytes() {
		return data;
	}
}
