/*
 * Pushes a schema refresh to every base URL in the refresh properties: it creates a temporary API
 * key on the local server, logs in to each remote endpoint with that key, posts the serialized
 * refresh description and logs out. Both public entry points follow the same order: create the
 * key, build the shared HTTP client, then for each base URL fetch a CSRF token, log in, act and
 * log out, and finally expire the key. The client field is shared state that is replaced on each
 * run, so login, postRefresh and logout depend on initClient having run first. Failures for a URL
 * are logged, and an optional feedback service found by lookup can ask for a retry.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.db.internal.SchemaRefreshHttpClientFactory;
import com.beldetia.dif.db.support.SchemaRefreshFeedbackService;
import com.beldetia.dif.db.support.SchemaRefreshVerificationService;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.im.commons.util.Utils;
import com.im.df.api.friend.server.IJCModificationServerService;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.InvocationDescriptionWithSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.openide.util.Lookup;

public final class PlexusConnectSchemaRefresh {

    private static final Logger LOG = Logger.getLogger(PlexusConnectSchemaRefresh.class.getName());

    // source of the temporary api key values
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Supplies the base URLs, the encoded server schema id sent to the remotes, the user who owns
     * the temporary key, and the http-warning flag.
     */
    private final SchemaRefreshProperties refreshProps;

    private final IJCModificationServerService ijcModificationServerService;

    private final IJCServerService ijcServerService;

    /**
     * Rebuilt by initClient at the start of each refresh or connection check; every request method
     * uses it, so none of them may run before initClient.
     */
    private HttpClient client;

    /**
     * Create a {@link PlexusConnectSchemaRefresh} instance for the given system and user.
     *
     * @param schemaProperties         the refresh properties for the system
     * @param ijcModificationServerService   support class for edit operations on the server side
     * @param ijcServerService   support class for getting information from the server side
     */
    public PlexusConnectSchemaRefresh(SchemaRefreshProperties schemaProperties, IJCModificationServerService ijcModificationServerService,
        IJCServerService ijcServerService) {
        this.refreshProps = schemaProperties;
        this.ijcModificationServerService = ijcModificationServerService;
        this.ijcServerService = ijcServerService;
    }

    /**
     * Send a schema refresh message to all configured Plexus instances
     *
     * @param desc a schema refresh description
     */
    void refreshSchema(InvocationDescription desc) {
        checkHttps();
        // Generates 32 random ASCII letters and digits from the SecureRandom.
        String apiKey = RandomStringUtils.random(32, 0, 0, true, true, null, RANDOM);
        // The GUID identifies the key so disposeApiKey can find it again among the server's keys.
        String apiKeyId = Utils.createGuid();
        // The key is created before the try block, so a failure here skips disposal; once the key
        // exists, the finally block always expires it.
        createApiKey(apiKey, apiKeyId);
        try {
            // The description is wrapped once and reused for every base URL.
            InvocationDescriptionWithSchema descWithSchema = new InvocationDescriptionWithSchema(desc, refreshProps.getEncodedServerSchemaId());
            initClient();
            for (String baseUrl : refreshProps.getBaseUrls()) {
                // Looked up lazily on the first failure for this URL and kept for its retries.
                SchemaRefreshFeedbackService feedbackService = null;
                boolean tryAgain = true;
                // Repeats the same URL only while the feedback service asks for a retry; without
                // an enabled feedback service, a failure moves on to the next URL.
                while (tryAgain) {
                    tryAgain = false;
                    try {
                        login(baseUrl, apiKey);
                        try {
                            postRefresh(descWithSchema, baseUrl);
                        } finally {
                            try {
                                logout(baseUrl);
                            } catch (Exception ex) {
                                LOG.log(Level.INFO, "Schema refresh - cannot logout", ex);
                            }
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.INFO, "Schema refresh - cannot perform for " + baseUrl, ex);
                        if (feedbackService == null) {
                            feedbackService = Lookup.getDefault().lookup(SchemaRefreshFeedbackService.class);
                        }
                        if (feedbackService != null && feedbackService.isEnabled()) {
                            feedbackService.connectionToConnectFailed(baseUrl);
                            tryAgain = feedbackService.isRetry();
                        }
                    }
                }
            }
        } finally {
            // Expires the temporary key after all URLs are handled, including when an exception
            // escapes the loop.
            disposeApiKey(apiKeyId);
        }
    }

    /**
     * Try to login and log out from all configured Plexus instances
     *
     * @return any messages coming from connecting to the configured Plexus instances
     */
    public String checkConnections() {
        String apiKey = RandomStringUtils.random(32, 0, 0, true, true, null, RANDOM);
        String apiKeyId = Utils.createGuid();
        createApiKey(apiKey, apiKeyId);
        initClient();
        final StringBuilder sb = new StringBuilder();
        for (String baseUrl : refreshProps.getBaseUrls()) {
            try {
                login(baseUrl, apiKey);
                logout(baseUrl);
            } catch (Exception ex) {
                // Each failing URL adds one line with its exception message; for example, two
                // failing URLs produce a string that starts with a newline and holds two messages.
                sb.append('\n').append(ex.getMessage());
            }
        }
        disposeApiKey(apiKeyId);
        // Returns null rather than an empty string when every URL connected.
        return sb.isEmpty() ? null : sb.toString();
    }

    private void checkHttps() {
        //http check
        if (refreshProps.isHttpWarning()) {
            SchemaRefreshVerificationService verificationService = Lookup.getDefault().lookup(SchemaRefreshVerificationService.class);
            if (verificationService != null && verificationService.isEnabled()) {
                verificationService.check(refreshProps);
            }
        }
    }


    private void initClient() {
        HttpParams httpParams = new BasicHttpParams();
        // Sets 25-second connect and read timeouts.
        HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
        HttpConnectionParams.setSoTimeout(httpParams, 25000);
        // Redirects are disabled so that a 302 from the xsrf endpoint reaches getCSRF, which then
        // reads the token from the Set-Cookie header.
        HttpClientParams.setRedirecting(httpParams, false);
        SchemaRefreshHttpClientFactory httpClientFactory = Lookup.getDefault().lookup(SchemaRefreshHttpClientFactory.class);
        // Requires a registered SchemaRefreshHttpClientFactory.
        this.client = httpClientFactory.createHttpClient(httpParams);
    }

    private void createApiKey(String apiKeyValue, String apiKeyId) {
        // The key carries a one-hour expiry, converted to a Date through the system default time
        // zone.
        LocalDateTime expiresOnDateTime = LocalDateTime.now().plusHours(1);
        Date expiresOnDate = Date.from(expiresOnDateTime.atZone(ZoneId.systemDefault()).toInstant());

        // An empty Optional is passed as the last-used time, and the key gets the edit-schema,
        // admin and user roles.
        ijcModificationServerService.addApiKey(new ApiKeyInfo(apiKeyId, refreshProps.getUserName(), apiKeyValue, new Date(), Optional.empty(), expiresOnDate,
            Optional.of("Temporary IJC apikey for schema refresh"), Arrays.asList("ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_USER")));
    }

    private void disposeApiKey(String apiKeyId) {
        // Reads the key back by its GUID and throws IllegalStateException if the server no longer
        // lists it.
        ApiKeyInfo apiKeyDefinition = ijcServerService.getApiKeys().stream().filter(key -> key.getId().equals(apiKeyId)).findFirst()
            .orElseThrow(() -> new IllegalStateException("Error finding the api key"));

        // Does not delete the key; it rewrites the key with every field copied and the expiry set
        // to now.
        ijcModificationServerService.updateApiKey(
            new ApiKeyInfo(apiKeyDefinition.getId(), apiKeyDefinition.getUserName(), apiKeyDefinition.getValue(), apiKeyDefinition.getCreatedOn(),
                apiKeyDefinition.getLastUsedOn(), new Date(), apiKeyDefinition.getComment(), apiKeyDefinition.getRoles()));
    }

    private void postRefresh(InvocationDescriptionWithSchema descWithSchema, String baseUrl) throws IOException {
        // Paths are appended directly, so the base URL must end with a slash; for example, a base
        // ending in '/app/' gives '/app/rest/schema-refresh'.
        baseUrl += "rest/schema-refresh";
        HttpPost updatePost = new HttpPost(baseUrl);
        // The body is the Java-serialized wrapper object, so the receiver has to deserialize the
        // same class.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(descWithSchema);
        oos.flush();
        ByteArrayEntity input = new ByteArrayEntity(bos.toByteArray());
        updatePost.setEntity(input);
        HttpResponse response = client.execute(updatePost);
        int statusCode = response.getStatusLine().getStatusCode();
        LOG.log(Level.INFO, "Schema refresh statuscode: {0}", statusCode);

        // Any status other than 200 or 204 is only logged as severe; no exception is thrown, so
        // the caller neither sees a failure nor retries.
        if (statusCode != 200 && statusCode != 204) {
            LOG.log(Level.SEVERE, "Error on schema update {0}, {1}", new Object[] {baseUrl, response.getStatusLine()});
        }
        // Consuming the entity releases the connection so the shared client can reuse it for the
        // next request.
        cleanResponse(response);
    }

    private void login(String baseUrl, String apiKey) throws IOException {
        Gson gson = new Gson();
        // Each login first fetches a fresh CSRF token, which is sent as X-XSRF-TOKEN together with
        // the ApiKey authorization and the encoded schema id.
        String csrf = getCSRF(baseUrl, gson);
        // Logs only whether a token was obtained, not its value.
        LOG.log(Level.INFO, "csrf received: {0}", csrf != null);

        //api-key-login
        HttpPost loginPost = new HttpPost(baseUrl + "api-key-login");
        loginPost.addHeader("Authorization", String.format("ApiKey %s", apiKey));
        loginPost.addHeader("X-Schema-Ids", refreshProps.getEncodedServerSchemaId());
        loginPost.addHeader("X-XSRF-TOKEN", csrf);
        // The status is only logged; login does not throw when the reply is not a success.
        HttpResponse loginResponse = client.execute(loginPost);
        LOG.log(Level.INFO, "login status code: {0}", loginResponse.getStatusLine().getStatusCode());
        cleanResponse(loginResponse);
    }

    private String extractCSRFFromCookie(HttpResponse response) {
        Header[] cookieHeaders = response.getHeaders("set-cookie");
        // Takes the first Set-Cookie header whose text contains XSRF-TOKEN.
        Header xsrfCookieHeader = Arrays.stream(cookieHeaders).filter(h -> h.getValue().contains("XSRF-TOKEN")).findFirst().orElse(null);
        if (xsrfCookieHeader != null) {
            String value = xsrfCookieHeader.getValue();

            // For example, 'XSRF-TOKEN=abc; Path=/' splits first to 'XSRF-TOKEN=abc' and then to
            // 'abc'.
            String cookieNameValuePart = value.split(";")[0];
            return cookieNameValuePart.split("=")[1];
        } else {
            return null;
        }
    }

    private String getCSRF(String baseUrl, Gson gson) throws IOException {
        HttpGet xsrfGet = new HttpGet(baseUrl + "xsrf");
        // A 200 reply carries the token as JSON in the _csrf field; a 302 reply carries it as a
        // cookie, which only arrives here because redirects are disabled.
        try {
            HttpResponse xsrfResponse = client.execute(xsrfGet);
            Integer statusCode = xsrfResponse.getStatusLine().getStatusCode();
            LOG.log(Level.INFO, "xsrf status code: {0}", statusCode);

            if (statusCode.equals(200)) {
                CSRFDto csrfDto = gson.fromJson(EntityUtils.toString(xsrfResponse.getEntity()), CSRFDto.class);
                cleanResponse(xsrfResponse);
                return csrfDto.csrf;
            } else if (statusCode.equals(302)) {
                String csrf = extractCSRFFromCookie(xsrfResponse);
                cleanResponse(xsrfResponse);
                return csrf;
            }

        } catch (Exception e) {
            // Any failure, including a parse failure, is rethrown as an IOException whose message
            // is the base URL.
            throw new IOException(baseUrl, e);
        }
        // Every other status code ends here, so callers get an IOException that carries only the
        // base URL.
        throw new IOException(baseUrl);
    }

    private void logout(String baseUrl) throws IOException {
        Gson gson = new Gson();
        // Fetches its own token and sends it in the _csrf form field, not in the header that login
        // uses.
        String csrf = getCSRF(baseUrl, gson);
        //logout
        HttpPost logoutPost = new HttpPost(baseUrl + "logout");
        List<NameValuePair> formparams = new ArrayList<>();
        formparams.add(new BasicNameValuePair("_csrf", csrf));

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams);
        logoutPost.setEntity(entity);
        HttpResponse logoutResponse = client.execute(logoutPost);
        LOG.log(Level.INFO, "logout status code: {0}", logoutResponse.getStatusLine().getStatusCode());
        cleanResponse(logoutResponse);
    }

    private void cleanResponse(HttpResponse response) throws IOException {
        // Responses without an entity, as some 204 replies are, are skipped.
        if (response.getEntity() != null) {
            EntityUtils.consume(response.getEntity());
        }
    }

    /**
     * Gson target for the xsrf endpoint's JSON; only the _csrf property is mapped.
     */
    private static class CSRFDto {

        @Expose
        @SerializedName("_csrf")
        private String csrf;
    }
}
