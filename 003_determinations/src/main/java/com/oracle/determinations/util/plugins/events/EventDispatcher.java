/*
 * Calls handler objects' handleEvent(Object sender, event) method reflectively when an event is
 * fired. The constructor checks each event-class-to-handler-interface pair and fills the two
 * lookup maps, which nothing later modifies. registerHandler then files handler instances under
 * each event whose handler interface the instance implements. fireEvent invokes the handlers filed
 * under the event's exact runtime class, in registration order. A read-write lock lets several
 * fires run at once while registration and deregistration get exclusive access.
 */
package com.oracle.determinations.util.plugins.events;

import com.oracle.determinations.util.plugins.events.handlers.EventHandler;
import com.oracle.determinations.util.reflection.ClassWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EventDispatcher {
	private static final String HANDLE_METHOD = "handleEvent";

	/**
	 * Handler instances per event class; each list is created on the first registration for that
	 * event.
	 */
	private Map<Class<?>, ArrayList<EventHandler>> handlerRegistry = null;
	private Map<Class<?>, ClassWrapper> eventToHandlerInterface = null;
	/**
	 * Reverse of eventToHandlerInterface, used to find which event a handler belongs to.
	 */
	private Map<Class<?>, Class<?>> handlerToEventInterface = null;

	/**
	 * With an empty map no events are known, so every registerHandler and fireEvent call on this
	 * instance throws IllegalArgumentException.
	 */
	public EventDispatcher() {
		this(new HashMap<Class<?>, Class<?>>());
	}

	ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	public EventDispatcher(Map<Class<?>, Class<?>> eventsAndHandlers) {
		handlerToEventInterface = new HashMap<>(eventsAndHandlers.size());
		eventToHandlerInterface = new HashMap<>(eventsAndHandlers.size());
		handlerRegistry = new HashMap<>(eventsAndHandlers.size());

		Iterator<Entry<Class<?>, Class<?>>> entryIter = eventsAndHandlers.entrySet().iterator();
		while (entryIter.hasNext()) {
			Entry<Class<?>, Class<?>> entry = entryIter.next();
			Class<?> eventClass = entry.getKey();
			Class<?> handlerClass = entry.getValue();

			ClassWrapper eventClsWrapper = new ClassWrapper(eventClass);
			ClassWrapper handlerClsWrapper = new ClassWrapper(handlerClass);

			if (!Event.class.isAssignableFrom(eventClass)) {
				throw new IllegalArgumentException("Expected concrete subclass of Event- ensure " + eventClsWrapper.getCanonicalName() + " is descendant class of Event.");
			}

			if (!EventHandler.class.isAssignableFrom(handlerClass)) {
				throw new IllegalArgumentException("Expected concrete implementation class of EventHandler- ensure " + handlerClsWrapper.getCanonicalName() + " is concrete implementation class of EventHandler.");
			}

			// Rejects the pair unless the handler interface has a void handleEvent taking Object
			// and exactly this event class, the signature fireEvent later invokes.
			if (!handlerClsWrapper.hasMethod(HANDLE_METHOD, ClassWrapper.getVoidType(), new Class<?>[] {Object.class, eventClass}, true)) {
				throw new IllegalArgumentException("Event handler interface \"" + handlerClsWrapper.getCanonicalName() + "\" must implement method \"" +
								" void " + HANDLE_METHOD + "(Object sender, " + eventClsWrapper.getCanonicalName() + " event)\"");
			}

			handlerToEventInterface.put(handlerClass, eventClass);
			eventToHandlerInterface.put(eventClass, handlerClsWrapper);
		}
	}

	public void registerHandler(EventHandler handler) {
		rwLock.writeLock().lock();

		// Find registration for this handler
		// A registered handler type may be an ancestor of the handler's class -> need to iterate through registered types
		try {
			boolean found = false;
			Iterator<Entry<Class<?>, Class<?>>> entryIter = handlerToEventInterface.entrySet().iterator();
			while (entryIter.hasNext()) {
				Entry<Class<?>, Class<?>> entry = entryIter.next();
				Class<?> cls = entry.getKey();
				// A handler implementing several registered interfaces is added under each
				// matching event, and registering the same instance twice adds it twice, so it is
				// then called twice per event.
				if (cls.isAssignableFrom(handler.getClass())) {
					found = true;
					Class<?> event = entry.getValue();
					ArrayList<EventHandler> allHandlers = handlerRegistry.get(event);
					if(allHandlers == null) {
						allHandlers = new ArrayList<>();
						handlerRegistry.put(event, allHandlers);
					}
					allHandlers.add(handler);
				}
			}
			// Because the exception is thrown only after the loop, nothing has been added when it
			// fires.
			if (!found) {
				throw new IllegalArgumentException("There is no registered event for this handler");
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	public void deregisterHandlers(Class<?> handlerInterface) {
		rwLock.writeLock().lock();
		try {
			// The key must be the registered interface itself, not an implementing class, and the
			// whole handler list for that event is dropped.
			Class<?> eventClass = handlerToEventInterface.get(handlerInterface);
			if (eventClass != null && handlerRegistry.containsKey(eventClass)) {
				handlerRegistry.remove(eventClass);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	public void fireEvent(Object sender, Event event) {
		rwLock.readLock().lock();
		try {
			Class<? extends Event> eventClass = event.getClass();
			ClassWrapper handlerWrapper = eventToHandlerInterface.get(eventClass);

			// Lookup is by exact class, so a subclass of a mapped event class fails here unless it
			// is mapped itself.
			if(handlerWrapper == null) {
				throw new IllegalArgumentException("No handler registered for event: " + event.getClass().toString());
			}
			ArrayList<EventHandler> handlers = handlerRegistry.get(eventClass);

			// A mapped event with no registered handlers returns without doing anything.
			if(handlers != null) {
				Iterator<EventHandler> handlerIter = handlers.iterator();
				while(handlerIter.hasNext()) {
					EventHandler handlerObject = handlerIter.next();

					// Each handler is invoked separately, so an exception from one is swallowed
					// and the remaining handlers still run.
					try {
						handlerWrapper.invokeMethod(handlerObject, HANDLE_METHOD,
										ClassWrapper.getVoidType(),
										new Class[] {Object.class, event.getClass()},
										new Object[] {sender, event}, true);
					} catch (Throwable t) {
						// Failures of individual handlers are ignored; the handler signature
						// was sanity-checked in the constructor.
					}
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}
	}
}
