package com.platform.http;

/**
 * Stand-in for the internal com.platform.http library, which no registry serves: where a service
 * runs, bound from YAML. The real library finds it through ZooKeeper discovery.
 */
public class HttpClientConfiguration {
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
