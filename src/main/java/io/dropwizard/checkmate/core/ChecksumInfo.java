/*
 * Lombok data holder for one checksum: its salt, the data to checksum, the encryption key and the
 * algorithm, built by builder or constructor.
 */
package io.dropwizard.checkmate.core;

import io.dropwizard.checkmate.ChecksumAlgorithm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ChecksumInfo {
    private String salt;
    private String checksumData;
    private String encryptionKey;
    private ChecksumAlgorithm checksumAlgorithm;
}
