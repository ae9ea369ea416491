package com.prirovan.connector.sdk;

import android.content.Context;

import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.PreconditionModel;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.EntitlementEntity;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OfferEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.util.DeviceDataUtil;
import com.prirovan.connector.sdk.web.Collector;
import com.prirovan.connector.sdk.web.ConductorNetwork;
import com.prirovan.connector.sdk.web.Network;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.prirovan.connector.sdk.web.UriDirector;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of SDK for communication with the connector server.
 */
@SuppressWarnings("unused, unchecked")
public final class Connector {

    /**
     * Android application context.
     */
    private Context context;

    /**
     * Requirements for use the Connector SDK.
     */
    private PreconditionModel preconditionModel;

    /**
     * Manages the communication with server.
     */
    private Network<UriDirector> network;

    /**
     * Handler for model persistence.
     */
    private ModelContext modelContext;

    /**
     * Constructor with mandatory params.
     *
     * @param context           Android application context.
     * @param preconditionModel Preconditions to use the SDK.
     */
    public Connector(Context context, PreconditionModel preconditionModel) {
        this.context = context;
        this.preconditionModel = preconditionModel;
        // The network is built from the same precondition model that later supplies the base URL,
        // key and secret, so changing the model after construction affects both.
        this.network = new ConductorNetwork(this.preconditionModel);
        this.modelContext = new ModelContext(this.context);
    }

    // Getter

    /**
     * @see #modelContext
     */
    public final UserModel getUserModel() {
        return modelContext.getUserModel();
    }

    /**
     * Setter mandatory preference value
     *
     * @param serviceTicket the service ticket for user verification.
     */
    public final void setServiceTicket(String serviceTicket) {
        this.modelContext.setServiceTicket(serviceTicket);
    }

    /**
     * Setter mandatory preference value
     *
     * @param sessionServiceId the session service id.
     */
    public final void setSessionServiceId(String sessionServiceId) {
        this.modelContext.setSessionServiceId(sessionServiceId);
    }

    /**
     * @return The tracking id or null when it does not exist.
     * @see #generateTrackingId(Network.Protocol)
     */
    public final String getTrackingId() {
        return this.modelContext.getUserModel().getTrackingId();
    }

    /**
     * @return The track items count ready for being flushed.
     */
    public final int getTrackEventBatch() {
        // A missing track list counts as zero pending events rather than failing.
        JSONArray trackEntities = this.modelContext.getTrackEntities();
        return trackEntities == null ? 0 : trackEntities.length();
    }

    /**
     * Delete storage of the Connector SDK.
     */
    public final void deleteConnectorStorage() {
        this.modelContext.deleteAll();
    }

