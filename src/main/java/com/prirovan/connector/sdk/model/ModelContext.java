package com.prirovan.connector.sdk.model;

import android.content.Context;

import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.parser.JsonParser;
import com.prirovan.connector.sdk.parser.Parser;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.prirovan.connector.sdk.web.UriDirector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Storage access class that interact with basic user objects such as
 * {@link PreferenceStore} or {@link UserModel} and domain/action object {@link TrackEntity}
 * The model context has the function to contain the minimum interaction
 * with the external core (e.g. user session on shared preferences or json handling).
 * Use this class for example to interact with persistence layers.
 */
public class ModelContext {

    /**
     * Storage entity to read write.
     */
    private PreferenceStore<String, String> account;

    /**
     * Entity for the user model to have an direct access on the user data.
     */
    private UserModel userModel;

    /**
     * Wrapper for encapsulated json parser.
     */
    private Parser<String> parser;

    /**
     * This object represents a complete batch container with the tracking information.
     */
    private JSONArray trackEntities;

    /**
     * This instance is used to initialize the storage and parser mechanisms.
     *
     * @param context the application context for android SDK usage (activity)
     * @Link PreferenceStore
     * @Link UserModel
     * @Link Parser
     */
    public ModelContext(Context context) {
        // The store is created first because the user model reads and writes through this same
        // instance.
        this.account = new SharedPreferenceStore(context);
        this.userModel = new UserModel(account);
        this.parser = new JsonParser();
    }

    /**
     * This is the user account storage object incorporate with acount specific object getter
     * from shared preferences.
     *
     * @return user model
     * @hide
     */
    public UserModel getUserModel() {
        return userModel;
    }

    /**
     * Sets service ticket for current session.
     *
     * @param serviceTicket the service ticket
     * @hide
     */
    public void setServiceTicket(String serviceTicket) {
        userModel.setServiceTicket(serviceTicket);
    }

    /**
     * Sets session service id for current session.
     *
     * @param sessionServiceId the session service id
     * @hide
     */
    public void setSessionServiceId(String sessionServiceId) {
        userModel.setSessionServiceId(sessionServiceId);
    }

    /**
     * Add track to the internal array to track batch operations.
     * A null entity resets the batch.
     *
     * @hide
     */
    public void addTrackEntity(TrackEntity entity) throws PreferencesException {
        // A null entity discards the whole pending batch rather than adding an entry.
        if (entity == null) {
            trackEntities = null;
            return;
        }

        // The array is created lazily, so getTrackEntities returns null until the first entity is
        // added or after a reset.
        if (trackEntities == null) {
            trackEntities = new JSONArray();
        }

        // Only the entity's Event parameters go into the batch, one element per call, and
        // duplicates are kept.
        trackEntities.put(entity.getParams(TrackEntity.Event.class));
    }

    /**
     * the trackEntites member
     *
     * @hide
     */
    public JSONArray getTrackEntities() {
        return trackEntities;
    }

    /**
     * Deletes everything from shared preferences
     *
     * @hide
     */
    public void deleteAll() {
        account.clear();
    }

