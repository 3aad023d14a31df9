package com.calnera.infra.ws.keymgt.def;

import java.util.GregorianCalendar;

/**
 * Simple objects to describe the filtering options used when searching keys.
 * 
 * 
 */
public class SearchFilter {
    /**
     * Every criterion starts null and the setters accept null. Calendars are stored by reference,
     * so changing a GregorianCalendar after setting it changes this filter too.
     */
    private String appID;

    private String keyUser;

    /**
     * Nothing here checks that createdBefore is later than createdAfter, or expiresBefore later
     * than expiresAfter; an inverted range is stored as given.
     */
    private GregorianCalendar createdBefore;

    private GregorianCalendar createdAfter;

    private GregorianCalendar expiresBefore;

    private GregorianCalendar expiresAfter;

    /**
     * @return Returns the appID.
     */
    public String getAppID() {
        return this.appID;
    }

    /**
     * @param appID
     *            The appID to set.
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @return Returns the createdAfter.
     */
    public GregorianCalendar getCreatedAfter() {
        return this.createdAfter;
    }

    /**
     * @param createdAfter
     *            The createdAfter to set.
     */
    public void setCreatedAfter(GregorianCalendar createdAfter) {
        this.createdAfter = createdAfter;
    }

    /**
     * @return Returns the createdBefore.
     */
    public GregorianCalendar getCreatedBefore() {
        return this.createdBefore;
    }

    /**
     * @param createdBefore
     *            The createdBefore to set.
     */
    public void setCreatedBefore(GregorianCalendar createdBefore) {
        this.createdBefore = createdBefore;
    }

    /**
     * @return Returns the expiresAfter.
     */
    public GregorianCalendar getExpiresAfter() {
        return this.expiresAfter;
    }

    /**
     * @param expiresAfter
     *            The expiresAfter to set.
     */
    public void setExpiresAfter(GregorianCalendar expiresAfter) {
        this.expiresAfter = expiresAfter;
    }

    /**
     * @return Returns the expiresBefore.
     */
    public GregorianCalendar getExpiresBefore() {
        return this.expiresBefore;
    }

    /**
     * @param expiresBefore
     *            The expiresBefore to set.
     */
    public void setExpiresBefore(GregorianCalendar expiresBefore) {
        this.expiresBefore = expiresBefore;
    }

    /**
     * @return Returns the keyUser.
     */
    public String getKeyUser() {
        return this.keyUser;
    }

    /**
     * @param keyUser
     *            The keyUser to set.
     */
    public void setKeyUser(String keyUser) {
        this.keyUser = keyUser;
    }

}
