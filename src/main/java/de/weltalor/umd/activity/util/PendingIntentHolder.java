package de.weltalor.umd.activity.util;

import android.os.Bundle;

/**
 * Keeps a screen's extras while it is paused, for its restart.
 */
public final class PendingIntentHolder {

    private static final PendingIntentHolder INSTANCE = new PendingIntentHolder();

    private Bundle extras;

    private PendingIntentHolder() {
    }

    public static PendingIntentHolder getInstance() {
        return INSTANCE;
    }

    public synchronized Bundle getExtras() {
        return extras;
    }

    public synchronized void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
