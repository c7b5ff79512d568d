/*
 * Registered through the NetBeans lookup as a query executor provider. For a WSQueryDefinition it
 * returns a WSQueryExecutor whose context is already set, and it returns null for any other
 * definition.
 */
package com.beldetia.dif.ws.api.query;

import com.beldetia.dif.query.api.QueryDefinition;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = QueryExecutorProvider.class)
public class WSQueryExecutorProvider implements QueryExecutorProvider {

	@Override
	public QueryExecutor getExecutor(ExecutorContext context) {
		QueryDefinition qd = context.getQueryDefinition();
		if (qd instanceof WSQueryDefinition query) {
			final WSQueryExecutor executor = new WSQueryExecutor(query);
			executor.initContext(context);
			return executor;
		}
		return null;
	}
}
