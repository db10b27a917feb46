package de.weltalor.umd.activity.util;

/**
 * Account data whose terms the user accepts or declines.
 */
public interface AccountData {

    void setUsageTermsAccepted(boolean accepted);

    void setSecurityTermsAccepted(boolean accepted);
}
