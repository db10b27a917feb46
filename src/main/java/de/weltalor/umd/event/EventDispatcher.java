package de.weltalor.umd.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Hands events on to the registered handlers and keeps the state they make.
 */
public interface EventDispatcher {

    void register(Handler handler, EventType... types);

    void unregister(Handler handler);

    void post(Context context, EventType type);

    void post(Context context, Bundle data, EventType type);

    /**
     * @return the bits of the current state, see {@link EventType#isSet(int, EventType)}.
     */
    int getState();

    EventType getLastEvent();
}
