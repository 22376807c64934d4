/*
 * Checks an integrity token sent with each incoming request, trying the SDK header first, then the
 * v2 header, then the v1 header, and only then the regex whitelist; a request with none of these
 * is rejected with CK001. Each validator decodes its header into a ChecksumInfo, derives an AES
 * key, and decrypts the payload into "time###checksum". validateBody then checks that payload
 * against an expiry window and against a checksum of the request path and body. On success it
 * stores the ChecksumInfo and checksum as request properties for the response filter. The time
 * spent in each validation is written into a concurrent map that the per-path latency gauges read.
 */
package io.dropwizard.checkmate.filters;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Metered;
import com.google.common.base.Strings;
import com.google.common.cache.LoadingCache;
import com.google.common.io.ByteStreams;

import io.dropwizard.checkmate.CheckmateBundle;
import io.dropwizard.checkmate.ChecksumAlgorithm;
import io.dropwizard.checkmate.core.CheckmateError;
import io.dropwizard.checkmate.core.ChecksumInfo;
import io.dropwizard.checkmate.core.Constants;
import io.dropwizard.checkmate.model.CheckmateBundleConfiguration;
import io.dropwizard.checkmate.utils.AESUtil;
import io.dropwizard.checkmate.utils.ChecksumUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Priority;
import javax.inject.Singleton;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AUTHENTICATION priority places this filter among the earliest user request filters, so
 * validation runs before resource code reads the body.
 */
