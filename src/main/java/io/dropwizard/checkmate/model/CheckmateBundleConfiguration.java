/*
 * Holds the settings a Checkmate bundle reads: switches for request validation, response checksums
 * and expiry checks, a clock skew, a cipher transformation, a salt, a whitelist, a header list,
 * HTTP client settings for the app key service and a path-to-metric map, with Lombok generating
 * accessors, a builder and both constructors.
 */
package io.dropwizard.checkmate.model;

import com.platform.http.HttpClientConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Configuration for the CheckmateBundle. This class encapsulated the various configuration parameters for the
 * checkmate.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CheckmateBundleConfiguration {
    private boolean requestValidation;
    private boolean responseChecksum;
    private boolean expiryCheck;
    private int clockSkew;
    /**
     * AESUtil reads this as its Cipher transformation.
     */
    @Builder.Default private String algorithm = "AES/ECB/PKCS5Padding";
    private String salt;
    @Builder.Default private Set<String> whiteList = new HashSet<>();
    @Builder.Default private List<String> headersList = new ArrayList<>();
    @NotNull @Valid @Builder.Default private HttpClientConfiguration appKeyService = new HttpClientConfiguration();
    /**
     * Has no default, so it stays null unless set.
     */
    private Map<String, String> pathVsMetricMap;

    /**
     * Lombok keeps this hand-written field and its initializer, so only the builder defaults
     * expiryCheck to true, while the no-arg constructor leaves it false.
     */
    public static class CheckmateBundleConfigurationBuilder {
        // Built configurations check expiry unless told otherwise
        private boolean expiryCheck = true;
    }
}
