package uk.co.norritec.midinotation;

public class TempoEvent {
	//tempo is stored in microseconds per crotchet
	//note that bpm=60000000/tempo
	private int tempo;
	public TempoEvent(){
		tempo=600000; //= 100bpm
	}
	public TempoEvent(int t){
		tempo=t;
	}
	public int getTempo(){
		return tempo;
	}
	public TempoEvent(byte[] data){
		//set the tempo from the first three bytes
		tempo=useful.fix2sCompliment(data[0])<<16;
		tempo+=useful.fix2sCompliment(data[1])<<8;
		tempo+=useful.fix2sCompliment(data[2]);
		System.out.println("Tempo = "+tempo+" and bpm = "+this.getBPM());
	}
	public void setBPM(int bpm){
		// Integer division: 120 bpm stores 500000, and zero throws ArithmeticException.
		tempo=60000000/bpm;
	}
	public int getBPM(){
		return 60000000/tempo;
	}
	public byte[] returnBytes(){
		// This is a MIDI Set Tempo meta event: 0xFF 0x51, length 3, then the tempo.
		byte toReturn[]={(byte)0xff,(byte)0x51,(byte)3,(byte)(tempo>>16&0xff),(byte)(tempo>>8&0xff),(byte)(tempo>>0&0xff)};
		return toReturn;
	}
	@Override
	public String toString(){
		return this.getBPM()+"bpm";
	}
}
