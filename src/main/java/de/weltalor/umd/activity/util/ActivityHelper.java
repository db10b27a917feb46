package de.weltalor.umd.activity.util;

import android.app.Dialog;

/**
 * Small helpers for the screens.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Dismisses the dialog when it is shown.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
