package com.branenia.sdk.push;

/**
 * The {@link AndroidNotificationData} class encapsulates the Android specified
 * notification data 
 */
public class AndroidNotificationData {

    /** 
     * The collapse key
     */
    private String collapseKey;

    /**
     * Delay while idle setting.
     */
    private boolean delayWhileIdle;

    /** 
     * Time to live setting
     */
    private int ttl;

    public String getCollapseKey() {
        return collapseKey;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public boolean getDelayWhileIdle() {
        return delayWhileIdle;
    }

    public void setDelayWhileIdle(boolean delayWhileIdle) {
        this.delayWhileIdle = delayWhileIdle;
    }
    /**
     * Sent as google_timeToLive by PushNotification.sendMessage. A value never set goes out as
     * "0", and delayWhileIdle as "false".
     */
    public int getTTL() {
        return ttl;
    }

    public void setTTL(int ttl) {
        this.ttl = ttl;
    }
}
