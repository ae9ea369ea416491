/*
 * Collects per-request tracking events into a map keyed by event type through a fluent builder.
 * C1Helper.track merges this map over its defaults, and C1Master.track may add a session ID to it
 * before sending.
 */
package com.branetra.auth.c1;

import com.prirovan.connector.sdk.model.entity.TrackEntity;

import java.util.HashMap;

public class TrackRequest {

    /**
     * Mutable and package-visible; it is the builder's own map instance, passed through without
     * copying.
     */
    final HashMap<TrackEntity.Event, String> events;

    TrackRequest(HashMap<TrackEntity.Event, String> events) {
        this.events = events;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Calling a setter twice overwrites the earlier value for that event.
         */
        private final HashMap<TrackEntity.Event, String> events;

        private Builder() {
            events = new HashMap<>();
        }

        public Builder kicker(String kicker) {
            events.put(TrackEntity.Event.KICKER, kicker);
            return this;
        }

        public Builder contentId(String contentId) {
            // One content ID fills both the CONTENT_ID and the CMS_ID events.
            events.put(TrackEntity.Event.CONTENT_ID, contentId);
            events.put(TrackEntity.Event.CMS_ID, contentId);
            return this;
        }

        public Builder entitlement(String entitlement) {
            events.put(TrackEntity.Event.ENTITLEMENT, entitlement);
            return this;
        }

        public Builder docType(String docType) {
            events.put(TrackEntity.Event.DOC_TYPE, docType);
            return this;
        }

        public Builder channel(String channel) {
            events.put(TrackEntity.Event.CHANNEL, channel);
            return this;
        }

        public Builder subChannel(String subChannel) {
            events.put(TrackEntity.Event.SUB_CHANNEL, subChannel);
            return this;
        }

        public Builder subSubChannel(String subSubChannel) {
            events.put(TrackEntity.Event.SUB_SUB_CHANNEL, subSubChannel);
            return this;
        }

        public Builder sessionId(String sessionId) {
            // Only sessionId ignores null; the other setters store a null value as given.
            if (sessionId != null) {
                events.put(TrackEntity.Event.SESSION_ID, sessionId);
            }
            return this;
        }

        public TrackRequest build() {
            // Hands over the builder's map itself, so any builder calls made after build also
            // change the built request.
            return new TrackRequest(events);
        }
    }

}
