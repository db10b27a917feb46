package de.weltalor.umd.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SignalStrength;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's event bus. A handler registered for a type gets each event of that type as a message
 * on its own thread (the screens' handlers run on the main thread): obj is an {@link EventMessage},
 * the data is the event's bundle. A handler registered for SYSTEM_VALIDATION gets every event. The
 * bus keeps the state bits and the last event.
 */
public final class EventBus implements EventDispatcher {

    private static final EventBus INSTANCE = new EventBus();

    private final Map<Handler, Set<EventType>> handlers = new LinkedHashMap<Handler, Set<EventType>>();

    private int state = EventType.SENSOR_DISCONNECTED.getBit();

    private EventType lastEvent;

    private SignalStrength signalStrength;

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void register(Handler handler, EventType... types) {
        if (handler == null) {
            return;
        }
        Set<EventType> registered = handlers.get(handler);
        if (registered == null) {
            registered = EnumSet.noneOf(EventType.class);
            handlers.put(handler, registered);
        }
        for (EventType type : types) {
            registered.add(type);
        }
    }

    @Override
    public synchronized void unregister(Handler handler) {
        handlers.remove(handler);
    }

    @Override
    public void post(Context context, EventType type) {
        post(context, null, type);
    }

    @Override
    public synchronized void post(Context context, Bundle data, EventType type) {
        state |= type.getBit();
        if (type.getCounterpart() != null) {
            state &= ~type.getCounterpart().getBit();
        }
        lastEvent = type;
        for (Map.Entry<Handler, Set<EventType>> entry : handlers.entrySet()) {
            // the system validation follows every event
            if (entry.getValue().contains(type) || entry.getValue().contains(EventType.SYSTEM_VALIDATION)) {
                Message message = entry.getKey().obtainMessage(type.ordinal(), new EventMessage(type));
                if (data != null) {
                    message.setData(new Bundle(data));
                }
                message.sendToTarget();
            }
        }
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    @Override
    public synchronized EventType getLastEvent() {
        return lastEvent;
    }

    /**
     * @return the mobile network's signal strength reported last, null before the first report.
     */
    public synchronized SignalStrength getSignalStrength() {
        return signalStrength;
    }

    /**
     * Keeps the mobile network's signal strength and posts NETWORK_SIGNAL_STRENGTH_UPDATE with it
     * ("SignalStrength").
     */
    public void setSignalStrength(Context context, SignalStrength signalStrength) {
        synchronized (this) {
            this.signalStrength = signalStrength;
        }
        Bundle data = new Bundle();
        data.putParcelable("SignalStrength", signalStrength);
        post(context, data, EventType.NETWORK_SIGNAL_STRENGTH_UPDATE);
    }
}
