/*
 * Fetches an application's key over HTTP. It asks the service-discovery provider for its current
 * endpoint, sends GET /v1/applications/{appId} through an OkHttp client built once in the
 * constructor, and returns the "signature" field of the JSON reply.
 */
package io.dropwizard.checkmate.appkey;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.platform.http.HttpClientConfiguration;
import com.platform.http.OkHttpUtils;
import com.platform.http.ServiceEndpointProvider;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@Slf4j
public class RemoteAppKeySource implements AppKeySource {
    private final OkHttpClient okHttp;
    private final ObjectMapper mapper;
    private final ServiceEndpointProvider endpointProvider;

    public RemoteAppKeySource(
            HttpClientConfiguration clientConfiguration,
            ObjectMapper mapper,
            ServiceEndpointProvider endpointProvider) {
        this.okHttp = OkHttpUtils.createOkHttpClient(clientConfiguration);
        this.mapper = mapper;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public String appKey(String appId) throws Exception {
        Preconditions.checkNotNull(okHttp, "Please call initialize() to setup the HTTP client");

        val endPointOptional = endpointProvider.endpoint();
        // With no endpoint available the lookup fails before any request is built.
        if(!endPointOptional.isPresent())
            throw new Exception("No endpoint found to retrieve app key for: " + appId);

        HttpUrl url = endPointOptional.get().url("/v1/applications/" + appId);

        val request = new Request.Builder().url(url).get().build();
        log.info("App key get call: GET {}", url);
        val response = okHttp.newCall(request).execute();
        val responseBody = OkHttpUtils.body(response);

        // For a non-success status the body, if any, is logged and an exception is thrown, so no
        // key is read from it.
        if (!response.isSuccessful()) {
            log.error("Error in getting app key for: {} {}", appId, null != responseBody ? new String(responseBody) : null);
            throw new Exception("Error making http call to get app key for: " + appId);
        }
        // A missing body, or JSON without a signature field such as {"name":"x"}, yields null
        // rather than an exception.
        if (null == responseBody) return null;
        val node = mapper.readTree(responseBody);
        return node.has("signature") ? node.get("signature").asText() : null;
    }
}
