package com.platform.http;

import java.util.Optional;

import okhttp3.HttpUrl;

/**
 * Stand-in for the internal com.platform.http library, which no registry serves: gives the endpoint
 * of http://host:port from the configuration, none when no host is configured.
 */
public class ServiceEndpointProvider {
    private final HttpClientConfiguration configuration;

    public ServiceEndpointProvider(HttpClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public Optional<Endpoint> endpoint() {
        return Optional.ofNullable(configuration.getHost())
                .map(host -> new Endpoint(new HttpUrl.Builder().scheme("http").host(host).port(configuration.getPort()).build()));
    }

    public static class Endpoint {
        private final HttpUrl base;

        Endpoint(HttpUrl base) {
            this.base = base;
        }

        public HttpUrl url(String path) {
            return base.newBuilder().encodedPath(path).build();
        }
    }
}
