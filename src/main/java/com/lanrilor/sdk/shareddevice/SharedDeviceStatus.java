package com.lanrilor.sdk.shareddevice;

/**
 * A shared device's checkout state, read from the agent's JSON.
 */
public class SharedDeviceStatus {
    private boolean checkedOut;
    private String userName;
    private String groupId;

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupId() {
        return groupId;
    }
}
