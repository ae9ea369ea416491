/*
 * Decides from a c1.track result whether the content opens or an offer page is shown instead. A
 * result whose TrackEntity has a non-empty template ID is passed to c1.createOfferPageUrl. A
 * non-null URL from that call means not allowed, and the offer page opens unless the callback is
 * an OnAuthenticationFinishedDoNotOpenOfferPage; a null URL means allowed. Any other result,
 * including a null result or a null entity, reports allowed.
 */
package com.branetra.auth;

import android.text.TextUtils;

import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.branetra.auth.aschendorff.OfferPageActivity;
import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.c1.C1Master;
import com.branetra.news.utils.log.Log;

/**
 * Celera One result handler
 */
class TrackResultHandler implements C1Helper.TrackingCallback {

    final Authenticator authenticator;
    final String docType;
    final C1Master c1;
    final Authenticator.OnAuthenticationFinished callback;

    TrackResultHandler(final Authenticator authenticator, final String docType, C1Master c1, final Authenticator.OnAuthenticationFinished callback) {
        this.authenticator = authenticator;
        this.docType = docType;
        this.c1 = c1;
        this.callback = callback;
    }

    @Override
    public void callback(TypeCollector<TrackEntity> result) {
        Log.e("Authenticator", "c1.track(" + docType + "): " + result);

        if (result != null) {
            TrackEntity officeItem = result.getType();
            // Without a template ID there is no offer to build, so control falls through to the
            // onAllowed call below.
            if (officeItem != null && !TextUtils.isEmpty(officeItem.getTemplateId())) {
                c1.createOfferPageUrl(result, new C1Master.CreateOfferPageURLCallback() {
                    @Override
                    public void callback(String offerPageUrl) {
                        if (offerPageUrl != null) {
                            // have to redirect to offer (or subscriptions) page directly
                            callback.onNotAllowed();
                            // The marker interface lets a caller receive onNotAllowed, which has
                            // already run, without the offer page being opened.
                            if (callback instanceof Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage) {
                                Log.d("Authenticator", "Do not open offer page");
                            } else {
                                OfferPageActivity.open(authenticator.mContext, offerPageUrl);
                            }
                        } else {
                            callback.onAllowed(authenticator.mContext);
                        }
                    }
                });

                // Returning here keeps the fall-through onAllowed from also firing, so the
                // callback above gives the caller its only answer.
                return;
            }
        }
        callback.onAllowed(authenticator.mContext);
    }
};
