/*
 * Contract for building an Apache HttpClient configured from given HttpParams.
 */
package com.beldetia.dif.db.internal;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;

public interface SchemaRefreshHttpClientFactory {
    HttpClient createHttpClient(HttpParams params);
}
