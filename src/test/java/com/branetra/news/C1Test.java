package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.branetra.auth.c1.C1Master;
import com.branetra.news.model.PriroVanRessort;
import com.google.gson.Gson;
import com.prirovan.connector.sdk.Connector;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.PreconditionModel;
import com.prirovan.connector.sdk.parser.JsonParser;
import com.prirovan.connector.sdk.web.NetworkSecurity;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The C1 rules: doc types and entitlements, and the connector's request signing and parsing. */
@RunWith(RobolectricTestRunner.class)
public class C1Test {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sectionsAndPaywallPropertiesMapToDocTypes() {
        C1Master c1 = C1Master.getInstance(mContext);
        assertEquals("start", c1.getDocTypeForSection(0));
        assertEquals("article", c1.getDocTypeForSection(-1));
        assertEquals("gallery", c1.getDocTypeForSection(-2));
        assertEquals("ressort", c1.getDocTypeForSection(-3));
        assertEquals("mediathek", c1.getDocTypeForSection(8));
        assertEquals("article", c1.getDocTypeForSection(16));
        assertEquals("article", c1.getDocTypeForSection(19));
        assertNull(c1.getDocTypeForSection(5));
        assertNull(c1.getDocTypeForSection(20));

        assertEquals("article_plus", c1.getDocType("article", "plus"));
        assertEquals("article_free", c1.getDocType("article", "free"));
        assertEquals("article", c1.getDocType("article", "paid"));
        assertEquals("article", c1.getDocType("article", null));
    }

    @Test
    public void theRessortsEntitlementIsFreePaidOrMeteredAndTheUserStatusOverridesIt() {
        C1Master c1 = C1Master.getInstance(mContext);
        assertEquals("free", c1.getEntitlement(ressort("free"), null));
        assertEquals("paid", c1.getEntitlement(ressort("paid"), null));
        assertEquals("paid", c1.getEntitlement(ressort("plus"), null));
        assertEquals("metered", c1.getEntitlement(ressort("metered"), null));
        assertEquals("metered", c1.getEntitlement(ressort(null), null));
        assertEquals("metered", c1.getEntitlement(null, null));

        assertEquals("free", c1.getEntitlement(ressort("paid"), "free"));
        assertEquals("paid", c1.getEntitlement(ressort("free"), "plus"));
        assertEquals("paid", c1.getEntitlement(null, "plus"));
        assertEquals("free", c1.getEntitlement(ressort("free"), "anonymous"));
        assertEquals("metered", c1.getEntitlement(null, "paid"));
    }

    @Test
    public void aRequestWithABodyIsSignedOverRequestLineHostDateAndContentMd5() throws Exception {
        String body = "{\"action\":\"pageview\"}";
        HttpPost post = new HttpPost("http://127.0.0.1:18080/c1/tracking/service/svc/stream/track-1");
        post.setEntity(new StringEntity(body, "UTF-8"));
        new NetworkSecurity().generateHeader(post, "the-key", "the-secret");

        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String date = post.getFirstHeader("Date").getValue();
        assertEquals(md5, post.getFirstHeader("content-md5").getValue());
        assertEquals("127.0.0.1", post.getFirstHeader("Host").getValue());
        String signed = "POST /c1/tracking/service/svc/stream/track-1 HTTP/1.1\nhost: 127.0.0.1\ndate: " + date
                + "\ncontent-md5: " + md5;
        assertEquals("Signature keyId=the-key, algorithm=hmac-sha256,headers=request-line host date content-md5,signature="
                + hmac("the-secret", signed), post.getFirstHeader("Authorization").getValue());
    }

    @Test
    public void aRequestWithoutABodyIsSignedWithoutContentMd5AndKeyAndSecretAreRequired() throws Exception {
        HttpGet get = new HttpGet("http://127.0.0.1:18080/c1/user/u-1/entitlements?store_id=s");
        new NetworkSecurity().generateHeader(get, "the-key", "the-secret");
        String date = get.getFirstHeader("Date").getValue();
        assertNull(get.getFirstHeader("content-md5"));
        String signed = "GET /c1/user/u-1/entitlements?store_id=s HTTP/1.1\nhost: 127.0.0.1\ndate: " + date;
        assertEquals("Signature keyId=the-key, algorithm=hmac-sha256,headers=request-line host date,signature="
                + hmac("the-secret", signed), get.getFirstHeader("Authorization").getValue());

        // signing cannot be switched on without key and secret
        for (String[] keyAndSecret : new String[][] {{"", "the-secret"}, {"the-key", " "}}) {
            PreconditionModel model = new PreconditionModel();
            model.setKey(keyAndSecret[0]);
            model.setSecret(keyAndSecret[1]);
            try {
                new Connector(mContext, model).enableNetworkSecurity(true);
                fail("no key or secret");
            } catch (PreferencesException expected) {
                // refused
            }
        }
    }

    @Test
    public void theParserReadsValuesUnderTheirPath() {
        JsonParser parser = new JsonParser();
        String track = "{\"meta\":{\"v\":1},\"data\":{\"tracking_id\":\"t-1\",\"count\":4,\"max_count\":3,"
                + "\"ratio\":0.5,\"products_ids\":[\"p1\"]}}";
        assertEquals("t-1", parser.parse(track, "data", "tracking_id"));
        assertEquals("4", parser.parse(track, "data", "count"));
        assertEquals(Long.valueOf(3), parser.parseLong(track, "data", "max_count"));
        assertEquals("[\"p1\"]", parser.parse(track, "data", "products_ids"));
        // other kinds of values and missing ones read as ""
        assertEquals("", parser.parse(track, "data", "ratio"));
        assertEquals("", parser.parse(track, "data", "template_id"));
        assertEquals("", parser.parse("not json", "data", "count"));
        // a value in a nested object is found under its own path
        assertEquals("x", parser.parse("{\"outer\":{\"session\":{\"id\":\"x\"}}}", "session", "id"));
        // without a path: the first top-level text (the register answer's tracking id)
        assertEquals("t-2", parser.parse("{\"tracking_id\":\"t-2\",\"service_id\":\"svc\"}", "tracking_id"));
        try {
            parser.parseLong(track, "data", "template_id");
            fail("a missing number");
        } catch (NumberFormatException expected) {
            // thrown
        }
    }

    // ---------------------------------------------------------------------------------------

    private static PriroVanRessort ressort(String entitlement) {
        return new Gson().fromJson(entitlement == null ? "{}" : "{\"entitlement\":\"" + entitlement + "\"}", PriroVanRessort.class);
    }

    private static String hmac(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
