package de.weltalor.umd.activity.util;

import android.content.Context;

/**
 * Sets up the app's shared parts once, at the start.
 */
public final class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    private Context context;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }
}
