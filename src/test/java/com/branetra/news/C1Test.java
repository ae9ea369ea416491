/*
 * Checks the C1 rules under Robolectric. It covers how C1Master turns section numbers and paywall
 * properties into doc types, and how it picks an entitlement from a ressort and a user status. It
 * also covers how NetworkSecurity signs requests with an HMAC-SHA256 Authorization header, how
 * JsonParser reads values by path, and how the connector's entities and requests behave. The
 * signing tests rebuild the expected signature with the hmac helper and compare it to the header
 * the code set, reading the Date header back from the request to do so. The tracking-id test and
 * the opt-in test wait through AppTestSupport.waitFor for callbacks that arrive later.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.c1.C1Master;
import com.branetra.news.model.PriroVanRessort;
import com.google.gson.Gson;
import com.prirovan.connector.sdk.Connector;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.PreconditionModel;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.parser.JsonParser;
import com.prirovan.connector.sdk.web.Collector;
import com.prirovan.connector.sdk.web.Network;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The C1 rules: doc types and entitlements, and the connector's requests, their signing and parsing. */
@RunWith(RobolectricTestRunner.class)
public class C1Test {

    /**
     * The Robolectric application of the running test, used for every singleton and system-service
     * lookup in this class.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sectionsAndPaywallPropertiesMapToDocTypes() {
        // Only the listed section numbers have a doc type; a number outside the mapping, such as 5
        // or 20, yields null rather than a default.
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

        // getDocType appends the paywall property only for plus and free, so article with plus
        // gives article_plus; paid and a null property leave the base type unchanged.
        assertEquals("article_plus", c1.getDocType("article", "plus"));
        assertEquals("article_free", c1.getDocType("article", "free"));
        assertEquals("article", c1.getDocType("article", "paid"));
        assertEquals("article", c1.getDocType("article", null));
    }

    @Test
    public void theRessortsEntitlementIsFreePaidOrMeteredAndTheUserStatusOverridesIt() {
        C1Master c1 = C1Master.getInstance(mContext);
        // Without a user status the ressort's entitlement decides; plus counts as paid, and a
        // missing ressort or a ressort without an entitlement falls back to metered.
        assertEquals("free", c1.getEntitlement(ressort("free"), null));
        assertEquals("paid", c1.getEntitlement(ressort("paid"), null));
        assertEquals("paid", c1.getEntitlement(ressort("plus"), null));
        assertEquals("metered", c1.getEntitlement(ressort("metered"), null));
        assertEquals("metered", c1.getEntitlement(ressort(null), null));
        assertEquals("metered", c1.getEntitlement(null, null));

        // A user status of free or plus overrides the ressort, with plus turned into paid.
        // Anonymous keeps the ressort's value, and a status of paid does not override at all, so
        // with no ressort it still gives metered.
        assertEquals("free", c1.getEntitlement(ressort("paid"), "free"));
        assertEquals("paid", c1.getEntitlement(ressort("free"), "plus"));
        assertEquals("paid", c1.getEntitlement(null, "plus"));
        assertEquals("free", c1.getEntitlement(ressort("free"), "anonymous"));
        assertEquals("metered", c1.getEntitlement(null, "paid"));
    }

    @Test
    public void aRequestWithABodyIsSignedOverRequestLineHostDateAndContentMd5() throws Exception {
        // The expected content-md5 is the Base64 of the MD5 digest of the body's UTF-8 bytes,
        // without line wraps.
        String body = "{\"action\":\"pageview\"}";
        HttpPost post = new HttpPost("http://127.0.0.1:18080/c1/tracking/service/svc/stream/track-1");
        post.setEntity(new StringEntity(body, "UTF-8"));
        // generateHeader adds Date, Host, content-md5 and Authorization to the request itself; the
        // key becomes keyId and the secret keys the HMAC.
        new NetworkSecurity().generateHeader(post, "the-key", "the-secret");

        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The Date value is read back rather than computed, because generateHeader stamps the
        // current time and the signature covers it.
        String date = post.getFirstHeader("Date").getValue();
        assertEquals(md5, post.getFirstHeader("content-md5").getValue());
        // Host holds only the host name: the port 18080 of the URL is neither in the header nor in
        // the signed text.
        assertEquals("127.0.0.1", post.getFirstHeader("Host").getValue());
        // The signed text is the request line, then each header as lowercase name, colon and
        // value, joined by newlines in the order the Authorization value lists them; any change of
        // order or case changes the HMAC.
        String signed = "POST /c1/tracking/service/svc/stream/track-1 HTTP/1.1\nhost: 127.0.0.1\ndate: " + date
                + "\ncontent-md5: " + md5;
        // The Authorization value is compared character for character, including the space after
        // keyId's comma and none after the algorithm's.
        assertEquals("Signature keyId=the-key, algorithm=hmac-sha256,headers=request-line host date content-md5,signature="
                + hmac("the-secret", signed), post.getFirstHeader("Authorization").getValue());
    }

    @Test
    public void aRequestWithoutABodyIsSignedWithoutContentMd5AndKeyAndSecretAreRequired() throws Exception {
        // the request line is signed as sent, percent-encoding included
        for (String path : new String[] {"/c1/user/u-1/entitlements?store_id=s", "/c1/user/u%201/entitlements?store_id=a%2Fb"}) {
            // Each path is signed exactly as given, so for the second one the request line keeps
            // u%201 and a%2Fb undecoded.
            HttpGet get = new HttpGet("http://127.0.0.1:18080" + path);
            new NetworkSecurity().generateHeader(get, "the-key", "the-secret");
            String date = get.getFirstHeader("Date").getValue();
            // With no entity there is no content-md5 header, and both the headers list and the
            // signed text end at date.
            assertNull(get.getFirstHeader("content-md5"));
            String signed = "GET " + path + " HTTP/1.1\nhost: 127.0.0.1\ndate: " + date;
            assertEquals("Signature keyId=the-key, algorithm=hmac-sha256,headers=request-line host date,signature="
                    + hmac("the-secret", signed), get.getFirstHeader("Authorization").getValue());
        }

        // signing cannot be switched on without key and secret
        for (String[] keyAndSecret : new String[][] {{"", "the-secret"}, {"the-key", " "}}) {
            // Each pair leaves one credential blank: the key in the first, the secret (a single
            // space) in the second.
            PreconditionModel model = new PreconditionModel();
            model.setKey(keyAndSecret[0]);
            model.setSecret(keyAndSecret[1]);
            try {
                // enableNetworkSecurity(true) must throw PreferencesException here; reaching fail
                // means the blank credential was accepted.
                new Connector(mContext, model).enableNetworkSecurity(true);
                fail("no key or secret");
            } catch (PreferencesException expected) {
                // refused
            }
        }
    }

    @Test
    public void theParserReadsValuesUnderTheirPath() throws Exception {
        JsonParser parser = new JsonParser();
        // The sample answer has a meta and a data object; data holds a string, two integers, a
        // decimal and an array, so each kind of value is tried.
        String track = "{\"meta\":{\"v\":1},\"data\":{\"tracking_id\":\"t-1\",\"count\":4,\"max_count\":3,"
                + "\"ratio\":0.5,\"products_ids\":[\"p1\"]}}";
        assertEquals("t-1", parser.parse(track, "data", "tracking_id"));
        // An integer comes back as its decimal text, while parseLong turns max_count into a Long.
        assertEquals("4", parser.parse(track, "data", "count"));
        assertEquals(Long.valueOf(3), parser.parseLong(track, "data", "max_count"));
        // An array is returned as its JSON text.
        assertEquals("[\"p1\"]", parser.parse(track, "data", "products_ids"));
        // other kinds of values and missing ones read as ""
        assertEquals("", parser.parse(track, "data", "ratio"));
        assertEquals("", parser.parse(track, "data", "template_id"));
        assertEquals("", parser.parse("not json", "data", "count"));
        // a value in a nested object is found under its own path, also in a later sibling
        assertEquals("x", parser.parse("{\"outer\":{\"session\":{\"id\":\"x\"}}}", "session", "id"));
        assertEquals("x", parser.parse("{\"a\":{\"v\":1},\"b\":{\"session\":{\"id\":\"x\"}}}", "session", "id"));
        // without a field: the object under the path
        assertEquals("{\"v\":1}", parser.parse(track, "meta", null));
        assertEquals(new JSONObject(track).getJSONObject("data").toString(), parser.parse(track, "data", null));
        // without a path: the named top-level text (the register answer's tracking id)
        assertEquals("t-2", parser.parse("{\"tracking_id\":\"t-2\",\"service_id\":\"svc\"}", "tracking_id"));
        // Position among the keys makes no difference: tracking_id is found whether it comes first
        // or last.
        assertEquals("t-2", parser.parse("{\"service_id\":\"svc\",\"tracking_id\":\"t-2\"}", "tracking_id"));
        try {
            // parseLong has no fallback for a missing field as parse has; it throws
            // NumberFormatException to the caller.
            parser.parseLong(track, "data", "template_id");
            fail("a missing number");
        } catch (NumberFormatException expected) {
            // thrown
        }
    }

    @Test
    public void parameterNamesAreTheLowercaseConstantNamesInEveryLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            TrackEntity<TrackEntity.Event> track = new TrackEntity<>();
            for (TrackEntity.Event event : TrackEntity.Event.values()) {
                track.appendParam(event, "v");
            }
            JSONObject events = track.getParams(TrackEntity.Event.class);
            assertTrue(events.toString(), events.has("service_id") && events.has("content_id") && events.has("session_id"));
            UserMasterEntity<UserMasterEntity.Data> master = new UserMasterEntity<>();
            master.appendParam(UserMasterEntity.Data.FIRST_NAME, "v");
            // FIRST_NAME, the only param appended, must become first_name, so the whole JSON is
            // compared.
            assertEquals("{\"first_name\":\"v\"}", master.getParams(UserMasterEntity.Data.class).toString());
        } finally {
            // The default locale is shared by the whole JVM, so it is restored in finally even
            // when an assertion fails; otherwise later tests would run in Turkish.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDeviceThatMayNotReadItsIdRegistersWithARandomOne() throws Exception {
        AppTestSupport.dropSingletons();
        AppTestSupport.startStandIns();
        // from Android 10 on the device id is refused to ordinary apps even with the phone-state permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted while the shadow TelephonyManager refuses phone-state reads,
        // so a permission check alone does not avoid the refused read; getTrackingId must still
        // deliver an id.
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // A one-element array lets the anonymous callback hand its value back; the test only
        // requires that some id arrives.
        final String[] trackingId = new String[1];
        C1Helper.getInstance(mContext).getTrackingId(new C1Helper.TrackingIdCallback() {
            @Override
            public void callback(String trackingUuid) {
                trackingId[0] = trackingUuid;
            }
        });
        // waitFor polls the condition, and the assertion fails if no tracking id is ever
        // delivered.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return trackingId[0] != null;
            }
        }));
    }

    @Test
    public void anOptInChangeSendsOneEntryPerListAndAnAnswerWithoutBodyReachesTheCaller() throws Exception {
        // The handler runs on the server's threads, so the bodies go into a synchronized list.
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system choose a free port; the base URL below is built from the bound
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Status 204 with length -1 sends no body, which is the case the caller must still
                // be told about.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // A user id is stored beforehand in the preferences file named
            // com.prirovan.connector.sdk, with commit so it is written before the connector runs.
            mContext.getSharedPreferences("com.prirovan.connector.sdk", Context.MODE_PRIVATE).edit().putString("user_id", "u-1").commit();
            PreconditionModel model = new PreconditionModel();
            model.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
            final Collector[] answer = new Collector[1];
            // optInModify takes two arrays of Modify values built with initValue; each array gives
            // one entry, and both entries go in order into one data array of a single request.
            new Connector(mContext, model).optInModify(new Network.Protocol<TypeCollector<OptInEntity>>() {
                @Override
                public void responseNetwork(TypeCollector<OptInEntity> collector) {
                    answer[0] = collector;
                }
            }, new OptInEntity.Modify[] {OptInEntity.Modify.OPT_IN_ID.initValue("o-1")},
                    new OptInEntity.Modify[] {OptInEntity.Modify.VALID_TO.initValue("2030")});
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return answer[0] != null;
                }
            }));
            // The collector carries the 204 status even though no body came back.
            assertEquals(204, answer[0].getStatusCode());
            // bodies.toString wraps the received bodies in brackets, so this also proves exactly
            // one request was made.
            assertEquals("[{\"data\":[{\"optin_id\":\"o-1\"},{\"valid_to\":\"2030\"}]}]", bodies.toString());
        } finally {
            // The server is stopped in finally so its port and threads do not outlive a failing
            // test.
            server.stop(0);
        }
    }

    // ---------------------------------------------------------------------------------------

    private static PriroVanRessort ressort(String entitlement) {
        // Builds a ressort through Gson from JSON; a null entitlement leaves the field out
        // entirely rather than writing null.
        return new Gson().fromJson(entitlement == null ? "{}" : "{\"entitlement\":\"" + entitlement + "\"}", PriroVanRessort.class);
    }

    /**
     * Computes the expected signature on its own: HMAC-SHA256 of the UTF-8 text keyed by the UTF-8
     * secret, then Base64 without wraps.
     */
    private static String hmac(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
