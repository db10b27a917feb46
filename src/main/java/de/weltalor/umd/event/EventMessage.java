package de.weltalor.umd.event;

/**
 * What a handler gets as the obj of the message of an event.
 */
public class EventMessage {

    private final EventType type;

    public EventMessage(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
