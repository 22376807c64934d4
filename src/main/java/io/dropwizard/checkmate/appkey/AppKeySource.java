/*
 * Contract for looking up an application's key from its app id.
 */
package io.dropwizard.checkmate.appkey;

public interface AppKeySource {
    String appKey(String appId) throws Exception;
}
