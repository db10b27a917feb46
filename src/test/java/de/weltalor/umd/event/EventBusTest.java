/*
 * Checks the bit state that EventBus keeps for paired event types, and the delivery of posted
 * events to registered handlers. The bus is a singleton shared by all tests, so the handler is
 * unregistered after each one. The handler records a copy of each message and the thread it ran
 * on, which lets a test check the type, the data and the main-thread delivery.
 */
package de.weltalor.umd.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final EventBus bus = EventBus.getInstance();

    private final List<Message> received = new ArrayList<Message>();

    private final List<Thread> threads = new ArrayList<Thread>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The looper recycles a message once it is handled, so a copy is kept.
            received.add(Message.obtain(message));
            threads.add(Thread.currentThread());
        }
    };

    @After
    public void unregister() {
        bus.unregister(handler);
    }

    @Test
    public void aPairedTypeSetsItsBitAndClearsTheOther() {
        // Posting one type of a pair sets its bit and clears its partner's bit.
        bus.post(null, EventType.SENSOR_CONNECTED);
        assertTrue(EventType.isSet(bus.getState(), EventType.SENSOR_CONNECTED));
        assertFalse(EventType.isSet(bus.getState(), EventType.SENSOR_DISCONNECTED));

        // A type from another pair is posted to show that its bit survives the later change.
        bus.post(null, EventType.INTERNATIONAL_POSITION);
        bus.post(null, EventType.SENSOR_DISCONNECTED);
        assertFalse(EventType.isSet(bus.getState(), EventType.SENSOR_CONNECTED));
        assertTrue(EventType.isSet(bus.getState(), EventType.SENSOR_DISCONNECTED));
        assertTrue("other pairs keep their bit", EventType.isSet(bus.getState(), EventType.INTERNATIONAL_POSITION));
        assertTrue(EventType.matches(bus.getLastEvent(), EventType.SENSOR_DISCONNECTED));
        assertFalse(EventType.matches(bus.getLastEvent(), EventType.SENSOR_CONNECTED));
    }

    @Test
    public void onlyTheRegisteredTypesReachTheHandlerOnTheMainThreadUntilItUnregisters() throws Exception {
        bus.register(handler, EventType.USER_CHANGED);
        final Bundle data = new Bundle();
        data.putString("key", "value");
        // The posts come from a background thread, which is joined before the main looper is
        // drained, so delivery crosses threads.
        Thread poster = new Thread() {
            @Override
            public void run() {
                bus.post(null, data, EventType.USER_CHANGED);
                bus.post(null, EventType.ACCOUNT_DATA_CHANGED_MESSAGE);
            }
        };
        poster.start();
        poster.join();
        ShadowLooper.idleMainLooper();

        // ACCOUNT_DATA_CHANGED_MESSAGE was not registered, so only USER_CHANGED arrives.
        assertEquals(1, received.size());
        assertSame(EventType.USER_CHANGED, ((EventMessage) received.get(0).obj).getType());
        assertEquals("value", received.get(0).getData().getString("key"));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        bus.unregister(handler);
        bus.post(null, EventType.USER_CHANGED);
        ShadowLooper.idleMainLooper();
        // After unregistering, a further post adds nothing.
        assertEquals(1, received.size());
    }
}
