/*
 * Computes and parses checksums for request and response signing. A request hash is SHA-256 over
 * the path and then the body, and a response hash is SHA-256 over the zero-padded status and then
 * the entity bytes, both Base64 encoded. Client tokens are Base64 text holding a salt and a
 * checksum, split on a separator or, in the SDK format, taken from fixed offsets. generateKey
 * interleaves a signature and a salt into one key, and isExpired tests a request time against a
 * symmetric clock-skew window.
 */
package io.dropwizard.checkmate.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import io.dropwizard.checkmate.ChecksumAlgorithm;
import io.dropwizard.checkmate.core.ChecksumInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import javax.ws.rs.container.ContainerResponseContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util to generate checksum.
 *
 */
public interface ChecksumUtil {

    /**
     * Appended to short inputs in generateKey before truncation, so every input ends up exactly
     * DEFAULT_LENGTH characters long.
     */
    String RIGHT_PADDED_ZERO = "0000000000000000";
    // length of sub string
    int DEFAULT_LENGTH = 16;
    int PART4_LENGTH = 4;
    // starting offset index
    int OFFSET1 = 0;
    /**
     * OFFSET1 to OFFSET4 are 0, 8, 16 and 24, so the SDK salt pieces sit at characters 0-3, 8-11,
     * 16-19 and 24-27.
     */
    int OFFSET2 = 2 * PART4_LENGTH;
    int OFFSET3 = 4 * PART4_LENGTH;
    int OFFSET4 = 6 * PART4_LENGTH;
    Charset DEFAULT_CHARSET = Charsets.UTF_8;
    // Request checksum header. This header key is sent by the client. It contains the Base64 encoded checksum.
    String REQUEST_CHECKSUM_HEADER = "X-REQUEST-TOKEN";
    String REQUEST_CHECKSUM_V2_HEADER = "X-REQUEST-CHECKSUM";
    String REQUEST_CHECKSUM_SDK_HEADER = "X-REQUEST-SDK-CHECKSUM";
    Logger log = LoggerFactory.getLogger("Checkmate");
    String REQUEST_APP_ID_HEADER = "X-APP-ID";

    /**
     * A null body hashes the path alone.
     */
    static String checksum(String path, byte[] body) throws IOException {
        final Hasher hasher = Hashing.sha256().newHasher();
        hasher.putString(path, Charsets.UTF_8);
        if (null != body) {
            hasher.putBytes(body);
        }
        return Base64.getEncoder().encodeToString(hasher.hash().asBytes());
    }

    static String checksum(final ContainerResponseContext responseContext,
                           final ChecksumAlgorithm checksumAlgorithm) throws IOException {
        // All three listed algorithms share one response hash, and any other value returns null.
        switch (checksumAlgorithm) {
            case ALGO_V1:
            case ALGO_V2:
            case ALGO_SDK_V1:
                final Hasher hasher = Hashing.sha256().newHasher();
                // %04d pads the status to four digits, so 200 is hashed as 0200.
                hasher.putString(String.format("%04d", responseContext.getStatus()), StandardCharsets.UTF_8);
                if (responseContext.hasEntity()) {
                    log.debug("Entity type: {}", responseContext.getEntityClass().getCanonicalName());
                    hasher.putBytes(convertToBytes(responseContext.getEntity()));
                }
                return Base64.getEncoder().encodeToString(hasher.hash().asBytes());
            default:
                return null;
        }
    }

    /**
     * Only String and byte[] entities contribute bytes, and any other type contributes none, so
     * that checksum covers the status alone.
     */
    static byte[] convertToBytes(final Object object) throws IOException {
        if (object instanceof String) {
            return ((String) object).getBytes(DEFAULT_CHARSET);
        } else if (object instanceof byte[]) {
            return (byte[]) object;
        }
        log.warn("Unknown Entity type {}. Body not included in checksum! ", object.getClass().getTypeName());
        return new byte[0];
    }

