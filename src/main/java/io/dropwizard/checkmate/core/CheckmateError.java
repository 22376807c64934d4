package io.dropwizard.checkmate.core;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CheckmateError {
    /**
     * Body of a rejected request: a CKxxx code and a message.
     */
    private String errorCode;
    private String message;
}
