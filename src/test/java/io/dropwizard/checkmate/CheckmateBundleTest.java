/*
 * Runs the example application over real HTTP in two copies: APP with request validation on and
 * LOG_ONLY with it off, both on random ports. Both take a health-path whitelist template and the
 * port of an in-process key server, which serves app keys from a properties file. The helpers
 * build each header layout around a payload of time###checksum, encrypted with AES. Each test
 * posts BODY and expects either a 200 echo or a 400 with a CK code. The key server must be running
 * before the extensions are built, because app() reads its port.
 */
package io.dropwizard.checkmate;

import com.fasterxml.jackson.databind.JsonNode;
import com.platform.appkey.AppKeyService;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.checkmate.core.CheckmateError;
import io.dropwizard.checkmate.example.ExampleApplication;
import io.dropwizard.checkmate.example.ExampleConfiguration;
import io.dropwizard.checkmate.filters.CheckmateRequestFilter;
import io.dropwizard.checkmate.filters.CheckmateResponseFilter;
import io.dropwizard.checkmate.model.CheckmateBundleConfiguration;
import io.dropwizard.checkmate.utils.AESUtil;
import io.dropwizard.checkmate.utils.ChecksumUtil;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job through the example application, as Dropwizard runs it, against the app-key stand-in.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CheckmateBundleTest {
    /**
     * Must match OrdersResource's POST path, and data() also feeds it into the checksum.
     */
    private static final String PATH = "/apis/v1/orders";
    private static final String BODY = "{\"item\":\"book\"}";
    /**
     * Exactly 16 characters, because sdkHeader cuts it into four 4-character pieces.
     */
    private static final String SALT = "saltsaltsalt1234";
    private static final String V1_KEY = SALT + "v1SharedSalt";
    /**
     * The tests rely on the keys file mapping app-one to this key; app-two maps to secretOfAppTwo.
     */
    private static final String APP_ONE_KEY = "k3yForAppOne";
    private static final HttpServer KEYS;

    static {
        try {
            // Port 0 lets the system pick a free port, which app() reads back; the keys file path
            // is resolved against the working directory.
            KEYS = AppKeyService.start(0, "stubs/app-keys.properties");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Java runs static initializers in text order, so these lines must stay below the static block
     * or KEYS would still be null here.
     */
    private static final DropwizardAppExtension<ExampleConfiguration> APP = app("true");
    private static final DropwizardAppExtension<ExampleConfiguration> LOG_ONLY = app("false");

    /**
     * The whitelist is given as a path template without a leading slash; the first test checks
     * that the bundle turned it into a regex.
     */
    private static DropwizardAppExtension<ExampleConfiguration> app(String requestValidation) {
        return new DropwizardAppExtension<>(ExampleApplication.class,
                ResourceHelpers.resourceFilePath("example.yml"),
                ConfigOverride.randomPorts(),
                ConfigOverride.config("checkmate.whiteList", "apis/{version}/health"),
                ConfigOverride.config("checkmate.requestValidation", requestValidation),
                ConfigOverride.config("checkmate.appKeyService.port", String.valueOf(KEYS.getAddress().getPort())));
    }

    @AfterAll
    static void stopKeys() {
        KEYS.stop(0);
    }

    /**
     * For time 1000 this gives "1000###" plus the checksum of PATH and the body; passing a body
     * other than BODY produces a checksum the server rejects with CK004.
     */
    private static String data(long time, String body) throws IOException {
        return time + "###" + ChecksumUtil.checksum(PATH, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(String raw) {
        return Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /** V1 and V2 layout: Base64(salt###encrypted). */
    private static String header(String data, String key) throws Exception {
        // The V1 and V2 key is used as is: V1_KEY, or SALT plus the app key for V2.
        return base64(SALT + "###" + AESUtil.encrypt(data, key));
    }

    /** SDK layout: the salt's four 4-char pieces interleaved with the encrypted data. */
    private static String sdkHeader(String data, String appKey) throws Exception {
        // Unlike V2, the SDK key is derived by ChecksumUtil.generateKey from the app key and the
        // salt, not built by concatenation.
        final String encrypted = AESUtil.encrypt(data, ChecksumUtil.generateKey(appKey, SALT));
        final StringBuilder raw = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // The layout is salt[0..4] enc[0..4] salt[4..8] enc[4..8] salt[8..12] enc[8..12]
            // salt[12..16] enc[12..]; the encrypted text needs at least 12 characters or substring
            // throws.
            raw.append(SALT, 4 * i, 4 * i + 4).append(i < 3 ? encrypted.substring(4 * i, 4 * i + 4) : encrypted.substring(12));
        }
        return base64(raw.toString());
    }

    /** POSTs BODY to the orders resource with the given header names and values. */
    private static Response post(DropwizardAppExtension<?> app, String... headers) {
        // The header arguments are read as name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        Invocation.Builder request = app.client().target("http://localhost:" + app.getLocalPort() + PATH).request();
        for (int i = 0; i < headers.length; i += 2) {
            request = request.header(headers[i], headers[i + 1]);
        }
        return request.post(Entity.json(BODY));
    }

    private static void assertPasses(Response response) {
        assertEquals(200, response.getStatus());
        // The resource echoes its input, so getting BODY back shows that the whole body still
        // reached it after the filters.
        assertEquals(BODY, response.readEntity(String.class));
    }

    private static void assertError(String errorCode, Response response) {
        assertEquals(400, response.getStatus());
        assertEquals(errorCode, response.readEntity(CheckmateError.class).getErrorCode());
    }

    /**
     * Call this once per request, so that each token's time stays inside the expiry window.
     */
    private static String now() throws IOException {
        return data(System.currentTimeMillis(), BODY);
    }

    @Test
    void bundleRegistersFiltersAndTurnsWhitelistTemplatesIntoRegexes() throws Exception {
        // The bundle registers filter instances, not classes, so they show up in getInstances.
        final Set<Object> registered = APP.getEnvironment().jersey().getResourceConfig().getInstances();
        assertTrue(registered.stream().anyMatch(CheckmateRequestFilter.class::isInstance));
        assertTrue(registered.stream().anyMatch(CheckmateResponseFilter.class::isInstance));
        assertTrue(CheckmateBundle.getWhiteList().contains("apis/(([^/])+)/health"));

        // A configuration from the builder gets the same defaults as one bound from YAML
        final CheckmateBundleConfiguration built = CheckmateBundleConfiguration.builder().pathVsMetricMap(Map.of()).build();
        new CheckmateBundle<ExampleConfiguration>(null) {
            @Override
            public CheckmateBundleConfiguration getCheckmateConfiguration(ExampleConfiguration configuration) {
                return built;
            }
        }.run(APP.getConfiguration(), new Environment("built"));
        // An AES round trip with SALT as the key must give back the plaintext.
        assertEquals(BODY, AESUtil.decrypt(AESUtil.encrypt(BODY, SALT), SALT));
    }

    @Test
    void validV1TokenReachesResource() throws Exception {
        assertPasses(post(APP, "X-REQUEST-TOKEN", header(now(), V1_KEY)));
        // Encrypting with SALT instead of V1_KEY must fail decryption with CK005.
        assertError("CK005", post(APP, "X-REQUEST-TOKEN", header(now(), SALT)));
    }

    @Test
    void validV2ChecksumReachesResource() throws Exception {
        assertPasses(post(APP, "X-REQUEST-CHECKSUM", header(now(), SALT + APP_ONE_KEY), "X-APP-ID", "app-one"));
    }

    @Test
    void validSdkChecksumReachesResource() throws Exception {
        assertPasses(post(APP, "X-REQUEST-SDK-CHECKSUM", sdkHeader(now(), APP_ONE_KEY), "X-APP-ID", "app-one"));
    }

    @Test
    void whitelistedPathPassesWithoutHeaderAndOtherPathsGetCK001() {
        // The whitelisted health path answers with no checksum header at all.
        final Response health = APP.client().target("http://localhost:" + APP.getLocalPort() + "/apis/v1/health")
                .request().get();
        assertEquals(200, health.getStatus());

        final Response orders = post(APP);
        assertEquals(400, orders.getStatus());
        // The JSON field order is errorCode, then message.
        assertEquals("{\"errorCode\":\"CK001\",\"message\":\"Bad request\"}", orders.readEntity(String.class));
    }

    @Test
    void responseTokenIsTimeAndChecksumOfStatusAndBody() throws Exception {
        final Response response = post(APP, "X-REQUEST-CHECKSUM", header(now(), SALT + APP_ONE_KEY), "X-APP-ID", "app-one");
        // The response token is encrypted with the same key the request used, here SALT plus
        // app-one's key.
        final String[] token = AESUtil.decrypt(response.getHeaderString("X-RESPONSE-TOKEN"), SALT + APP_ONE_KEY).split("###");
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(token[0])) < 60_000);
        // In place of the path, the checksum covers the status padded to four digits: 200 becomes
        // "0200".
        assertEquals(ChecksumUtil.checksum("0200", BODY.getBytes(StandardCharsets.UTF_8)), token[1]);
    }

    @Test
    void appKeysAreFetchedPerAppId() throws Exception {
        assertPasses(post(APP, "X-REQUEST-CHECKSUM", header(now(), SALT + "secretOfAppTwo"), "X-APP-ID", "app-two"));
        // The same app key is rejected for app-two, which shows that keys are looked up per
        // X-APP-ID.
        assertError("CK005", post(APP, "X-REQUEST-CHECKSUM", header(now(), SALT + APP_ONE_KEY), "X-APP-ID", "app-two"));
    }

    @Test
    void latencyGaugeIsOnAdminMetrics() throws Exception {
        // One request goes through first so that the gauge has a value; it is then read from the
        // admin port's /metrics JSON.
        post(APP, "X-REQUEST-TOKEN", header(now(), V1_KEY));
        final JsonNode metrics = APP.getObjectMapper().readTree(APP.client()
                .target("http://localhost:" + APP.getAdminPort() + "/metrics").request().get(String.class));
        assertTrue(metrics.path("gauges").path("checkmate.latency.orders").path("value").isNumber());
    }

    @Test
    void faultsAreRejectedWithTheirErrorCodes() throws Exception {
        // The order of rejections is: bad Base64, a missing ### separator or too short an SDK
        // header give CK001; a decrypted payload without ### gives CK002; a checksum over another
        // body gives CK004; failed decryption or a wrong key gives CK005.
        assertError("CK001", post(APP, "X-REQUEST-TOKEN", "%%not-base64"));
        assertError("CK001", post(APP, "X-REQUEST-CHECKSUM", base64("no separator"), "X-APP-ID", "app-one"));
        assertError("CK001", post(APP, "X-REQUEST-SDK-CHECKSUM", base64("too short"), "X-APP-ID", "app-one"));
        assertError("CK002", post(APP, "X-REQUEST-TOKEN", header("no separator", V1_KEY)));
        assertError("CK004", post(APP, "X-REQUEST-TOKEN", header(data(System.currentTimeMillis(), "other"), V1_KEY)));
        assertError("CK005", post(APP, "X-REQUEST-TOKEN", base64(SALT + "###bm90LWFlcw==")));
        assertError("CK005", post(APP, "X-REQUEST-SDK-CHECKSUM", sdkHeader(now(), "wrongKey"), "X-APP-ID", "app-one"));
        // A missing X-APP-ID gives CK006; an app id the key server answers with 404 gives CK007.
        assertError("CK006", post(APP, "X-REQUEST-CHECKSUM", header(now(), SALT + APP_ONE_KEY)));
        assertError("CK006", post(APP, "X-REQUEST-SDK-CHECKSUM", sdkHeader(now(), APP_ONE_KEY)));
        assertError("CK007", post(APP, "X-REQUEST-CHECKSUM", header(now(), SALT + APP_ONE_KEY), "X-APP-ID", "unknown"));
        assertError("CK007", post(APP, "X-REQUEST-SDK-CHECKSUM", sdkHeader(now(), APP_ONE_KEY), "X-APP-ID", "unknown"));
    }

    @Test
    void expiryIsCheckedOnBothSidesOfTheClockSkew() throws Exception {
        final long now = System.currentTimeMillis();
        // 61 s off in either direction is rejected, while 50 s is accepted, so the allowed skew
        // lies between 50 and 61 s on both sides.
        assertError("CK003", post(APP, "X-REQUEST-TOKEN", header(data(now - 61_000, BODY), V1_KEY)));
        assertError("CK003", post(APP, "X-REQUEST-TOKEN", header(data(now + 61_000, BODY), V1_KEY)));
        assertPasses(post(APP, "X-REQUEST-TOKEN", header(data(now - 50_000, BODY), V1_KEY)));
        assertPasses(post(APP, "X-REQUEST-TOKEN", header(data(now + 50_000, BODY), V1_KEY)));
    }

    @Test
    void logOnlyModeLetsHeaderFaultsThroughButNotMissingAppIdOrKey() throws Exception {
        // With validation off, a bad header, a wrong checksum and a token 120 s old all reach the
        // resource.
        assertPasses(post(LOG_ONLY, "X-REQUEST-TOKEN", "%%not-base64"));
        assertPasses(post(LOG_ONLY, "X-REQUEST-TOKEN", header(data(System.currentTimeMillis(), "other"), V1_KEY)));
        assertPasses(post(LOG_ONLY, "X-REQUEST-TOKEN", header(data(System.currentTimeMillis() - 120_000, BODY), V1_KEY)));
        // A missing or unknown app id is still rejected, even in log-only mode.
        assertError("CK006", post(LOG_ONLY, "X-REQUEST-CHECKSUM", header(now(), SALT + APP_ONE_KEY)));
        assertError("CK007", post(LOG_ONLY, "X-REQUEST-CHECKSUM", header(now(), SALT + APP_ONE_KEY), "X-APP-ID", "unknown"));
    }
}
