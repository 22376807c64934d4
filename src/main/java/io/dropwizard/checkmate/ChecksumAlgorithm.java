/*
 * Names the checksum algorithm versions that a ChecksumInfo can select.
 */
package io.dropwizard.checkmate;

public enum ChecksumAlgorithm {
    ALGO_V1, ALGO_V2, ALGO_SDK_V1
}
