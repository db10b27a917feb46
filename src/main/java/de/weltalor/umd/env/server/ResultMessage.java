package de.weltalor.umd.env.server;

import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.net.ServerRequest;

/**
 * A message about the function test to the back end, sent by {@link TestResultSender} for the
 * active account.
 */
public class ResultMessage extends ServerRequest {

    private ResultType type;

    private ResultMessage() {
    }

    public ResultType getType() {
        return type;
    }

    /**
     * Names the account the message is about.
     */
    void setAccount(UserAccount account) {
        put("userName", account.getUserName());
        put("token", account.getToken());
    }

    public static class Builder {

        private final ResultMessage message = new ResultMessage();

        /**
         * @param success whether the test call went through
         */
        public Builder setSuccess(Boolean success) {
            message.put("success", success);
            return this;
        }

        public Builder setType(ResultType type) {
            message.type = type;
            message.put("type", type.name());
            return this;
        }

        public ResultMessage build() {
            return message;
        }
    }
}
