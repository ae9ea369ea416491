/*
 * Coordinates C1Helper with EvolverHelper login state. Each public operation first gets the
 * tracking ID, builds a fresh EvolverHelper with it, asks that helper for a user ID, hash or login
 * data, and only then calls into C1Helper. A cached entitlement list is shared across calls and is
 * dropped whenever Evolver reports a logout (a null value) or a change in premium state, so the
 * next hasEntitlement fetches it again. Two helpers derive doc type strings and entitlement
 * categories from plain inputs without any network call.
 */
package com.branetra.auth.c1;

import android.content.Context;

import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.branetra.auth.evolver.EvolverHelper;
import com.branetra.news.R;
import com.branetra.news.model.PriroVanRessort;

import java.util.List;

public class C1Master {

    private static C1Master instance;

    public static C1Master getInstance(Context context) {
        if (instance == null) {
            instance = new C1Master(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final C1Helper c1;
    /**
     * null means the next hasEntitlement must fetch; only a getEntitlements result ever sets it.
     */
    private List<String> entitlementCache;
    private String lastUserId;

    private C1Master(Context context) {
        this.context = context;
        this.c1 = C1Helper.getInstance(context);
    }

    private interface EvolverValueCallback {
        public void callback(final String value);
    }

    /**
     * Wraps a single-value callback so that every Evolver answer first applies the cache-dropping
     * rule and then passes the value on.
     */
    private EvolverHelper.ValueCallback evolverHandler(final EvolverValueCallback callback) {
        return new EvolverHelper.ValueCallback() {
            @Override
            public void callback(final String value, boolean premiumStateChanged) {
                if (value == null || premiumStateChanged) {
                    entitlementCache = null;
                }
                callback.callback(value);
            }
        };
    }

    public interface HasEntitlementCallback {
        public void callback(boolean value);
    }

    public void hasEntitlement(final String entitlement, final HasEntitlementCallback callback) {
        // With noPushPaywall set, a request for the push entitlement answers true without any
        // network call.
        if (context.getResources().getBoolean(R.bool.noPushPaywall)
                && context.getString(R.string.required_push_entitlement).equals(entitlement)) {
            callback.callback(true);
            return;
        }
        c1.getTrackingId(new C1Helper.TrackingIdCallback() {
            @Override
            public void callback(final String trackingUuid) {
                final EvolverHelper evolver = new EvolverHelper(context, trackingUuid);
                // Uses a raw Evolver callback rather than evolverHandler because it needs
                // premiumStateChanged itself to choose between the cache and a new fetch.
                evolver.getUserId(new EvolverHelper.ValueCallback() {
                    @Override
                    public void callback(String value, boolean premiumStateChanged) {
                        if (value == null) {
                            // logout
                            entitlementCache = null;
                            callback.callback(false);
                        } else if (premiumStateChanged || entitlementCache == null) {
                            // something changed or is not in cache
                            c1.getEntitlements(value, new C1Helper.EntitlementsCallback() {
                                @Override
                                public void callback(List<String> entitlements) {
                                    // The cache is replaced even by an empty list, so a failed
                                    // fetch caches "no entitlements" until the next invalidation.
                                    entitlementCache = entitlements;
                                    callback.callback(entitlementCache.contains(entitlement));
                                }
                            });
                        } else {
                            // not changed, use entitlement cache
                            callback.callback(entitlementCache.contains(entitlement));
                        }
                    }
                });
            }
        });
    }

    public interface CreateOfferPageURLCallback {
        public void callback(final String url);
    }

    public void track(final TrackRequest track, final C1Helper.TrackingCallback callback) {
        c1.getTrackingId(new C1Helper.TrackingIdCallback() {
            @Override
            public void callback(final String trackingUuid) {
                final EvolverHelper evolver = new EvolverHelper(context, trackingUuid);
                evolver.getHash(evolverHandler(new EvolverValueCallback() {
                    @Override
                    public void callback(String value) {
                        if (value != null) {
                            // The session ID is written into the request's own map, so this call
                            // changes the caller's TrackRequest; a null hash leaves any SESSION_ID
                            // already set.
                            track.events.put(TrackEntity.Event.SESSION_ID, value);
                        }
                        c1.track(track, callback);
                    }
                }));
            }
        });
    }

    public void createOfferPageUrl(final TypeCollector<TrackEntity> track, final CreateOfferPageURLCallback callback) {
        c1.getTrackingId(new C1Helper.TrackingIdCallback() {
            @Override
            public void callback(final String trackingUuid) {
                final EvolverHelper evolver = new EvolverHelper(context, trackingUuid);
                evolver.getUserId(evolverHandler(new EvolverValueCallback() {
                    @Override
                    public void callback(String value) {
                        // value is null when logged out, which createOfferPageURL turns into an
                        // empty user_id.
                        callback.callback(c1.createOfferPageURL(value, track));
                    }
                }));
            }
        });
    }

    public String getDocTypeForSection(int section) {
        return c1.getDocTypeForSection(section);
    }

    /**
     * Makes the next hasEntitlement fetch from the server again.
     */
    public void clearEntitlementCache() {
        entitlementCache = null;
    }

    public interface LoginAndHashAndTokenCallback {
        public void callback(final String loginId, final String hash, final String token);
    }

    public void getLoginAndHashAndToken(final LoginAndHashAndTokenCallback callback) {
        c1.getTrackingId(new C1Helper.TrackingIdCallback() {
            @Override
            public void callback(final String trackingUuid) {
                EvolverHelper evolver = new EvolverHelper(context, trackingUuid);
                evolver.getLoginAndHashAndToken(new EvolverHelper.GetLoginAndHashAndTokenCallback() {
                    @Override
                    public void callback(String loginId, String hash, String token, boolean premiumStateChanged) {
                        // The cache is dropped when loginId or hash is missing or the premium
                        // state changed; all three values are passed on as received.
                        if (loginId == null || hash == null || premiumStateChanged) {
                            entitlementCache = null;
                        }
                        callback.callback(loginId, hash, token);
                    }
                });
            }
        });
    }

    public String getDocType(String docType, final String entitlement) {
        // Only "plus" and "free" add a suffix: ("article", "plus") gives "article_plus", while
        // "paid" or null returns docType unchanged.
        if ("plus".equals(entitlement) || "free".equals(entitlement)) {
            return docType + "_" + entitlement;
        } else {
            return docType;
        }
    }

    /**
     * The ressort entitlement "free" gives free, "paid" or "plus" gives paid, and anything else or
     * a missing value gives metered. A userStatus of "free" or "plus" then overrides that result;
     * other statuses keep it. For example, ressort "free" with status "plus" gives "paid".
     */
    public String getEntitlement(PriroVanRessort priroVanRessort, String userStatus) {
        String entitlement;
        if (priroVanRessort != null && priroVanRessort.getEntitlement() != null ) {
            if ("free".equals(priroVanRessort.getEntitlement())) {
                entitlement = "free";
            } else if ("paid".equals(priroVanRessort.getEntitlement())) {
                entitlement = "paid";
            } else if ("plus".equals(priroVanRessort.getEntitlement())) {
                entitlement = "paid";
            } else {
                entitlement = "metered";
            }
        } else {
            entitlement = "metered";
        }
        if (userStatus != null) {
            if ("free".equals(userStatus)) {
                entitlement = "free";
            } else if ("plus".equals(userStatus)) {
                entitlement = "paid";
            }
        }
        return entitlement;
    }

}
