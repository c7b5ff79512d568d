package com.beldetia.dif.db.internal;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * A default implementation of SchemaRefreshHttpClientFactory that returns a DefaultHttpClient instance.
 */
public class DefaultSchemaRefreshHttpClientFactory implements SchemaRefreshHttpClientFactory {

    @Override
    public HttpClient createHttpClient(HttpParams httpParams) {
        return new DefaultHttpClient(httpParams);
    }
}
