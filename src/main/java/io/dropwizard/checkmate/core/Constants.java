/*
 * Shared property names for a checksum value and its ChecksumInfo.
 */
package io.dropwizard.checkmate.core;

public interface Constants {
    String CHECKSUM_PROPERTY = "io.dropwizard.checkmate.filters.checksum";
    String CHECKSUM_INFO_PROPERTY = "io.dropwizard.checkmate.filters.checksumInfo";
}
