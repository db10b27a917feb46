package de.weltalor.umd.account;

import de.weltalor.umd.common.VerificationState;

/**
 * The phone number's verification as {@link AccountRepository} keeps it.
 */
public class RepositoryAccount {

    private final VerificationState verificationState;

    public RepositoryAccount(VerificationState verificationState) {
        this.verificationState = verificationState;
    }

    public VerificationState getVerificationState() {
        return verificationState;
    }

    /**
     * @return the bits of the verification state (see {@link VerificationState#getValue()}).
     */
    public int getVerificationFlags() {
        return verificationState.getValue();
    }

    /**
     * @return the details for a new test call: no result is known until the back end decides.
     */
    public RepositoryAccount getTestCallDetails() {
        return new RepositoryAccount(VerificationState.UNKNOWN);
    }

    /**
     * @return the details as they are.
     */
    public RepositoryAccount getAccountDetails() {
        return new RepositoryAccount(verificationState);
    }
}
