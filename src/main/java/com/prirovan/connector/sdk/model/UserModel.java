package com.prirovan.connector.sdk.model;

/**
 * The User domain model. This is the basic user managemeent
 * storage holder allowing to manage the access to shared preferences.
 * This encapsulate the model class from the dependency of the
 * store data maintainance.
 */
public class UserModel {

    /**
     * The preference store access.
     */
    private PreferenceStore<String, String> store;

    /**
     * Instantiates a new User model.
     *
     * @param preferenceStore the user account
     * @hide
     */
    public UserModel(PreferenceStore<String, String> preferenceStore) {
        // Every getter and setter goes straight to this store, so values are read fresh each time
        // and nothing is cached here.
        this.store = preferenceStore;
    }

    /**
     * Gets user id.
     *
     * @return the user id
     * @hide
     */
    public String getUserId() {
        // Returns null when nothing is stored under the key.
        return store.get(ParameterConstant.USER_ID);
    }

    /**
     * Sets user id.
     *
     * @param userId the user id
     * @hide
     */
    final void setUserId(String userId) {
        // Setters are package-private so only the model package, chiefly ModelContext after a
        // successful response, can change stored credentials.
        store.put(ParameterConstant.USER_ID, userId);
    }

    /**
     * Gets tracking id.
     *
     * @return the tracking id
     * @hide
     */
    public String getTrackingId() {
        return store.get(ParameterConstant.TRACKING_ID);
    }

    /**
     * Sets tracking id.
     *
     * @param trackingId the tracking id
     * @hide
     */
    final void setTrackingId(String trackingId) {
        store.put(ParameterConstant.TRACKING_ID, trackingId);
    }

    /**
     * Gets login ticket.
     *
     * @return the login ticket
     * @hide
     */
    public String getLoginTicket() {
        return store.get(ParameterConstant.LOGIN_TICKET);
    }

    /**
     * Sets login ticket.
     *
     * @param loginTicket the login ticket
     * @hide
     */
    final void setLoginTicket(String loginTicket) {
        store.put(ParameterConstant.LOGIN_TICKET, loginTicket);
    }

    /**
     * Gets session id.
     *
     * @return the session id
     * @hide
     */
    public String getSessionId() {
        return store.get(ParameterConstant.SESSION_ID);
    }

    /**
     * Sets session id.
     *
     * @param sessionId the session id
     * @hide
     */
    final void setSessionId(String sessionId) {
        store.put(ParameterConstant.SESSION_ID, sessionId);
    }

    /**
     * @return String the current session service Id for future requests.
     */
    public String getSessionServiceId() {
        return store.get(ParameterConstant.SESSION_SERVICE_ID);
    }

    /**
     * @param sessionId the session service Id for future requests to be stored.
     * @hide
     */
    final void setSessionServiceId(String sessionId) {
        store.put(ParameterConstant.SESSION_SERVICE_ID, sessionId);
    }

    /**
     * Gets service ticket.
     *
     * @return the service ticket
     * @hide
     */
    public String getServiceTicket() {
        return store.get(ParameterConstant.SERVICE_TICKET);
    }

    /**
     * @param serviceTicket the service ticket for future requests to be stored.
     * @hide
     */
    final void setServiceTicket(String serviceTicket) {
        store.put(ParameterConstant.SERVICE_TICKET, serviceTicket);
    }
}
