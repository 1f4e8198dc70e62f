package com.branenia.sdk.push;

/**
 * The {@link IOSNotificationData} class encapsulates the iOS specific
 * notification data
 */
public class IOSNotificationData {

    /**
     * The alert text
     */
    private String alert;

    /**
     * The badge, sent as text
     */
    private String badge;

    /**
     * The sound name
     */
    private String sound;

    /**
     * Expiry setting, sent as apple_expiry
     */
    private int expiry;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }
}
