// Stand-in for Google Play services' licence text call (not part of the app; no served version of
// Play services has it): e.b(Context) returns the placeholder text of licences.txt beside this file.

package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Play services' open-source licence text, here the text that this stand-in ships. */
public final class e {

    private e() {
    }

    /**
     * @return the licence text, null when it can't be read.
     */
    public static String b(Context context) {
        try (InputStream in = e.class.getResourceAsStream("licences.txt")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.w("PlayServicesLicences", ex.getMessage(), ex);
            return null;
        }
    }
}
