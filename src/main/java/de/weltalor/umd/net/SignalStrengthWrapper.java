package de.weltalor.umd.net;

import android.telephony.SignalStrength;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mobile network's signal strength as a request sends it.
 */
public class SignalStrengthWrapper {

    private final SignalStrength signalStrength;

    public SignalStrengthWrapper(SignalStrength signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * @return the level (0 none to 4 great) and whether the network is GSM
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("level", signalStrength.getLevel()).put("gsm", signalStrength.isGsm());
    }
}
