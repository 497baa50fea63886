/*
 * Holds a meta event's delta time and type byte; only the delta time can change after
 * construction.
 */
package uk.co.norritec.midinotation;

public class MetaEvent {
	private int deltaTime;
	private byte eventType;
	
	public MetaEvent(int de, byte et) {
		deltaTime = de;
		eventType = et;
	}


	public int getDeltaTime() {
		return deltaTime;
	}

	public void setDeltaTime(int dt) {
		deltaTime = dt;
	}

	public byte getEventType() {
		return eventType;	
	}
}
