/*
 * Calls one remote HTTP operation. call builds the URL from the service base URL and the
 * handler-formatted endpoint, then builds a GET or a POST. execute adds the headers, sends the
 * request with a new client, times it and passes the response to processResponse. The operation
 * handler is found once in the constructor, by class name, from the default Lookup, and it
 * supplies the endpoint formatting, the POST body, extra headers and response parsing. Transport
 * and content-reading failures come back as a GenericWSResponse holding a message instead of an
 * exception.
 */
package com.beldetia.dif.ws.impl;

import com.beldetia.dif.ws.api.GenericWSResponse;
import com.beldetia.dif.ws.api.WSOperation;
import com.beldetia.dif.ws.api.WSOperationHandler;
import com.beldetia.dif.ws.api.WSResponse;
import com.beldetia.dif.ws.api.dto.WSDefinitionInfo;
import com.beldetia.dif.ws.api.dto.WSOperationInfo;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.openide.util.Lookup;

/**
 * Performs the implementation part of calling a remote operation. Takes its
 * details from metadata container in {@link WSDefinition} and invocation
 * parameters from {@link WSOperationHandler}.
 *
 */
public class WSOperationImpl implements WSOperation {

    private static final Logger LOG = Logger.getLogger(WSOperationImpl.class.getName());

    private final WSDefinitionInfo wsInfo;
    private final WSOperationInfo operInfo;
    private final WSOperationHandler handler;

    public WSOperationImpl(WSDefinitionInfo wsInfo, WSOperationInfo operInfo) {
        this.wsInfo = wsInfo;
        this.operInfo = operInfo;
        // findOperationHandler returns null when the info names no class or when no registered
        // handler has exactly that class name.
        this.handler = findOperationHandler(operInfo.getHandlerClass());
    }

    @Override
    public WSOperationInfo getInfo() {
        return operInfo;
    }

    @Override
    public WSResponse call(Map<String, Object> request) {
        // formatting endpoint
        String baseURL = wsInfo.getBaseURL();
        String endpoint = handler.formatEndpoint(operInfo.getEndpoint(), request);
        // The two parts are joined with no separator, so a base URL ending "/v1" and an endpoint
        // "/items/5" give ".../v1/items/5"; the slash must come from one of them.
        String url = baseURL + endpoint;

        WSOperationInfo.HttpMethod method = operInfo.getHttpMethod();
        if (method == WSOperationInfo.HttpMethod.GET) {
            HttpGet get = new HttpGet(url);
            return execute(get, request);
        } else if (method == WSOperationInfo.HttpMethod.POST) {
            HttpPost post = new HttpPost(url);
            // setting message body
            String req = handler.requestToString(request);
            // The body is encoded as UTF-8, as the response is decoded.
            post.setEntity(new StringEntity(req, StandardCharsets.UTF_8));
            return execute(post, request);
        }
        // Any method other than GET or POST ends here, including a null method.
        throw new IllegalStateException("Method " + method + " used by operation '"
                + operInfo.getDescription() + "' is not supported");
    }

    private WSResponse execute(HttpUriRequest http, Map<String, Object> request) {
        // these are needed for every request
        addHeaders(http, request);
        // calling API
        long start = System.currentTimeMillis();
        // A new client is created per call; both the client and the response are closed by
        // try-with-resources.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(http)) {
            // Measures from before the client is created until the response is in hand; reading
            // the body in processResponse happens after the timing.
            long time = System.currentTimeMillis() - start;
            LOG.log(Level.INFO, "{0} {1} took {2} ms",
                    new Object[] {http.getMethod(), http.getURI(), time} );
            return processResponse(response);
        } catch (IOException ex) {
            String msg = http.getMethod() + " request for '" + operInfo.getDescription() + "' failed";
            LOG.log(Level.SEVERE, msg, ex);
            // An IOException from sending is logged with its stack trace and returned as a failed
            // response, so the caller gets no exception.
            return new GenericWSResponse(msg);
        }
    }

    private void addHeaders(HttpMessage http, Map<String, Object> request) {
        // addHeader appends rather than replaces, so handler headers are sent alongside this one,
        // even a header with the same name.
        http.addHeader("User-Agent", "Instant JChem");
        Map<String, String> headers = handler.requestHeaders(request);
        // The handler may return null or an empty map when it has no extra headers.
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                http.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private WSResponse processResponse(HttpResponse response) {
        // parsing entity
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return new GenericWSResponse("No response received");
        }
        String content;
        try {
            // UTF-8 is used only as the fallback when the response's content type declares no
            // charset.
            content = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException | ParseException ex) {
            return new GenericWSResponse("Could not retrieve response content: " + ex.getMessage());
        }
        // interpreting
        int statusCode = response.getStatusLine().getStatusCode();
        // The status code is not checked here; the handler decides what a non-2xx status and its
        // body mean.
        return handler.parseResponse(statusCode, content);
    }

    public static WSOperationHandler findOperationHandler(String className) {
        if (!Strings.isNullOrEmpty(className)) {
            // The first registered instance whose runtime class name equals className exactly is
            // returned, so the name must be fully qualified.
            for (WSOperationHandler handler : Lookup.getDefault().lookupAll(WSOperationHandler.class)) {
                String handlerClassName = handler.getClass().getName();
                if (handlerClassName.equals(className)) {
                    return handler;
                }
            }
        }
        return null;
    }

}
