package com.im.df.api.friend.server;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFCapability;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Where changes of a schema are pushed: the web servers that show the schema, the user the push
 * is made for and the id of the schema on those servers. A schema that has this capability
 * pushes each change it applies.
 */
public final class SchemaRefreshProperties implements DFCapability {

    private final String userName;
    private final String serverSchemaId;
    private final List<String> baseUrls;

    /** @param baseUrls the servers' base URLs; a missing trailing slash is added. */
    public SchemaRefreshProperties(String userName, String serverSchemaId, List<String> baseUrls) {
        this.userName = Preconditions.checkNotNull(userName, "userName");
        this.serverSchemaId = Preconditions.checkNotNull(serverSchemaId, "serverSchemaId");
        this.baseUrls = baseUrls.stream().map(url -> url.endsWith("/") ? url : url + "/").collect(ImmutableList.toImmutableList());
    }

    public String getUserName() {
        return userName;
    }

    /** Base URLs ending with a slash. */
    public List<String> getBaseUrls() {
        return baseUrls;
    }

    /** The server's schema id, URL-encoded so that it can go in a header. */
    public String getEncodedServerSchemaId() {
        // Encoded on each call while the raw id is kept. UTF-8 form encoding turns a space into
        // '+'.
        return URLEncoder.encode(serverSchemaId, StandardCharsets.UTF_8);
    }

    /** True when a server is reached over plain http, so credentials travel unencrypted. */
    public boolean isHttpWarning() {
        return baseUrls.stream().anyMatch(url -> url.toLowerCase(Locale.ROOT).startsWith("http:"));
    }
}
