/*
 * Hosts the Checkmate bundle for the tests: initialize adds the bundle, which reads its settings
 * from the configuration's checkmate section. run then registers one resource with a POST that
 * echoes its body and a GET health check.
 */
package io.dropwizard.checkmate.example;

import io.dropwizard.Application;
import io.dropwizard.checkmate.CheckmateBundle;
import io.dropwizard.checkmate.model.CheckmateBundleConfiguration;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * The shortest host for the bundle: binds its configuration, adds it and serves one resource.
 */
public class ExampleApplication extends Application<ExampleConfiguration> {

    public static void main(String[] args) throws Exception {
        new ExampleApplication().run(args);
    }

    @Override
    public void initialize(Bootstrap<ExampleConfiguration> bootstrap) {
        // Not started: the stand-in service discovery takes endpoints from the configuration.
        bootstrap.addBundle(new CheckmateBundle<ExampleConfiguration>(
                CuratorFrameworkFactory.newClient("localhost:2181", new ExponentialBackoffRetry(1000, 3))) {
            @Override
            public CheckmateBundleConfiguration getCheckmateConfiguration(ExampleConfiguration configuration) {
                // A null here would reach the bundle, but @NotNull on the field stops startup
                // first.
                return configuration.getCheckmate();
            }
        });
    }

    @Override
    public void run(ExampleConfiguration configuration, Environment environment) {
        environment.jersey().register(new OrdersResource());
    }

    @Path("/apis/v1")
    @Produces(MediaType.APPLICATION_JSON)
    public static class OrdersResource {
        @POST
        @Path("/orders")
        public String order(String body) {
            // Returning the raw body unchanged lets the tests compare the response with what they
            // sent.
            return body;
        }

        @GET
        @Path("/health")
        public String health() {
            // The tests reach this path through the whitelist, without a checksum header.
            return "{\"status\":\"ok\"}";
        }
    }
}
