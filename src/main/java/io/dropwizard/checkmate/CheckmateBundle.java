/*
 * Dropwizard bundle that, when run, gets the checkmate settings from the subclass and builds a
 * remote app-key source whose endpoint is resolved through the Curator client. It wraps that
 * source in a Guava loading cache keyed by app id, then registers a request filter, which gets the
 * settings, cache and metrics, and a response filter. It also turns whitelist paths into regular
 * expressions and keeps them sorted. Settings and whitelist are static so other code can read them
 * through getConfig and getWhiteList: null and empty until run is called.
 */
package io.dropwizard.checkmate;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.platform.http.ServiceEndpointProviderFactory;

import io.dropwizard.Configuration;
import io.dropwizard.ConfiguredBundle;
import io.dropwizard.checkmate.appkey.RemoteAppKeySource;
import io.dropwizard.checkmate.filters.CheckmateRequestFilter;
import io.dropwizard.checkmate.filters.CheckmateResponseFilter;
import io.dropwizard.checkmate.model.CheckmateBundleConfiguration;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.curator.framework.CuratorFramework;

@Slf4j
public abstract class CheckmateBundle<T extends Configuration> implements ConfiguredBundle<T> {

    /**
     * Set by run and null before it, so static readers must only be called after the bundle has
     * run.
     */
    private static CheckmateBundleConfiguration config;
    private final CuratorFramework curatorFramework;
    /**
     * Holds the regex forms of whitelist paths in string order; run appends to this list and never
     * clears it.
     */
    private static List<String> whiteList = new ArrayList<>();

    protected CheckmateBundle(CuratorFramework curatorFramework) {
        this.curatorFramework = curatorFramework;
    }

    /**
     * Subclasses pull the checkmate section out of the application configuration; run calls this
     * for the static field and again for each filter.
     */
    public abstract CheckmateBundleConfiguration getCheckmateConfiguration(T configuration);

    @Override
    public void run(T configuration, Environment environment) throws Exception {
        config = getCheckmateConfiguration(configuration);
        val serviceEndpointFactory = new ServiceEndpointProviderFactory(curatorFramework);
        val metrics = environment.metrics();
        val appKeyServiceEndpointProvider = serviceEndpointFactory.provider(config.getAppKeyService(), environment);
        val source = new RemoteAppKeySource(
                config.getAppKeyService(),
                environment.getObjectMapper(),
                appKeyServiceEndpointProvider);

        // An entry is reloaded on first access more than an hour after it was written and dropped
        // a day after writing, with at most 20000 app ids held; Guava does not cache a null key
        // and reports it to the caller as an error.
        val appSignatureCache = CacheBuilder.newBuilder()
                .concurrencyLevel(10)
                .maximumSize(20000)
                .initialCapacity(100)
                .refreshAfterWrite(1, TimeUnit.HOURS)
                .expireAfterWrite(1, TimeUnit.DAYS)
                .removalListener(notification -> log.info("Removing app key for: {}", notification.getKey()))
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String key) throws Exception {
                        try {
                            log.info("Loading app key for: {}", key);
                            return source.appKey(key);
                        }
                        catch (Throwable t) {
                            // Logs with the app id and rethrows so the failure reaches whoever
                            // asked the cache, wrapped by Guava.
                            log.error("Error loading app key for app " + key, t);
                            throw t;
                        }
                    }
                });

        environment.jersey().register(new CheckmateRequestFilter(getCheckmateConfiguration(configuration), appSignatureCache, metrics));
        environment.jersey().register(new CheckmateResponseFilter(getCheckmateConfiguration(configuration)));

        config.getWhiteList().forEach(path -> {
            whiteList.add(generatePathExpression(path));
        });
        // Sorting gives a stable order for later matching, whatever order the configuration listed
        // the paths in.
        Collections.sort(whiteList, String::compareTo);
    }

    @Override
    public void initialize(Bootstrap<?> bootstrap) {

    }

    public static CheckmateBundleConfiguration getConfig() {
        return config;
    }

    /**
     * generatePathExpression - Returns a generic path expression for the whitelist apis
     */
    private static String generatePathExpression(final String path) {
        // Each brace placeholder becomes a one-or-more non-slash group, so "/v1/users/{id}/orders"
        // becomes "/v1/users/(([^/])+)/orders".
        return path.replaceAll("\\{(([^/])+\\})", "(([^/])+)");
    }

    /**
     * getWhiteList - Returns the entire whitelist
     */
    public static List<String> getWhiteList() {
        return whiteList;
    }


}
