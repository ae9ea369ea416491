package com.prirovan.connector.sdk.model;

/**
 * The Precondition model. Holds the preconditions (base url, service id, origin, ip,
 * batch count, api key and secret) used for the initialization of the SDK.
 */
public class PreconditionModel {

    /**
     * The base url.
     */
    private String baseUrl;

    /**
     * The service id.
     */
    private String serviceId;

    /**
     * The origin.
     */
    private String origin;

    /**
     * The ip.
     */
    private String ip;

    /**
     * The batch size for tracking.
     */
    private int batchCount;

    /**
     * The api key.
     */
    private String key;

    /**
     * The api secret
     */
    private String secret;

    /**
     * Gets base url.
     *
     * @return the base url
     * @hide
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets base url.
     *
     * @param baseUrl the base url
     * @hide
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Gets service id.
     *
     * @return the service id
     * @hide
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Sets service id.
     *
     * @param serviceId the service id
     * @hide
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Gets origin.
     *
     * @return the origin
     * @hide
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Sets origin.
     *
     * @param origin the origin
     * @hide
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Gets ip.
     *
     * @return the ip
     * @hide
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets ip.
     *
     * @param ip the ip
     * @hide
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Gets batch count.
     *
     * @return the batch count
     * @hide
     */
    public int getBatchCount() {
        return batchCount;
    }

    /**
     * Sets batch count.
     *
     * @param batchCount the batch count
     * @hide
     */
    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    /**
     * Gets key.
     *
     * @return the key
     * @hide
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets key.
     *
     * @param key the key
     * @hide
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets secret.
     *
     * @return the secret
     * @hide
     */
    public String getSecret() {
        return secret;
    }

    /**
     * Sets secret.
     *
     * @param secret the secret
     * @hide
     */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public String toString() {
        // The key and secret are written in clear text into this string, so anything that logs it
        // logs them too.
        return "PreconditionModel{" +
                "mBaseUrl='" + baseUrl + '\'' +
                ", mServiceId='" + serviceId + '\'' +
                ", mOrigin='" + origin + '\'' +
                ", mIp='" + ip + '\'' +
                ", mBatchCount=" + batchCount +
                ", mKey='" + key + '\'' +
                ", mSecret='" + secret + '\'' +
                '}';
    }
}
