package com.lanrilor.sdk.profile;

/**
 * The agent (anchor app) status: its version, SSO mode and enrolment, read from its JSON.
 */
public class AnchorAppStatus {
    private String version;
    private boolean ssoMode;
    private boolean enrolled;

    public String getVersion() {
        return version;
    }

    public boolean isSsoMode() {
        return ssoMode;
    }

    public boolean isEnrolled() {
        return enrolled;
    }
}