@Provider
@Singleton
@Priority(Priorities.AUTHENTICATION)
public class CheckmateRequestFilter implements ContainerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(CheckmateRequestFilter.class);
    /**
     * registerMetric drops this many leading characters before matching paths against
     * pathVsMetricMap keys; for example, "apis/orders" becomes "orders", and a path shorter than
     * five characters becomes "".
     */
    private static final int INDEX_OF_APIS = 5;

    //Configuration for the bundle
    private CheckmateBundleConfiguration configuration;

    //cache of app names vs keys
    private final LoadingCache<String, String> appSignatureCache;

    /**
     * Holds only the latest duration in milliseconds per metric name, overwritten by each request,
     * so a gauge shows the last request and not an average.
     */
    private final Map<String, Long> metricNameVsTimeTakenMap;

    @Builder
    public CheckmateRequestFilter(CheckmateBundleConfiguration configuration, LoadingCache<String, String> appSignatureCache,
                                   MetricRegistry metrics) {
        // The map must exist before the gauges below are registered, because their getValue reads
        // it.
        this.metricNameVsTimeTakenMap = new ConcurrentHashMap<>();
        this.configuration = configuration;
        this.appSignatureCache = appSignatureCache;
        // MetricRegistry.register throws if the name is already taken, so existing gauges are
        // removed first; this lets a newly built filter replace the gauges of an earlier instance.
        configuration.getPathVsMetricMap().forEach((path, metric) -> metrics.remove(String.format("checkmate.latency.%s", metric)));
        // If two paths map to the same metric name, the second register call fails, because the
        // first call in this loop already added it; the catch below only logs that failure.
        configuration.getPathVsMetricMap().forEach((path, metric) -> {
            try {
                metrics.register(String.format("checkmate.latency.%s", metric), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        // Returns null until a request matching this metric's path has been
                        // filtered.
                        return metricNameVsTimeTakenMap.get(metric);
                    }
                });
            } catch (Exception e) {
                log.error("Error occurred while registering the metric : " + metric);
            }
        });
    }

    @Override
    @Metered(name = "checkmate")
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Only the header validation is timed here; the resource method's own running time is not
        // included.
        long start = System.currentTimeMillis();
        final String path = requestContext.getUriInfo().getPath();
        boolean isWhiteListed = isWhitelisted(path);

        String v1Token = requestContext.getHeaderString(ChecksumUtil.REQUEST_CHECKSUM_HEADER);
        String v2Token = requestContext.getHeaderString(ChecksumUtil.REQUEST_CHECKSUM_V2_HEADER);
        String sdkChecksum = requestContext.getHeaderString(ChecksumUtil.REQUEST_CHECKSUM_SDK_HEADER);

        // The checks run in a fixed order, so a request carrying both the SDK and v2 headers is
        // validated only as SDK, and the whitelist applies only when no token header is present.
        if (!Strings.isNullOrEmpty(sdkChecksum)) {
            validateSDKChecksum(requestContext, path, sdkChecksum, configuration);
            registerMetric(requestContext, (System.currentTimeMillis() - start));
        } else if (!Strings.isNullOrEmpty(v2Token)) {
            validateV2Token(requestContext, path, v2Token, configuration);
            registerMetric(requestContext, (System.currentTimeMillis() - start));
        } else if (!Strings.isNullOrEmpty(v1Token)) {
            validateV1Token(requestContext, path, v1Token, configuration);
            registerMetric(requestContext, (System.currentTimeMillis() - start));
        } else if (isWhiteListed) {
            log.info("Let through whitelisted API: {}", path);
            registerMetric(requestContext, (System.currentTimeMillis() - start));
        } else {
            log.info("API is not whitelisted and no checksum header present for {}", path);
            // Unlike decode failures in the validators, this rejection does not depend on
            // isRequestValidation.
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CheckmateError.builder()
                            .errorCode("CK001")
                            .message("Bad request")
                            .build()).build());
            // Rejected requests still record their latency.
            registerMetric(requestContext, (System.currentTimeMillis() - start));
        }
    }

    private void registerMetric(ContainerRequestContext requestContext, final long timeTaken) {
        final String path = StringUtils.substring(requestContext.getUriInfo().getPath(), INDEX_OF_APIS);
        final String[] metricName = new String[1];
        // Keys are regexes matched against the whole trimmed path; if several match, the last one
        // visited in map iteration order wins.
        configuration.getPathVsMetricMap().forEach((k, v) -> {
            if (path.matches(k)) {
                metricName[0] = v;
            }
        });

        // A path with no matching key records nothing.
        if (StringUtils.isEmpty(metricName[0])) {
            return;
        }
        metricNameVsTimeTakenMap.put(metricName[0], timeTaken);
    }

    /**
     * Differs from validateV2Token in two ways: the header is decoded with decodeHeaderSDK, and
     * the AES key comes from ChecksumUtil.generateKey rather than plain concatenation.
     */
    private void validateSDKChecksum(ContainerRequestContext requestContext,
                                     String path,
                                     String token,
                                     CheckmateBundleConfiguration configuration) {
        final ChecksumInfo checksumInfo;
        try {
            // Try to decode header
            checksumInfo = ChecksumUtil.decodeHeaderSDK(token);
            checksumInfo.setChecksumAlgorithm(ChecksumAlgorithm.ALGO_SDK_V1);
        } catch (Exception e) {
            log.error("Bad checksum header: " + path, e);
            // With request validation off, a bad header is only logged and the request continues
            // without a CHECKSUM_INFO property, so no response token is added.
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK001").message("Bad request").build()).build());
            }
            return;
        }
        // Get app-id from headers
        final String appId = requestContext.getHeaderString(ChecksumUtil.REQUEST_APP_ID_HEADER);
        // A missing app id aborts with CK006 whatever isRequestValidation says.
        if (Strings.isNullOrEmpty(appId)) {
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CheckmateError.builder()
                            .errorCode("CK006")
                            .message("Bad request").build()).build());
            return;
        }

        String appKey = null;
        try {
            // Catching Throwable turns any loader failure for an unknown or unloadable app id into
            // a CK007 rejection instead of a server error.
            appKey = appSignatureCache.get(appId);
        } catch (Throwable t) {
            log.error("Error loading key for " + appId, t);
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CheckmateError.builder()
                            .errorCode("CK007")
                            .message("Bad request").build()).build());
            return;
        }

        // A loaded but empty key is rejected with the same CK007 code as a failed load.
        if (Strings.isNullOrEmpty(appKey)) {
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CheckmateError.builder()
                            .errorCode("CK007")
                            .message("Bad request").build()).build());
            return;
        }


        // form AES key from salt +app key
        final String encryptionKey = ChecksumUtil.generateKey(appKey, checksumInfo.getSalt());


        try {
            log.debug("Payload: {}", checksumInfo.getChecksumData());
            final String checksumData = AESUtil.decrypt(checksumInfo.getChecksumData(), encryptionKey);
            // The key is stored only after decryption succeeds, and the response filter later
            // encrypts the response token with it.
            checksumInfo.setEncryptionKey(encryptionKey);

            validateBody(requestContext, path, configuration, checksumInfo, checksumData);

        } catch (Exception e) {
            // Exceptions thrown inside validateBody also land here, for example a non-numeric time
            // field or a body read failure, so they are reported as CK005.
            logException(requestContext, configuration, checksumInfo, path, appId, e);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK005").message("Bad request").build()).build());
            }
        }
    }

    /**
     * Follows the same steps as validateSDKChecksum but decodes with decodeHeader and tags the
     * info as ALGO_V2.
     */
    private void validateV2Token(ContainerRequestContext requestContext,
                                 String path,
                                 String token,
                                 CheckmateBundleConfiguration configuration) {
        final ChecksumInfo checksumInfo;
        try {
            // Try to decode header:v2
            checksumInfo = ChecksumUtil.decodeHeader(token);
            checksumInfo.setChecksumAlgorithm(ChecksumAlgorithm.ALGO_V2);
        } catch (Exception e) {
            log.error("Bad checksum header: " + path, e);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK001").message("Bad request").build()).build());
            }
            return;
        }
        //Check header exists
        final String appId = requestContext.getHeaderString(ChecksumUtil.REQUEST_APP_ID_HEADER);
        if (Strings.isNullOrEmpty(appId)) {
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CheckmateError.builder().errorCode("CK006").message("Bad request").build()).build());
            return;
        }

        String appKey = null;
        try {
            appKey = appSignatureCache.get(appId);
        } catch (Throwable t) {
            log.error("Error loading key for " + appId, t);
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CheckmateError.builder().errorCode("CK007")
                            .message("Bad request").build()).build());
            return;
        }

        if (Strings.isNullOrEmpty(appKey)) {
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CheckmateError.builder().errorCode("CK007")
                            .message("Bad request").build()).build());
            return;
        }


        // form AES key from salt +app key
        final String encryptionKey = String.format("%s%s", checksumInfo.getSalt(), appKey);


        try {
            log.debug("Payload: {}", checksumInfo.getChecksumData());
            final String checksumData = AESUtil.decrypt(checksumInfo.getChecksumData(), encryptionKey);
            checksumInfo.setEncryptionKey(encryptionKey);

            validateBody(requestContext, path, configuration, checksumInfo, checksumData);

        } catch (Exception e) {
            logException(requestContext, configuration, checksumInfo, path, appId, e);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK005").message("Bad request").build()).build());
            }
        }
    }

    /**
     * Appends each configured header as ", name : value" (value "null" when absent), then the
     * ChecksumInfo text directly after the headers, so failures can be traced to a client.
     */
    private void logException(ContainerRequestContext requestContext, CheckmateBundleConfiguration configuration, ChecksumInfo checksumInfo, String path, String appId, Exception e) {
        final StringBuilder sb = new StringBuilder();
        for(final String header : configuration.getHeadersList()) {
            sb.append(", " + header + " : " + requestContext.getHeaderString(header));
        }

        log.error("ErrorDecrypting token: appId : " + appId + ", path : " + path +
                ", headers : " + sb + checksumInfo, e);

    }

    /**
     * v1 tokens carry no app id; the key comes from the header salt plus the salt in the bundle
     * configuration, and logException is passed an empty app id.
     */
    private void validateV1Token(ContainerRequestContext requestContext, String path, String token, CheckmateBundleConfiguration configuration) {
        final ChecksumInfo checksumInfo;
        try {
            checksumInfo = ChecksumUtil.decodeHeader(token);
            checksumInfo.setChecksumAlgorithm(ChecksumAlgorithm.ALGO_V1);
        } catch (Exception e) {
            log.error("Bad checksum header: " + path, e);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder()
                                .errorCode("CK001")
                                .message("Bad request").build()).build());
            }
            return;
        }

        try {
            // form AES key from salt + the configured salt; with none configured, decryption fails
            checksumInfo.setEncryptionKey(checksumInfo.getSalt().concat(configuration.getSalt()));
            // The key is set before decryption, so it is already present on checksumInfo when a
            // failure is logged.
            final String checksumData = AESUtil.decrypt(checksumInfo.getChecksumData(), checksumInfo.getEncryptionKey());
            validateBody(requestContext, path, configuration, checksumInfo, checksumData);
        } catch (Exception e) {
            logException(requestContext, configuration, checksumInfo, path, "", e);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK005").message("Bad request").build()).build());
            }
        }
    }

    /**
     * Expects the decrypted payload as "requestTimeMillis###checksum"; on success it marks the
     * request by setting properties, and on failure it aborts only when isRequestValidation is
     * true.
     */
    private static void validateBody(ContainerRequestContext requestContext, String path, CheckmateBundleConfiguration configuration, ChecksumInfo checksumInfo, String checksumData) throws IOException {
        // "123###abc" yields two tokens; "123###" yields one because split drops trailing empty
        // strings, and "a###b###c" yields three, so both fail with CK002.
        final String[] checksumTokens = checksumData.split("###");
        if (checksumTokens.length != 2) {
            log.error("Invalid checksum: {} {}", path, checksumData);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK002").message("Bad request").build()).build());
            }
            return;
        }

        // A non-numeric time throws NumberFormatException, which the calling validator reports as
        // CK005.
        final long requestTime = Long.parseLong(checksumTokens[0]);
        if (configuration.isExpiryCheck() && ChecksumUtil.isExpired(requestTime, configuration.getClockSkew())) {
            log.error("Request token expired: {} {}", path, checksumData);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK003").message("Bad request").build()).build());
            }
            return;
        }

        // Reading the entity stream consumes it, so it is replaced with an in-memory copy; without
        // this the resource method would see an empty body.
        final byte[] body = ByteStreams.toByteArray(requestContext.getEntityStream());
        requestContext.setEntityStream(new ByteArrayInputStream(body));

        final String checksum = checksumTokens[1];
        // The checksum uses the full request URI path, which includes the base path, not the
        // relative path used for the whitelist and metrics.
        final String computedChecksum = ChecksumUtil.checksum(requestContext.getUriInfo().getRequestUri().getPath(), body);
        if (!checksum.equals(computedChecksum)) {
            log.error("Request checksum invalid: {} [Checksum: {}, Computed: {}]", path, checksum, computedChecksum);
            if (configuration.isRequestValidation()) {
                requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                        .entity(CheckmateError.builder().errorCode("CK004").message("Bad request").build()).build());
            }
            return;
        }
        log.debug("Checksum validation successful: " + checksumInfo);

        // These properties are set only on full success, and the response filter checks for the
        // ChecksumInfo one to decide whether to sign the response.
        requestContext.setProperty(Constants.CHECKSUM_INFO_PROPERTY, checksumInfo);
        requestContext.setProperty(Constants.CHECKSUM_PROPERTY, checksum);
    }

    /**
     * Each whitelist entry is a regex that must match the whole relative path, and the list is
     * read from static bundle state on every call.
     */
    private boolean isWhitelisted(String path) {
        return CheckmateBundle.getWhiteList().stream()
                              .anyMatch(path::matches);
    }

}
