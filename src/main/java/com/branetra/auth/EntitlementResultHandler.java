/*
 * Turns the yes/no rights answer passed to callback into an OnAuthenticationFinished outcome.
 * Without rights it reports not allowed at once. With rights and no TrackRequest it reports
 * allowed at once. With rights and a TrackRequest it first hands the request to c1.track and
 * reports allowed only once that call's callback fires.
 */
package com.branetra.auth;

import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.c1.C1Master;
import com.branetra.auth.c1.TrackRequest;
import com.branetra.news.utils.log.Log;

/**
 *  Entitlement result handler
 */
class EntitlementResultHandler implements C1Master.HasEntitlementCallback {

    final Authenticator authenticator;
    final TrackRequest trackRequest;
    final C1Master c1;
    final String docType;
    final Authenticator.OnAuthenticationFinished callback;

    EntitlementResultHandler(final Authenticator authenticator, TrackRequest trackRequest, C1Master c1, final String docType, final Authenticator.OnAuthenticationFinished callback) {
        this.authenticator = authenticator;
        this.trackRequest = trackRequest;
        this.c1 = c1;
        this.docType = docType;
        this.callback = callback;
    }

    @Override
    public void callback(boolean hasRights) {
        if (hasRights) {
            // A null trackRequest skips the c1.track call, so the caller is answered within this
            // method rather than later from a nested callback.
            if (trackRequest == null) {
                callback.onAllowed(authenticator.mContext);
                return;
            }
            c1.track(trackRequest, new C1Helper.TrackingCallback() {
                @Override
                public void callback(TypeCollector<TrackEntity> result) {
                    // The track result is only logged, so allowed follows even when the result is
                    // null.
                    Log.e("Authenticator", "c1.track(" + docType + "): " + result);
                    callback.onAllowed(authenticator.mContext);
                }
            });
        } else {
            callback.onNotAllowed();
        }
    }
}
