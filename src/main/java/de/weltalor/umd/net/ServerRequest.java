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

    /**
     * Builds a request that a user sends with his user id and token.
     *
     * @param <R> the request
     * @param <B> the builder itself
     */
    public abstract static class UserRequestBuilder<R extends ServerRequest, B extends UserRequestBuilder<R, B>> {

        protected final R request;

        protected UserRequestBuilder(R request) {
            this.request = request;
        }

        public B setUserId(Long userId) {
            request.put("userId", userId);
            return self();
        }

        public B setToken(String token) {
            request.put("token", token);
            return self();
        }

        public R build() {
            return request;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
