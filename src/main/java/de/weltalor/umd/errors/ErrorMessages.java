package de.weltalor.umd.errors;

import android.content.Context;
import android.os.Bundle;

import de.weltalor.umd.R;

/**
 * The texts of the sensor's information events.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * @param info the event's data: "message", and "code" for one the sensor sent
     * @return the text to show, null for an event without a message
     */
    public static String format(Context context, Bundle info) {
        String message = info != null ? info.getString("message") : null;
        if (message == null || message.trim().isEmpty()) {
            return null;
        }
        return info.containsKey("code") ? context.getString(R.string.sensor_information_code, message, info.getInt("code"))
                : message;
    }
}