    static ChecksumInfo decodeHeader(final String token) {
        if (Strings.isNullOrEmpty(token)) {
            throw new IllegalArgumentException("Bad token");
        }
        // The Base64 decoder throws IllegalArgumentException on invalid input.
        final String decodedToken = new String(Base64.getDecoder().decode(token), Charsets.UTF_8);
        log.debug("Base 64 decoded token: {}", decodedToken);
        // The salt comes first and the checksum second. split drops trailing empty strings, so a
        // token ending in the separator yields one part and is rejected.
        final String[] parts = decodedToken.split("###");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Bad token, could not be split: " + token);
        }
        log.debug("Decoded Token: {}", token);
        return ChecksumInfo.builder().salt(parts[0]).checksumData(parts[1]).build();
    }

    static ChecksumInfo decodeHeaderSDK(final String token) {
        if (Strings.isNullOrEmpty(token)) {
            throw new IllegalArgumentException("Bad token");
        }
        final String decodedToken = new String(Base64.getDecoder().decode(token), DEFAULT_CHARSET);
        log.debug("Base 64 decoded token: {}", decodedToken);
        // Both extractors call substring, which throws StringIndexOutOfBoundsException when the
        // decoded token is shorter than 28 characters.
        final String salt = extractSaltFromOffsets(decodedToken);
        final String checksumData = extractChecksumDataFromOffsets(decodedToken);
        if (Strings.isNullOrEmpty(salt) || Strings.isNullOrEmpty(checksumData)) {
            throw new IllegalArgumentException("Bad token, could not be decoded: " + token);
        }
        log.debug("Decoded Token: {} Salt: {} Checksum: {}", token, salt, checksumData);
        return ChecksumInfo.builder().salt(salt).checksumData(checksumData).build();
    }

    /**
     * Removes the four salt pieces from the highest offset down, so each lower offset still points
     * at its piece after the later ones are gone. For example, a 36-character token keeps
     * characters 4-7, 12-15, 20-23 and 28-35, which is 20 characters.
     */
    static String extractChecksumDataFromOffsets(String data) {
        String dataPart1 = data.substring(0, OFFSET4);
        String dataPart2 = data.substring(OFFSET4 + PART4_LENGTH, data.length());
        data = dataPart1 + dataPart2;

        dataPart1 = data.substring(0, OFFSET3);
        dataPart2 = data.substring(OFFSET3 + PART4_LENGTH, data.length());
        data = dataPart1 + dataPart2;

        dataPart1 = data.substring(0, OFFSET2);
        dataPart2 = data.substring(OFFSET2 + PART4_LENGTH, data.length());
        data = dataPart1 + dataPart2;

        // OFFSET1 is 0, so this step simply drops the first four characters.
        dataPart1 = data.substring(0, OFFSET1);
        dataPart2 = data.substring(OFFSET1 + PART4_LENGTH, data.length());
        data = dataPart1 + dataPart2;

        return data;
    }

    /**
     * The salt is always 16 characters, joined in ascending offset order.
     */
    static String extractSaltFromOffsets(String data) {
        final String keyPart4 = data.substring(OFFSET4, OFFSET4 + PART4_LENGTH);
        final String keyPart3 = data.substring(OFFSET3, OFFSET3 + PART4_LENGTH);
        final String keyPart2 = data.substring(OFFSET2, OFFSET2 + PART4_LENGTH);
        final String keyPart1 = data.substring(OFFSET1, OFFSET1 + PART4_LENGTH);
        return keyPart1 + keyPart2 + keyPart3 + keyPart4;
    }

    /**
     * A short input is padded with zeros and then cut, so sig abc becomes abc0000000000000. The
     * key alternates bytes as sig0, salt0, sig1, salt1 and so on, for 32 bytes.
     */
    static String generateKey(String sig, String salt) {
        if (sig.length() < DEFAULT_LENGTH) {
            sig += RIGHT_PADDED_ZERO;
        }
        if (salt.length() < DEFAULT_LENGTH) {
            salt += RIGHT_PADDED_ZERO;
        }

        sig = sig.substring(0, DEFAULT_LENGTH);
        salt = salt.substring(0, DEFAULT_LENGTH);

        // The loop reads only the first 16 bytes of each string, and these match the 16 characters
        // only when every character is one byte in UTF-8.
        final byte[] sigBytes = sig.getBytes(DEFAULT_CHARSET);
        final byte[] saltBytes = salt.getBytes(DEFAULT_CHARSET);
        final byte[] keyBytes = new byte[2 * DEFAULT_LENGTH];
        for (int i = 0; i < DEFAULT_LENGTH; i++) {
            keyBytes[i * 2] = sigBytes[i];
            keyBytes[i * 2 + 1] = saltBytes[i];
        }

        return new String(keyBytes, DEFAULT_CHARSET);
    }

    /**
     * The valid window is requestTime plus or minus clockSkew seconds. With a skew of 30, the
     * request is expired once now passes requestTime plus 30 seconds or falls before requestTime
     * minus 30 seconds.
     */
    static boolean isExpired(final long requestTime, final int clockSkew) {
        return Instant.now().isAfter(Instant.ofEpochMilli(requestTime).plusSeconds(clockSkew))
                || Instant.now().isBefore(Instant.ofEpochMilli(requestTime).minusSeconds(clockSkew));
    }
}
