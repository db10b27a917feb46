package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * The event bus handler of one screen. It runs on the main thread and hands each event on to the
 * screen's {@link MessageHandler#handleMessage(View, Message)} while it is active and the screen is
 * open. A screen keeps it
 * in a static field and hands it back on its next creation, which binds it to the new screen.
 */
public class LoadingOverlay extends Handler {

    private Activity activity;

    private View contentView;

    private boolean active = true;

    private LoadingOverlay() {
        super(Looper.getMainLooper());
    }

    /**
     * @return the previous overlay bound to the given screen, or a new one when there is none.
     */
    public static LoadingOverlay attach(Activity activity, View contentView, LoadingOverlay previous) {
        LoadingOverlay overlay = previous != null ? previous : new LoadingOverlay();
        overlay.activity = activity;
        overlay.contentView = contentView;
        return overlay;
    }

    /**
     * @return true when the overlay is bound to the given screen, false when another has taken it over.
     */
    public boolean isAttachedTo(Activity activity) {
        return this.activity == activity;
    }

    public LoadingOverlay setActive(boolean active) {
        this.active = active;
        return this;
    }

    @Override
    public void handleMessage(Message message) {
        // a screen that is closing or gone handles nothing
        if (active && activity instanceof MessageHandler && !activity.isFinishing() && !activity.isDestroyed()) {
            ((MessageHandler) activity).handleMessage(contentView, message);
        }
    }
}
