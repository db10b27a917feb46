package de.weltalor.umd.env.server;

import de.weltalor.umd.R;

/**
 * What a {@link ResultMessage} tells the back end, and where it goes: the function test's result,
 * or a request for the result the back end decided.
 */
public enum ResultType {

    FUNCTIONAL_TEST_RESULT(R.string.uri_function_test_result),
    FUNCTIONAL_TEST_POLL(R.string.uri_function_test_poll);

    private final int uri;

    ResultType(int uri) {
        this.uri = uri;
    }

    /**
     * @return the string resource of the request's address
     */
    public int getUri() {
        return uri;
    }
}