    /**
     * This poke method executes a method on the connector side and enables the set of account section when
     * call directors indicate account flow. This act as a synchronization between the execution of the task and the
     * account setter method. The type is important the SDK works with user access type data in case of a successful
     * network sdk response.
     *
     * @param callDirector the api endpoint (object description)
     * @param response     the incoming response
     * @param success      evaluation if success -> then perform the account setter
     * @hide
     */
    public void perform(UriDirector callDirector, String response, boolean success) {

        // Failed responses never touch stored account data.
        if (!success) {
            return;
        }

        switch (callDirector) {
            case REGISTER_DEVICE:
                String trackingId = parser.parse(response, ParameterConstant.TRACKING_ID);
                userModel.setTrackingId(trackingId);
                break;
            case REGISTER_ACCOUNT:
                // The user id is parsed before the store is cleared, so it survives the wipe when
                // set afterwards.
                String userId = parser.parse(response, ParameterConstant.USER, ParameterConstant.ID);
                // remove everything except the tracking id
                account.removeExcept(ParameterConstant.TRACKING_ID);
                userModel.setUserId(userId);
                break;
            case AUTH_LOGIN_TICKET:
                String loginTicket = parser.parse(response, ParameterConstant.DATA, ParameterConstant.LOGIN_TICKET);
                userModel.setLoginTicket(loginTicket);
                break;
            case AUTH_SESSION_GLOBAL:
                // Both ids sit under different objects in the same response: session.id and
                // user.id.
                String sessionId = parser.parse(response, ParameterConstant.SESSION, ParameterConstant.ID);
                String userId2 = parser.parse(response, ParameterConstant.USER, ParameterConstant.ID);
                userModel.setSessionId(sessionId);
                userModel.setUserId(userId2);
                break;
            case AUTH_SESSION_GLOBAL_TERMINATE:
                // Terminating a global session, terminating a service session and deleting the
                // account all wipe everything except the tracking id.
                account.removeExcept(ParameterConstant.TRACKING_ID);
                break;
            case AUTH_SERVICE_TICKET:
                String serviceTicket = parser.parse(response, ParameterConstant.DATA, ParameterConstant.SERVICE_TICKET);
                userModel.setServiceTicket(serviceTicket);
                break;
            case AUTH_SERVICE_SESSION:
                String sessionServiceId = parser.parse(response, ParameterConstant.SESSION, ParameterConstant.ID);
                userModel.setSessionServiceId(sessionServiceId);
                break;
            case AUTH_SERVICE_SESSION_TERMINATE:
                account.removeExcept(ParameterConstant.TRACKING_ID);
                break;
            case USER_ACCOUNT_DELETE:
                account.removeExcept(ParameterConstant.TRACKING_ID);
                break;
            default:
                break;
        }
    }

    /**
     * Performs the calldirector with the appropriated action
     *
     * @param callDirector the call director
     * @param collector    the request obj
     * @hide
     */
    public void perform(UriDirector callDirector, TypeCollector<TrackEntity> collector) {

        // An unsuccessful request leaves its type unset.
        if (!collector.isSuccess()) {
            return;
        }

        switch (callDirector) {
            case TRACK_EVENTS:
                String response = collector.getResponseString();

                TrackEntity entity = new TrackEntity<>();

                // Every field is read from the "data" object of the response.
                entity.setTrackingId(parser.parse(response, ParameterConstant.DATA, ParameterConstant.TRACKING_ID));
                entity.setTemplateSet(parser.parse(response, ParameterConstant.DATA, ParameterConstant.TEMPLATE_SET));
                entity.setTemplateId(parser.parse(response, ParameterConstant.DATA, ParameterConstant.TEMPLATE_ID));
                entity.setType(parser.parse(response, ParameterConstant.DATA, ParameterConstant.TYPE));
                entity.setUserStatus(parser.parse(response, ParameterConstant.DATA, ParameterConstant.USER_STATUS));
                entity.setInfo(parser.parse(response, ParameterConstant.DATA, ParameterConstant.INFO));
                entity.setStatus(parser.parse(response, ParameterConstant.DATA, ParameterConstant.STATUS));
                entity.setMaxCount(parser.parseLong(response, ParameterConstant.DATA, ParameterConstant.MAX_COUNT));
                entity.setCount(parser.parseLong(response, ParameterConstant.DATA, ParameterConstant.COUNT));

                try {
                    // The products value is re-parsed as a JSON array; if that fails the entity is
                    // still set, only without product ids.
                    entity.setProductIds(new JSONArray(parser.parse(response, ParameterConstant.DATA, ParameterConstant.PRODUCTS)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The parsed entity is handed back through the request object, not stored in the
                // model.
                collector.setType(entity);

                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "ModelContext{" +
                "mAccount=" + account +
                ", mUserModel=" + userModel +
                ", mParser=" + parser +
                ", mTrackEntities=" + trackEntities +
                '}';
    }
}
