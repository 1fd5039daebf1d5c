/*
 * Wraps one EventBus shared by the whole app behind static methods for registering, posting and
 * reading sticky events. Each NumberedEvent posted through it gets the next number from a counter,
 * raised under a lock on the single instance. getLatestStickyEventForTypes compares those numbers
 * to find the most recently posted sticky event among several event types.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import com.teltalin.mobile.glosbedictionary.aruk.events.NumberedEvent;

import de.greenrobot.event.EventBus;

public class EventBusService
{
	private EventBusService()
	{
	}

	private static EventBusService instance = new EventBusService();
	private static final EventBus eventBus = new EventBus();

	/**
	 * Starts at 0 and is raised before use, so the first numbered event gets 1, the next 2.
	 */
	private static int eventCounter = 0;

	public static void register(Object object)
	{
		getEventBus().register(object);
	}

	public static void unregister(Object object)
	{
		getEventBus().unregister(object);
	}

	public static void post(Object event)
	{
		// Numbered before posting, so subscribers already see the number.
		countIfCountable(event);
		getEventBus().post(event);
	}

	public static void postSticky(Object event)
	{
		countIfCountable(event);
		getEventBus().postSticky(event);
	}

	private static void countIfCountable(Object object)
	{
		if (object instanceof NumberedEvent)
			synchronized (instance)
			{
				((NumberedEvent) object).setEventNumber(++eventCounter);
			}
	}

	private static EventBus getEventBus()
	{
		if (eventBus == null)
			throw new RuntimeException("Event bus uninitialized");
		// Serves only as the lock object for numbering.
		if (instance == null)
			instance = new EventBusService();
		return eventBus;
	}

	public static <T> T getEventSticky(Class<T> eventClass)
	{
		return getEventBus().getStickyEvent(eventClass);
	}

	/**
	 * Example: sticky A numbered 3 and sticky B numbered 5 give B. Classes that are not
	 * NumberedEvent are skipped, and null comes back when none has a sticky event.
	 */
	public static Object getLatestStickyEventForTypes(Class<?>... eventClasses)
	{
		NumberedEvent event = null;
		// Starts at the lowest int, so any numbered candidate wins the first comparison.
		int maxNumber = Integer.MIN_VALUE;
		for (Class<?> eventClass : eventClasses)
		{
			if (NumberedEvent.class.isAssignableFrom(eventClass))
			{
				NumberedEvent eventCandidate = (NumberedEvent) getEventSticky(eventClass);
				if (eventCandidate != null && maxNumber < eventCandidate.getEventNumber())
				{
					maxNumber = eventCandidate.getEventNumber();
					event = eventCandidate;
				}
			}
		}
		return event;
	}
}
