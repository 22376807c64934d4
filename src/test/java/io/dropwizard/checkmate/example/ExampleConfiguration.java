/*
 * Binds the YAML checkmate section to CheckmateBundleConfiguration; @Valid checks its fields and
 * @NotNull fails startup when the section is missing.
 */
package io.dropwizard.checkmate.example;

import io.dropwizard.Configuration;
import io.dropwizard.checkmate.model.CheckmateBundleConfiguration;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExampleConfiguration extends Configuration {
    @Valid @NotNull private CheckmateBundleConfiguration checkmate;
}
