package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.exception.PreferencesException;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Entity class for analytics data.
 *
 * @param <T> the generic type of enum class.
 */
public class TrackEntity<T extends Enum<T>> extends Entity<T> {

    /**
     * The enum represent name of events for analytics.
     */
    public enum Event {

        /**
         * The boolean marks whether getParams requires the event: SERVICE_ID, URL, ACTION, ORIGIN,
         * CONTENT_ID, CMS_ID, DOC_TYPE and CHANNEL are required, all others optional.
         */
        SERVICE_ID(true), URL(true), REFERRER(false), ACTION(true), ORIGIN(true), CONTENT_ID(true), CMS_ID(true), DOC_TYPE(
                true), CHANNEL(true), SUB_CHANNEL(false), SUB_SUB_CHANNEL(false), HEADING(false), KICKER(false), KID(
                false), WID(false), CONVERSION(false), ENTITLEMENT(false), AD_STATE(false), ACCESS_TYPE(false), SITE(
                false), TAG(false), SESSION_ID(false);

        private String value;
        private boolean mandatory;

        Event(boolean isMandatory) {
            this.mandatory = isMandatory;
        }

        /**
		 * Is event a mandatory.
		 *
		 * @return true if event is mandatory, false if not.
		 */
        public final boolean isMandatory() {
            return mandatory;
        }

        /**
		 * Get the value
		 *
		 * @return this value as String.
		 */
        public final String getValue() {
            return value;
        }

        /**
		 * Initialize the value by key.
		 *
		 * @param value
		 *            the value
		 * @return the current object.
		 */
        public final Event initValue(String value) {
            // Sets the value on the shared enum constant, so it is visible to every caller.
            this.value = value;
            return this;
        }
    }

    @Override
    public JSONObject getParams(final Class<T> enumClass) throws PreferencesException {
        JSONObject params = new JSONObject();

        // Always iterates the Event enum; the enumClass argument is ignored here. Lookups in
        // mParamMap only match when T is Event, so with any other T every mandatory check fails.
        for (Event event : Event.values()) {
            // The check runs before any put, so the first missing mandatory event, in declaration
            // order, aborts the whole build.
            if (event.isMandatory() && !mParamMap.containsKey(event)) {
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, event.toString().toLowerCase(Locale.ROOT),
                        null, null);
            }
            try {
                String key = event.toString().toLowerCase(Locale.ROOT);
                // URL and REFERRER go out under the short keys "_u" and "_r"; every other event
                // uses its lowercased name, e.g. SUB_CHANNEL becomes "sub_channel".
                if (event.equals(Event.URL))
                    key = "_u";
                if (event.equals(Event.REFERRER))
                    key = "_r";
                // Optional events that were never appended map to null; org.json drops such keys
                // instead of writing them.
                params.put(key, mParamMap.get(event));
            } catch (JSONException e) {
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, event.toString().toLowerCase(Locale.ROOT),
                        null, null);
            }
        }
        return params;
    }


    /**
     * These fields are separate from mParamMap and are never included in getParams output.
     */
    private String trackingId;
    private String templateSet;
    private String templateId;
    private Long maxCount;
    private Long count;
    private String type;
    private String userStatus;
    private String info;
    private String status;
    private JSONArray productIds;

    public String getTrackingId() {
        return trackingId;
    }

    /**
     * @param trackingId to set
     */
    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTemplateSet() {
        return templateSet;
    }

    /**
     * @param templateSet to set
     */
    public void setTemplateSet(String templateSet) {
        this.templateSet = templateSet;
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * @param templateId to set
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public Long getMaxCount() {
        return maxCount;
    }

    /**
     * @param maxCount to set
     */
    public void setMaxCount(Long maxCount) {
        this.maxCount = maxCount;
    }

    public Long getCount() {
        return count;
    }

    /**
     * @param count to set
     */
    public void setCount(Long count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    /**
     * @param type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getUserStatus() {
        return userStatus;
    }

    /**
     * @param userStatus to set
     */
    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getInfo() {
        return info;
    }

    /**
     * @param info to set
     */
    public void setInfo(String info) {
        this.info = info;
    }

    public String getStatus() {
        return status;
    }

    /**
     * @param status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public JSONArray getProductIds() {
        return productIds;
    }

    /**
     * @param productIds to set
     */
    public void setProductIds(JSONArray productIds) {
        this.productIds = productIds;
    }

    @Override
    public String toString() {
        // templateId is not included in this output.
        return "TrackEntity{" + "mTrackingId='" + trackingId + '\'' + ", mTemplateSet='" + templateSet + '\''
                + ", mMaxCount=" + maxCount + ", mCount=" + count + ", mType='" + type + '\'' + ", mUserStatus='"
                + userStatus + '\'' + ", mInfo='" + info + '\'' + ", mStatus='" + status + '\'' + ", mProductIds="
                + productIds + '}';
    }
}
