package com.lanrilor.sdk.profile;

/**
 * The agent's passcode policy, read from its JSON.
 */
public class PasscodePolicy {
    private int minLength;
    private boolean requireAlphanumeric;
    private int maxFailedAttempts;
    private int expirationDays;

    public int getMinLength() {
        return minLength;
    }

    public boolean isRequireAlphanumeric() {
        return requireAlphanumeric;
    }

    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public int getExpirationDays() {
        return expirationDays;
    }
}
