package uk.co.norritec.midinotation;

import java.util.Vector;

public class Queue {
	//normal queue - first item put in is first item out
	private Vector items;
	
	public Queue() {
		items = new Vector();
	}
	
	//add item to end of queue
	public void enqueue(Object item) {
		items.addElement(item);
	}
	
	//remove first item in queue and return object
	public Object dequeue() {
		// Throws on an empty queue, so check isEmpty first. Removing index 0 shifts every
		// remaining item down.
		Object toReturn = items.elementAt(0);
		
		items.removeElementAt(0);
		
		return toReturn;
	}
	
	//return whether empty or not
	public boolean isEmpty() {
		return (items.size() == 0);
	}
}
