package com.platform.http;

import io.dropwizard.setup.Environment;

import org.apache.curator.framework.CuratorFramework;

/**
 * Stand-in for the internal com.platform.http library, which no registry serves. The real factory
 * discovers services through ZooKeeper; this one takes the endpoint from the configuration, so the
 * CuratorFramework is kept but not used.
 */
public class ServiceEndpointProviderFactory {
    private final CuratorFramework curatorFramework;

    public ServiceEndpointProviderFactory(CuratorFramework curatorFramework) {
        this.curatorFramework = curatorFramework;
    }

    public ServiceEndpointProvider provider(HttpClientConfiguration configuration, Environment environment) {
        return new ServiceEndpointProvider(configuration);
    }
}
