/*
 * Stand-in for the unserved Google Mobile Ads PublisherAdRequest, written from its caller
 * (AdManager): an ad request with the page's content URL, made by its Builder. Nothing is sent.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private final String mContentUrl;

    private PublisherAdRequest(Builder builder) {
        mContentUrl = builder.mContentUrl;
    }

    public static final class Builder {
        private String mContentUrl;

        public Builder setContentUrl(String contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
