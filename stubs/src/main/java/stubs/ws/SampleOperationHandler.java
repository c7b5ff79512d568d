/*
 * Stand-in operation handler for the sample web service (SampleWebService), named by the
 * operations of a web-service entity's JSON config: it fills "{name}" placeholders of the endpoint
 * with request values, sends the request as a JSON body, and reads a JSON answer into lists, maps,
 * numbers (Double), text and booleans; an answer other than 2xx is an ERROR with the service's
 * message as its data.
 */
package stubs.ws;

import com.beldetia.dif.ws.api.GenericWSResponse;
import com.beldetia.dif.ws.api.WSOperationHandler;
import com.beldetia.dif.ws.api.WSResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = WSOperationHandler.class)
public final class SampleOperationHandler implements WSOperationHandler {

    @Override
    public String formatEndpoint(String endpoint, Map<String, Object> request) {
        String url = endpoint;
        for (Map.Entry<String, Object> e : request.entrySet()) {
            url = url.replace("{" + e.getKey() + "}", URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return url;
    }

    @Override
    public Map<String, String> requestHeaders(Map<String, Object> request) {
        return Map.of("Accept", "application/json", "Content-Type", "application/json");
    }

    @Override
    public String requestToString(Map<String, Object> request) {
        return new Gson().toJson(request);
    }

    @Override
    public WSResponse parseResponse(int httpStatusCode, String responseBody) {
        Object data;
        try {
            data = new Gson().fromJson(responseBody, Object.class);
        } catch (JsonParseException ex) {
            return new GenericWSResponse("Not a JSON answer: " + ex.getMessage());
        }
        if (httpStatusCode / 100 == 2) {
            return new GenericWSResponse(WSResponse.Type.OK, httpStatusCode, data);
        }
        Object message = data instanceof Map<?, ?> map && map.containsKey("error") ? map.get("error") : data;
        return new GenericWSResponse(WSResponse.Type.ERROR, httpStatusCode, message);
    }
}
