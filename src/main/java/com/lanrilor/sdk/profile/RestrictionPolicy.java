package com.lanrilor.sdk.profile;

/**
 * The agent's restriction policy, read from its JSON.
 */
public class RestrictionPolicy {
    private boolean preventCopyPaste;
    private boolean preventCamera;
    private boolean preventScreenCapture;

    public boolean isPreventCopyPaste() {
        return preventCopyPaste;
    }

    public boolean isPreventCamera() {
        return preventCamera;
    }

    public boolean isPreventScreenCapture() {
        return preventScreenCapture;
    }
}
