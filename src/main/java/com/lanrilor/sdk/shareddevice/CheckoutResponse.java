package com.lanrilor.sdk.shareddevice;

/**
 * <p>DTO representing the Shared Device checkout response.
 */
public class CheckoutResponse {
    /**
     * Field names start with a capital letter, matching the keys of the checkout response;
     * renaming them could break any mapping that goes by field name.
     */
    private int EulaContentId;
    private String EulaContent;
    private int Status;
    private String Message;

    /**
     * Create a new instance of CheckoutResponse
     *
     * @param eulaContentId the eula id of the checkout response
     * @param eulaContent the eula text of the checkout response
     * @param status the status of checkout response
     * @param message additional information regarding the checkout response
     */
    public CheckoutResponse(int eulaContentId, String eulaContent, int status, String message){
        // All values are stored as given with no checks; eulaContent and message may be null.
        EulaContentId = eulaContentId;
        EulaContent = eulaContent;
        Status = status;
        Message = message;
    }

    /**
     * Get the eula id of the checkout response
     * @return checkout response eula id
     */
    public int getEulaContentId() {
        return EulaContentId;
    }

    /**
     * Get the eula text of the checkout response
     * @return checkout response eula text
     */
    public String getEulaContent() {
        return EulaContent;
    }

    /**
     * Get the status of checkout response
     * @return checkout response status
     */
    public int getStatus() {
        return Status;
    }

    /**
     * Get the additional information regarding the checkout response
     * @return checkout response message (optional)
     */
    public String getMessage() {
        return Message;
    }
}
