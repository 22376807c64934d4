/*
 * Adds a response token to requests that passed request-side checksum validation, when the
 * responseChecksum setting is on. It reads the ChecksumInfo that the request filter stored as a
 * property, computes a checksum of the response with that request's algorithm, and builds
 * "currentMillis###checksum". That string is encrypted with the same AES key used to decrypt the
 * request token and sent as the X-RESPONSE-TOKEN header. Requests that were whitelisted or failed
 * validation carry no ChecksumInfo, so they get no header.
 */
package io.dropwizard.checkmate.filters;

import io.dropwizard.checkmate.core.ChecksumInfo;
import io.dropwizard.checkmate.core.Constants;
import io.dropwizard.checkmate.model.CheckmateBundleConfiguration;
import io.dropwizard.checkmate.utils.AESUtil;
import io.dropwizard.checkmate.utils.ChecksumUtil;

import java.io.IOException;

import javax.annotation.Priority;
import javax.inject.Singleton;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import lombok.Builder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Singleton
@Priority(Priorities.HEADER_DECORATOR)
public class CheckmateResponseFilter implements ContainerResponseFilter {
    private static final Logger log = LoggerFactory.getLogger(CheckmateResponseFilter.class);
    private static final String RESPONSE_CHECKSUM_HEADER = "X-RESPONSE-TOKEN";

    private CheckmateBundleConfiguration configuration;

    @Builder
    public CheckmateResponseFilter(CheckmateBundleConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Add a response checksum header if checksum info was stored in the request context.
     *
     * @param requestContext a request context.
     * @param responseContext a response context.
     */
    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) throws IOException {
        if (!configuration.isResponseChecksum()) {
            return;
        }

        try {
            if (requestContext.getProperty(Constants.CHECKSUM_INFO_PROPERTY) != null) {
                final ChecksumInfo checksumInfo = (ChecksumInfo)requestContext.getProperty(Constants.CHECKSUM_INFO_PROPERTY);
                final String checksum = ChecksumUtil.checksum(responseContext, checksumInfo.getChecksumAlgorithm());
                // Uses the same "time###checksum" layout as request tokens, for example
                // "1700000000000###abc", so a client can split it the same way.
                final String checksumData = System.currentTimeMillis() + "###" + checksum;
                final String responseToken = AESUtil.encrypt(checksumData, checksumInfo.getEncryptionKey());
                log.debug("Response token: {}", responseToken);
                // putSingle replaces any earlier value of this header instead of adding a second
                // one.
                responseContext.getHeaders().putSingle(RESPONSE_CHECKSUM_HEADER, responseToken);
            } else {
                log.warn("No checksum info passed in context .. no response checksum will be added");
            }
        } catch (Exception e) {
            // Any failure is only logged and the response is still sent, just without the token
            // header.
            log.error("Cannot stamp response checksum", e);
        }
    }

}
