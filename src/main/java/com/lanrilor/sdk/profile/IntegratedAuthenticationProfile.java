package com.lanrilor.sdk.profile;

import java.util.List;

/**
 * The agent's integrated authentication profile, read from its JSON.
 */
public class IntegratedAuthenticationProfile {
    private List<String> allowedSites;
    private boolean useEnrollmentCredentials;

    public List<String> getAllowedSites() {
        return allowedSites;
    }

    public boolean isUseEnrollmentCredentials() {
        return useEnrollmentCredentials;
    }
}
