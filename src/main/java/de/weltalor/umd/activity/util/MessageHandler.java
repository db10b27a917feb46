package de.weltalor.umd.activity.util;

import android.os.Message;
import android.view.View;

/**
 * A screen that handles the bus events its {@link LoadingOverlay} hands on.
 */
public interface MessageHandler {

    /**
     * @param contentView the screen's content view
     * @param message the event: obj is an EventMessage, the data is the event's bundle
     */
    void handleMessage(View contentView, Message message);
}