    /**
     * Enabling or disabling the security of the communication with server.
     *
     * @param enabled Enabled or disabled state.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void enableNetworkSecurity(boolean enabled) throws PreferencesException {
        // mandatory
        String key = this.preconditionModel.getKey();
        // Security can only be switched, on or off, when both API key and secret pass validation;
        // otherwise nothing on the network changes.
        String secret = this.preconditionModel.getSecret();
        if (!PreferencesException.isValid("API Key", key) ||
            !PreferencesException.isValid("Secret", secret)) {
            throw new PreferencesException(PreferencesException.Occasion.SECURITY_API);
        }
        this.network.getNetworkSecurity().setEnabled(enabled);
    }

    /**
     * Register device for the serviceId of the {@link #preconditionModel}.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void registerDevice(final Network.Protocol<TypeCollector> protocol, String appId) throws PreferencesException {
        this.registerDevice(protocol, appId, null);
    }

    /**
     * Register device for the serviceId of the {@link #preconditionModel}.
     *
     * @param protocol Request specific thread for metadata response.
     * @param campaignId campaign id parameter
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void registerDevice(final Network.Protocol<TypeCollector> protocol, String appId, String campaignId) throws PreferencesException {
        // A device can be registered only while no tracking id is stored; once the model holds
        // one, this throws before any request is built.
        if (this.getTrackingId() != null) {
            throw new PreferencesException(PreferencesException.Occasion.REGISTER_DEVICE_TRACKED);
        }
        // Directors are shared enum constants, so every request resets them first to drop params
        // and path values left over from the previous call.
        UriDirector director = UriDirector.REGISTER_DEVICE.resetValues();
        ManagerEntity.FormatPath formatPath = ManagerEntity.FormatPath.SERVICE_ID.init(this.preconditionModel.getServiceId());
        director.formatPath(new ManagerEntity.FormatPath[]{formatPath});
        // Set additional device specific params.
        String deviceId = DeviceDataUtil.generateDeviceId(this.context);
        String deviceClass = DeviceDataUtil.generateDeviceClass(this.context);
        String osType = DeviceDataUtil.generateOsType();
        String apiLevel = DeviceDataUtil.generateAndroidApiLevel();
        String deviceName = DeviceDataUtil.getDeviceName();
        String deviceDisplayName = DeviceDataUtil.getDeviceDisplayName();
        String deviceVersion = DeviceDataUtil.getDeviceVersion();
        // Screen size and density are sent as decimal strings, for example a width of 1080 becomes
        // "1080".
        String width = String.valueOf(DeviceDataUtil.getScreenWidth(this.context));
        String height = String.valueOf(DeviceDataUtil.getScreenHeight(this.context));
        String dpiX = String.valueOf(DeviceDataUtil.getScreenDpiX(this.context));
        String dpiY = String.valueOf(DeviceDataUtil.getScreenDpiY(this.context));
        // append the parameters
        director.appendParam("service_id", this.preconditionModel.getServiceId())
                .appendParam("app_id", appId)
                .appendParam("device_id", deviceId)
                .appendParam("device_class", deviceClass)
                .appendParam("os_type", osType)
                .appendParam("device_name", deviceName)
                .appendParam("device_display_name", deviceDisplayName)
                .appendParam("device_version", deviceVersion)
                .appendParam("os_name", osType)
                .appendParam("os_version", apiLevel)
                .appendParam("width", width)
                .appendParam("height", height)
                .appendParam("dpi_x", dpiX)
                .appendParam("dpi_y", dpiY);

        //for tracking campaign id
        if (campaignId != null && campaignId.trim().length() > 0) {
            // A null, empty or whitespace-only campaign id is left out of the request entirely.
            director.appendParam("campaign_id", campaignId);
        }

        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Request a tracking id from the server.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void generateTrackingId(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.GENERATE_TRACKING_ID.resetValues();
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Register a user account and activate it on success.
     *
     * @param login    The unique login name of user.
     * @param password The password for user login authentication.
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void registerAccount(String login, String password, final Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        final UriDirector director = UriDirector.REGISTER_ACCOUNT.resetValues();
        // The base URL is set here by hand because this path calls the network directly instead of
        // going through performRequest.
        director.setBaseUrl(this.preconditionModel.getBaseUrl());
        // Append parameters.
        director.appendParam("login", login)
                .appendParam("password", password);
        // Perform request.
        // The response is first stored in the model, then passed to the caller, and only then is
        // activation attempted, so the caller sees the registration result before the user is
        // activated.
        this.network.perform(director, new Network.Protocol() {
            @Override
            public void responseNetwork(Collector data) {
                // Wrap the collector.
                TypeCollector collector = (TypeCollector) data;
                // Handle the result.
                modelContext.perform(director, collector.getResponseString(), collector.isSuccess());
                // Trigger the protocol.
                if (protocol != null) protocol.responseNetwork(collector);
                // Activate user if it successful registered.
                if (collector.isSuccess()) {
                    try {
                        // Activation runs without a caller protocol, so its outcome reaches only
                        // the model; a PreferencesException here is printed and not rethrown.
                        userManageState(ManagerEntity.UserState.ACTIVATE, null);
                    } catch (PreferencesException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Receive list of associated personal information with user.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userInfo(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.USER_INFO.resetValues();
        // Set path format
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.USER_ID.init(this.getUserModel().getUserId())
                , ManagerEntity.FormatPath.SERVICE_ID.init(this.preconditionModel.getServiceId())
        };
        // The path takes both the user id and the service id, unlike the plain user calls that
        // format only the user id.
        director.formatPath(formatPaths);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Delete an existing user account.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userDelete(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.USER_ACCOUNT_DELETE.resetValues();
        // Format userId of model
        this.applyUserId(director, null);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Receive the login name information for the user.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userLoginInfo(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.LOGIN_NAME_INFO.resetValues();
        // Format userId of model
        this.applyUserId(director, null);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Change existing login name of the user.
     *
     * @param login    The new unique login name.
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userLoginChange(String login, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.LOGIN_NAME_CHANGE.resetValues();
        // Format userId of model
        this.applyUserId(director, null);
        // Require parameter
        director.appendParam("login", login);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Set a new login alias name for existing account.
     *
     * @param loginAlias The new unique login alias name.
     * @param protocol   Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userLoginAliasChange(String loginAlias, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.LOGIN_ALIAS_CHANGE.resetValues();
        // Format userId of model
        this.applyUserId(director, null);
        // Require parameter
        director.appendParam("login_alias", loginAlias);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Change account state of the user.
     *
     * @param userState The {@link ManagerEntity.UserState} as one of the four possible states.
     * @param protocol  Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userManageState(ManagerEntity.UserState userState, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director;
        // Any state other than the four named ones falls back to the generic state director.
        switch (userState) {
            case ACTIVATE:
                director = UriDirector.USER_ACCOUNT_STATE_ACTIVATE;
                break;
            case DEACTIVATE:
                director = UriDirector.USER_ACCOUNT_STATE_DEACTIVATE;
                break;
            case LOCK:
                director = UriDirector.USER_ACCOUNT_STATE_LOCK;
                break;
            case UNLOCK:
                director = UriDirector.USER_ACCOUNT_STATE_UNLOCK;
                break;
            default:
                director = UriDirector.USER_ACCOUNT_STATE;
                break;
        }
        // The chosen constant is reset in place; the returned value is not needed since it is the
        // same shared director.
        director.resetValues();
        // Format userId of model
        this.applyUserId(director, null);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Change account service state of the user.
     *
     * @param userState The {@link ManagerEntity.UserState} as one of the four possible states.
     * @param protocol  Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userManageStateService(ManagerEntity.UserState userState, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director;
        // Same mapping as userManageState but to the service-scoped directors, whose path also
        // carries the service id.
        switch (userState) {
            case ACTIVATE:
                director = UriDirector.USER_ACCOUNT_SERVICE_STATE_ACTIVATE;
                break;
            case DEACTIVATE:
                director = UriDirector.USER_ACCOUNT_SERVICE_STATE_DEACTIVATE;
                break;
            case LOCK:
                director = UriDirector.USER_ACCOUNT_SERVICE_STATE_LOCK;
                break;
            case UNLOCK:
                director = UriDirector.USER_ACCOUNT_SERVICE_STATE_UNLOCK;
                break;
            default:
                director = UriDirector.USER_ACCOUNT_SERVICE_STATE;
                break;
        }
        director.resetValues();
        // Set path format
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.USER_ID.init(this.getUserModel().getUserId())
                , ManagerEntity.FormatPath.SERVICE_ID.init(this.preconditionModel.getServiceId())
        };
        director.formatPath(formatPaths);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Receive all available master data for the user.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userMasterDataAll(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.USER_MASTER_DATA.resetValues();
        // User path for directory
        this.applyUserId(director, null);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Update all master data for the user.
     *
     * @param keyValuePairs One or more {@link UserMasterEntity.Data} objects for updating the correspond value.
     * @param protocol      Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userMasterDataKey(UserMasterEntity.Data[] keyValuePairs, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.USER_MASTER_DATA_KEY.resetValues();
        // User path for directory
        this.applyUserId(director, null);
        // Add the updated master data.
        for (UserMasterEntity.Data keyValuePair : keyValuePairs) {
            // The parameter name is the lowercase enum name of each data entry, so renaming an
            // enum constant changes what the server receives.
            director.appendParam(keyValuePair.toString().toLowerCase(Locale.ROOT), keyValuePair.getValue());
        }
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Handle channel of user master data specified by {@link UserMasterEntity.Data}.
     *
     * @param data     Specifying that channel of user master data.
     * @param state    Of handling the user master data request at {@link UserMasterEntity.Data.State}.
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void userMasterDataManage(UserMasterEntity.Data data, UserMasterEntity.Data.State state, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        String masterKey = data.toString().toLowerCase(Locale.ROOT);
        UriDirector director = null;
        // Only GET and DELETE are mapped; any other state leaves the director null and the reset
        // below throws a NullPointerException.
        switch (state) {
            case GET:
                director = UriDirector.USER_MASTER_DATA_KEY_INFO;
                break;
            case DELETE:
                director = UriDirector.USER_MASTER_DATA_DELETE;
        }
        // The reset must follow the switch because the director is chosen by the state.
        director.resetValues();

        // Set path format
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.USER_ID.init(this.getUserModel().getUserId())
                , ManagerEntity.FormatPath.MASTER_KEY.init(masterKey)
        };
        director.formatPath(formatPaths);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Changing the password for the user.
     *
     * @param newPassword The new password for user authentication.
     * @param protocol    Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void passwordChange(String newPassword, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.PASSWORD_CHANGE.resetValues();
        // User path for directory
        this.applyUserId(director, null);
        director.appendParam("new_password", newPassword);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Authenticate valid user authentication before retrieving the user specific global SessionId.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void authLoginTicket(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.AUTH_LOGIN_TICKET.resetValues();
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Authenticate valid user credentials via random LoginTicket before retrieving the user specific global SessionId.
     *
     * @param login    The unique login name of user.
     * @param password The password for user login authentication.
     * @param protocol Request specific thread for metadata response.
     * @deprecated Use {@link #authSessionGlobal(String, String, Boolean, Network.Protocol)} instead of.
     */
    @Deprecated
    public final void authSessionGlobal(String login, String password, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = this.buildAuthSessionGlobalDirector(login, password, false, null);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Authenticate valid user credentials via random LoginTicket before retrieving the user specific global SessionId.
     *
     * @param login      The unique login name of user.
     * @param password   The password for user login authentication.
     * @param rememberMe Preference to remember the user or not.
     * @param protocol   Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void authSessionGlobal(String login, String password, Boolean rememberMe, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = this.buildAuthSessionGlobalDirector(login, password, rememberMe, null);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Authenticate valid user credentials via self generated LoginTicket before retrieving the user specific global SessionId.
     *
     * @param login       The unique login name of user.
     * @param password    The password for user login authentication.
     * @param rememberMe  Preference to remember the user or not.
     * @param loginTicket Self generated LoginTicket.
     * @param protocol    Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void authSessionGlobal(String login, String password, Boolean rememberMe, String loginTicket, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = this.buildAuthSessionGlobalDirector(login, password, rememberMe, loginTicket);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Get built parameters for {@link #authSessionGlobal(String, String, Boolean, String, Network.Protocol)}
     * and {@link #authSessionGlobal(String, String, Boolean, Network.Protocol)}.
     *
     * @param login       The unique login name of user.
     * @param password    The password for user login authentication.
     * @param rememberMe  Preference to remember the user or not.
     * @param loginTicket Self generated LoginTicket.
     * @return The {@link UriDirector} with all parameters for the request.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    private UriDirector buildAuthSessionGlobalDirector(String login, String password, Boolean rememberMe, String loginTicket) throws PreferencesException {
        UriDirector director = UriDirector.AUTH_SESSION_GLOBAL.resetValues();
        // Do we use the prepared LoginTicket or handle it
        if (loginTicket == null)
            director.appendParam("login_ticket", this.getUserModel().getLoginTicket());
        else
            director.appendParam("login_ticket", loginTicket);

        director.appendParam("login", login)
                .appendParam("password", password)
                .appendParamBool("remember_me", rememberMe)
                .appendParam("tracking_id", this.getUserModel().getTrackingId())
                .appendParam("origin", this.preconditionModel.getOrigin())
                .appendParam("IP", this.preconditionModel.getIp());

        return director;
    }

    /**
     * Terminate and validate User Session Ids.
     *
     * @param sessionState The state related to a valid SessionId.
     * @param protocol     Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void authSessionGlobalModify(ManagerEntity.SessionState sessionState, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = null;
        // Only VALIDATE and TERMINATE are mapped; any other state leaves the director null and the
        // reset below fails.
        switch (sessionState) {
            case VALIDATE:
                director = UriDirector.AUTH_SESSION_GLOBAL_VALIDATE;
                break;
            case TERMINATE:
                director = UriDirector.AUTH_SESSION_GLOBAL_TERMINATE;
                break;
        }
        director.resetValues();
        // Set path format
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.SESSION_ID.init(this.getUserModel().getSessionId())
        };
        director.formatPath(formatPaths);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Request a ServiceTicket for the specified ServiceId.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void authServiceTicket(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.AUTH_SERVICE_TICKET.resetValues();
        // The session id and tracking id come from the user model, so the global session must
        // already be established and stored.
        director.appendParam("session_id", this.getUserModel().getSessionId())
                .appendParam("service_id", this.preconditionModel.getServiceId())
                .appendParam("tracking_id", this.getUserModel().getTrackingId())
                .appendParam("origin", this.preconditionModel.getOrigin())
                .appendParam("IP", this.preconditionModel.getIp());
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Request a SessionServiceId and authenticate the ServiceTicket received for the specified ServiceId.
     *
     * @param protocol Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void authSessionService(Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = UriDirector.AUTH_SERVICE_SESSION.resetValues();
        director.appendParam("service_id", this.preconditionModel.getServiceId())
                .appendParam("service_ticket", this.getUserModel().getServiceTicket())
                .appendParam("tracking_id", this.getUserModel().getTrackingId())
                .appendParam("origin", this.preconditionModel.getOrigin())
                .appendParam("IP", this.preconditionModel.getIp());
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Terminate and validate User Session Ids.
     *
     * @param sessionState The state related to a valid SessionId.
     * @param protocol     Request specific thread for metadata response.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void authSessionServiceModify(ManagerEntity.SessionState sessionState, Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        UriDirector director = null;
        // Same state mapping as the global session variant, but the path carries service id and
        // session service id.
        switch (sessionState) {
            case VALIDATE:
                director = UriDirector.AUTH_SERVICE_SESSION_VALIDATE;
                break;
            case TERMINATE:
                director = UriDirector.AUTH_SERVICE_SESSION_TERMINATE;
                break;
        }
        director.resetValues();
        // Set path format
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.SERVICE_ID.init(this.preconditionModel.getServiceId()),
                ManagerEntity.FormatPath.SESSION_SERVICE_ID.init(this.getUserModel().getSessionServiceId())
        };
        director.formatPath(formatPaths);
        // Perform the request.
        this.performRequest(director, protocol);
    }

    /**
     * Modify the given opt-in data list for a specific user(s).
     *
     * @param protocol  Request specific thread for metadata response.
     * @param modifyLists The opt-in data list.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void optInModify(Network.Protocol<TypeCollector<OptInEntity>> protocol, OptInEntity.Modify[]... modifyLists) throws PreferencesException {
        UriDirector director = UriDirector.OPT_IN_MODIFY.resetValues();
        this.applyUserId(director, null);

        JSONObject optInJSONObject = new JSONObject();
        try {
            JSONArray dataJSONArray = new JSONArray();
            // Iterate over the modifyList.
            for (OptInEntity.Modify[] modifyList : modifyLists) {
                // Each modifyList becomes its own entry of the data array.
                JSONObject modifyJSONObject = new JSONObject();
                for (OptInEntity.Modify modify : modifyList) {
                    modifyJSONObject.put(modify.getKey(), modify.getValue());
                }
                dataJSONArray.put(modifyJSONObject);
            }
            optInJSONObject.put("data", dataJSONArray);
        } catch (JSONException jsonE) {
            // A JSON failure while building the body is reported as a missing mandatory setting.
            throw new PreferencesException(PreferencesException.Occasion.MANDATORY);
        }
        // The request body is this JSON object instead of appended key-value params.
        director.setParams(optInJSONObject);
        // Perform request.
        this.performOptIn(director, protocol);
    }

    /**
     * Retrieve the given opt-in options for specific user.
     *
     * @param retrieves         Options of retrieving the opt-in data.
     * @param optInOfferingList The offering list of User.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void optInRetrieve(OptInEntity.Retrieve[] retrieves, Network.Protocol<TypeCollector<OptInEntity>> optInOfferingList) throws PreferencesException {
        UriDirector director = UriDirector.OPT_IN_RETRIEVE.resetValues();
        this.applyUserId(director, null);

        for (OptInEntity.Retrieve retrieve : retrieves) {
            // Each retrieve option is appended as a path segment named by its enum string.
            director.appendPath(retrieve.toString(), retrieve.getValue());
        }
        // Perform request.
        this.performOptIn(director, optInOfferingList);
    }

    /**
     * Retrieve a list of the given offers defined by {@link OfferEntity.Offer}.
     *
     * @param offers        All requested {@link OfferEntity.Offer} objects.
     * @param offeringProtocol Protocol of requested list of offers.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void offerAll(OfferEntity.Offer[] offers, Network.Protocol<TypeCollector<OfferEntity>> offeringProtocol) throws PreferencesException {
        UriDirector director = UriDirector.OFFER_INFO.resetValues();
        // set path format
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.SERVICE_ID.init(this.preconditionModel.getServiceId()),
                ManagerEntity.FormatPath.TRACKING_ID.init(this.getUserModel().getTrackingId()),
                ManagerEntity.FormatPath.USER_ID.init(this.getUserModel().getUserId())
        };
        director.formatPath(formatPaths);
        // Add the offers.
        for (OfferEntity.Offer offer : offers) {
            director.appendPath(offer.toString(), offer.getValue());
        }
        // Perform request.
        director.setBaseUrl(this.preconditionModel.getBaseUrl());
        // Offer responses bypass the model and go only to the caller protocol.
        this.network.perform(director, new Network.Protocol() {
            @Override
            public void responseNetwork(Collector data) {
                TypeCollector collector = (TypeCollector) data;
                // Trigger the protocol.
                if (offeringProtocol != null) offeringProtocol.responseNetwork(collector);
            }
        });
    }

    /**
     * Trigger an event from the predefined event list.
     *
     * @param trackEvents   The predefined event list.
     * @param trackProtocol Protocol for triggering an event.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void trackEvents(TrackEntity.Event[] trackEvents, Network.Protocol<TypeCollector<TrackEntity>> trackProtocol) throws PreferencesException {
        // Create a event object.
        TrackEntity<TrackEntity.Event> trackEntity = new TrackEntity<TrackEntity.Event>();
        for (TrackEntity.Event trackEvent : trackEvents) {
            trackEntity.appendParam(trackEvent, trackEvent.getValue());
        }
        // Create the events on the network model.
        this.modelContext.addTrackEntity(trackEntity);
        // Trigger an event on network.
        int eventBatch = this.preconditionModel.getBatchCount();
        // With a batch count above one, events are only queued until the stored count reaches the
        // batch size; a count of zero or one flushes on every call.
        if (eventBatch > 1 && this.modelContext.getTrackEntities().length() < eventBatch)
            return;
        try {
            this.trackEventsFlush(trackProtocol);
        } catch (PreferencesException pe) {
            // On a failed flush the stored events are cleared before the exception is rethrown, so
            // that batch is dropped.
            this.modelContext.addTrackEntity(null);
            throw pe;
        }
    }

    /**
     * Flush the entire track events.
     *
     * @param protocol Protocol for triggering an event.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void trackEventsFlush(Network.Protocol<TypeCollector<TrackEntity>> protocol) throws PreferencesException {
        // An absent track list raises TRACK_EVENT_EMPTY instead of sending an empty request.
        if (this.modelContext.getTrackEntities() == null)
            throw new PreferencesException(PreferencesException.Occasion.TRACK_EVENT_EMPTY);

        UriDirector director = UriDirector.TRACK_EVENTS.resetValues();
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.SERVICE_ID.init(this.preconditionModel.getServiceId()),
                ManagerEntity.FormatPath.TRACKING_ID.init(this.getUserModel().getTrackingId())
        };
        director.formatPath(formatPaths);
        // The stored events are read into the request before the store is cleared, so the order of
        // these two steps must not be swapped.
        director.setParams(this.modelContext.getTrackEntities());
        // clear the events from the network model.
        this.modelContext.addTrackEntity(null);
        // make an event request to network.
        this.performTrack(director, protocol);
    }

    /**
     * Trigger an event externally from the predefined event list.
     *
     * @param trackEvents   The external predefined event list.
     * @param trackProtocol Protocol for triggering an event.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void trackEventPrompt(TrackEntity.Event[] trackEvents, Network.Protocol<TypeCollector<TrackEntity>> trackProtocol) throws PreferencesException {
        UriDirector director = UriDirector.TRACK_EVENTS.resetValues();
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{
                ManagerEntity.FormatPath.SERVICE_ID.init(this.preconditionModel.getServiceId()),
                ManagerEntity.FormatPath.TRACKING_ID.init(this.getUserModel().getTrackingId())
        };
        director.formatPath(formatPaths);
        // Create a event object.
        TrackEntity trackEntity = new TrackEntity<TrackEntity.Event>();
        for (TrackEntity.Event trackEvent : trackEvents) {
            trackEntity.appendParam(trackEvent, trackEvent.getValue());
        }
        // Prompt events are sent right away and never enter the stored batch.
        director.setParams(trackEntity.getParams(TrackEntity.Event.class));
        // make an event request to network.
        this.performTrack(director, trackProtocol);
    }

    /**
     * Retrieve the available entitlements from the server for the specific model corresponded user.
     *
     * @param retrieve          The predefined retrieve list.
     * @param entitlementUserProtocol Protocol for triggering an event.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void entitlementUser(EntitlementEntity.Retrieve retrieve, Network.Protocol<TypeCollector> entitlementUserProtocol) throws PreferencesException {
        this.entitlementUser(null, retrieve, entitlementUserProtocol);
    }

    /**
     * Retrieve the available entitlements from the server for the specific user id.
     *
     * @param userId            The user id for entitlement of specific user. The null stands for the model corresponded user.
     * @param retrieve          The predefined retrieve list.
     * @param entitlementUserProtocol Protocol for triggering an event.
     * @throws PreferencesException An setting cause a problem at the SDK.
     */
    public final void entitlementUser(String userId, EntitlementEntity.Retrieve retrieve, Network.Protocol<TypeCollector> entitlementUserProtocol) throws PreferencesException {
        UriDirector director = UriDirector.ENTITLEMENT_USER.resetValues();
        // A null user id falls back to the model user id inside applyUserId.
        this.applyUserId(director, userId);
        director.appendPath(retrieve.toString(), retrieve.getValue());
        // make an event request to network.
        this.performRequest(director, entitlementUserProtocol);
    }

    /**
     * Perform the request with model impact.
     *
     * @param director Corresponded {@link UriDirector} of request.
     * @param protocol Specific response of the request.
     */
    private void performRequest(final UriDirector director, final Network.Protocol<TypeCollector> protocol) throws PreferencesException {
        // Every model-backed request gets its base URL from the precondition model at send time.
        director.setBaseUrl(this.preconditionModel.getBaseUrl());
        // The model is updated with the raw response and success flag before the caller protocol
        // runs, so the caller already sees updated state.
        this.network.perform(director, new Network.Protocol() {
            @Override
            public void responseNetwork(Collector data) {
                // Wrap the collector.
                TypeCollector collector = (TypeCollector) data;
                // Handle the result.
                modelContext.perform(director, collector.getResponseString(), collector.isSuccess());
                // Trigger the protocol.
                if (protocol != null) protocol.responseNetwork(collector);
            }
        });
    }

    /**
     * Perform the opt-in request.
     *
     * @param director Corresponded {@link UriDirector} of request.
     * @param protocol Specific response of the request.
     */
    private void performOptIn(UriDirector director, final Network.Protocol<TypeCollector<OptInEntity>> protocol) throws PreferencesException {
        // Perform opt-in request.
        director.setBaseUrl(this.preconditionModel.getBaseUrl());
        // Opt-in responses are not written to the model.
        this.network.perform(director, new Network.Protocol() {
            @Override
            public void responseNetwork(Collector data) {
                // Wrap the collector.
                TypeCollector<OptInEntity> collector = (TypeCollector<OptInEntity>) data;
                // Trigger the protocol.
                if (protocol != null) protocol.responseNetwork(collector);
            }
        });
    }

    /**
     * Perform the trackEvents request.
     *
     * @param director Corresponded {@link UriDirector} of request.
     * @param protocol Specific response of the request.
     */
    private void performTrack(UriDirector director, final Network.Protocol<TypeCollector<TrackEntity>> protocol) throws PreferencesException {
        director.setBaseUrl(this.preconditionModel.getBaseUrl());
        // Track responses are handed to the model as the whole collector, not as the response
        // string and flag.
        this.network.perform(director, new Network.Protocol() {
            @Override
            public void responseNetwork(Collector data) {
                // Wrap the collector.
                TypeCollector<TrackEntity> collector = (TypeCollector<TrackEntity>) data;
                // Handle the result.
                modelContext.perform(director, collector);
                // Trigger the protocol.
                if (protocol != null) protocol.responseNetwork(collector);
            }
        });
    }

    /**
     * Apply the specific user id of the SDK or the user id of the model.
     *
     * @param director   Corresponded {@link UriDirector} of request.
     * @param userId The user id. The null stands for the SDK user id.
     */
    private void applyUserId(UriDirector director, String userId) throws PreferencesException {
        // The explicit id wins; null means the id stored in the user model.
        userId = userId == null ? this.getUserModel().getUserId() : userId;
        // Format userId of model
        ManagerEntity.FormatPath[] formatPaths = new ManagerEntity.FormatPath[]{ManagerEntity.FormatPath.USER_ID.init(userId)};
        director.formatPath(formatPaths);
    }

    @Override
    public final String toString() {
        return "Connector{" +
                "mPreconditionModel=" + preconditionModel +
                ", mNetwork=" + network +
                ", mModelContext=" + modelContext +
                '}';
    }
}
