package com.lanrilor.sdk.profile;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds key/value analytics events for one session, tagged with a session UUID and bundle details.
 * The event list stays null until the first event is queued or after a reset.
 */
public class AnalyticsEventQueue
{

    /**
     * Field for storing the list of queued analytics events
     */
    private List<AnalyticsEvent> analyticsEventQueue = null;
    /**
     * UUID from which the session UUID of a new queue is taken.
     */
    private static UUID uuid;
    private static final String TAG = "AnalyticsEventQueue";
    
    private String sessionUUID;
    private String bundleId;
    private String bundleVersion;
    private String bundleName;
    
    /**
     * Contructor
     */
    public AnalyticsEventQueue() {
        
        // sessionUUID is always null at this point in a new instance, so every construction draws
        // a fresh random UUID into the shared static field.
        if(sessionUUID == null)
        {
            uuid = UUID.randomUUID();
        }
        
        // Taken from the static field, so it reflects the latest construction;
        // formEventQueuefromJson overwrites it from the JSON.
        sessionUUID = uuid.toString();
    }
    
    /**
     * Creates the list lazily on the first call; always returns true, since the list is non-null
     * after the check.
     */
    public boolean queueAnalyticsEvent(String key, String value){

        if(analyticsEventQueue == null){
            analyticsEventQueue = new ArrayList<AnalyticsEvent>();
        }
        
        if(analyticsEventQueue!= null)
        {
            // create an AnalyticValue and add it to the queue
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(key, value);
            analyticsEventQueue.add(analyticsEvent);
            return true;
        }
        // shouldn't really get here
        return false;   
    }
    
    /**
     * Reset the queue to start collecting analytic values again
     */
    public boolean resetAnalyticsEventQueue()
    {
        // Drops the list instead of clearing it, so getList returns null and getCount throws until
        // another event is queued.
        analyticsEventQueue = null;
        return true;
    }

    /**
     * Return the analytic values list
     */
    public List<AnalyticsEvent> getList(){
         return analyticsEventQueue;
    }
    
    /**
     * Get the count
     */
    public int getCount(){
        // The list is null before the first event and after a reset: no events.
        return analyticsEventQueue == null ? 0 : analyticsEventQueue.size();
    }
    
    /**
     * Get the UUID
     */
    public String getSessionUUID(){
        return sessionUUID;
    }
    
    /**
     * @return the bundleId
     */
    public String getBundleId() {
        return bundleId;
    }

    /**
     * @param bundleId the bundleId to set
     */
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * @return the bundleVersion
     */
    public String getBundleVersion() {
        return bundleVersion;
    }

    /**
     * @param bundleVersion the bundleVersion to set
     */
    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }
    
    /**
     * @return the bundleName
     */
    public String getBundleName() {
        return bundleName;
    }

    /**
     * @param bundleName the bundleName to set
     */
    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }
    
    /**
     * Method for adding the new AnalyticsEvent object to the queue
     * @param analyticsEvent
     */
    private boolean queueAnalyticsEvent(AnalyticsEvent analyticsEvent)
    {
        if(analyticsEventQueue == null){
            analyticsEventQueue = new ArrayList<AnalyticsEvent>();
        }
        
        if(analyticsEventQueue!= null)
        {
            analyticsEventQueue.add(analyticsEvent);
            return true;
        }
        
        // shouldn't really get here
        return false;   
    }
    
    /**
	 * This method is used for forming the AnalyticsEventQueue from its JSON String format 
	 * 
	 * @param analyticsEventQString
	 *            A string representation of the JSONObject of
	 *            AnalyticsEventQueue object
	 * @return AnalyticsEventQueue object
	 */
    public static AnalyticsEventQueue formEventQueuefromJson(String analyticsEventQString)
    {
        // Building the queue first gives it a random session UUID, which the parsed one replaces
        // only if "sessionUUID" is present.
        AnalyticsEventQueue analyticsEventQueue = new AnalyticsEventQueue();
        try
        {
            // create an JSON object from the AnalyticsEventQueue string
            JSONObject aevJson = new JSONObject(analyticsEventQString);
            
            // get the SessionUUID
            analyticsEventQueue.setSessionUUID(aevJson.getString("sessionUUID"));
            
            /*
             * Retrieve the analyticsEventQueue array and add each analyticsEvent to of AnalyticsEventQueue object
             */
            JSONArray aev = aevJson.optJSONArray("analyticsEventQueue");
            
            
            // A missing or empty "analyticsEventQueue" array leaves the event list null.
            if(aev != null && aev.length() > 0){
            
                for(int i=0, len=aev.length(); i < len; i++)
                {     
                    JSONObject jsonObject = aev.getJSONObject(i);
                    
                    String analyticsKey = jsonObject.getString("analyticsKey");
                    String analyticsValue = jsonObject.getString("analyticsValue");
                    // The stored date is read back as is; an event built without it would keep
                    // whatever date AnalyticsEvent gives it by default.
                    long analyticsEventDate = jsonObject.getLong("date");
                    
                    AnalyticsEvent ae = new AnalyticsEvent(analyticsKey, analyticsValue);
                    ae.setDate(analyticsEventDate);
                    
                    analyticsEventQueue.queueAnalyticsEvent(ae);
                }
            }
            
            
        }
        catch (JSONException e)
        {
            // Any missing field or bad JSON stops the parse here; events already added stay, and
            // the partly filled queue is still returned.
            e.printStackTrace();
            Log.e(TAG, "Error parsing the json string back to analyticsEventQueue object. " + e);
        }
        
        return analyticsEventQueue;
    }
}
