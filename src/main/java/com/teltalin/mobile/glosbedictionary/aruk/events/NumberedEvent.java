package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * An event numbered by EventBusService when it is posted, so the newest of several sticky events
 * can be told apart.
 */
public class NumberedEvent {
	private int eventNumber;

	public int getEventNumber() {
		return eventNumber;
	}

	public void setEventNumber(int eventNumber) {
		this.eventNumber = eventNumber;
	}
}
