/*
 * Supplies the HTTP client used for schema refresh as a new Apache DefaultHttpClient built from
 * the given parameters, creating a fresh client on each call.
 */
package com.beldetia.dif.db.internal;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.openide.util.lookup.ServiceProvider;

/**
 * A default implementation of SchemaRefreshHttpClientFactory that returns a DefaultHttpClient instance.
 */
@ServiceProvider(service = SchemaRefreshHttpClientFactory.class)
public class DefaultSchemaRefreshHttpClientFactory implements SchemaRefreshHttpClientFactory {

    @Override
    public HttpClient createHttpClient(HttpParams httpParams) {
        return new DefaultHttpClient(httpParams);
    }
}
