package de.weltalor.umd.net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request to the back end: its fields, sent as a JSON object.
 */
public abstract class ServerRequest {

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    protected void put(String name, Object value) {
        fields.put(name, value);
    }

    /**
     * @return the fields as a JSON object; a field without a value is sent as null.
     */
    public JSONObject toJson() {
        return new JSONObject(fields);
    }
}
