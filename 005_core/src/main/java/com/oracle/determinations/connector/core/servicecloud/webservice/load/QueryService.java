/*
 * Loads external entity instances from Service Cloud by turning per-parent query parameters into
 * ROQL queries, sending them over SOAP as QueryCSV or Batch requests, and caching the parsed
 * results. getExternalInstances is the entry point. It skips parameter sets that are already
 * cached and caches an empty result for queries that optimise to nothing. It sends the rest
 * through executeBatchedQueries, then reads every answer back from the shared QueryCache. Failures
 * during execution are wrapped as ServiceCloudConnectorError, logged with the policy model name
 * and rethrown.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QueryService {
	/**
	 * This evaluates to 50 and caps how many query sets go into one Batch request. The
	 * 50-statement cap per batch is a separate literal below.
	 */
	private static final int maxRequestSize = Math.min(50, 100);
	
	private final ConnectorContext context;
	private final AdapterMapping queryMapping;
	/**
	 * Shared by every call on this service instance, so results cached by getExternalInstances are
	 * what populateQueryInstances later reads.
	 */
	private final QueryCache queryCache = new QueryCache();
	
	private static final Logger logger = LogManager.getLogger(QueryService.class);
	
	@SuppressWarnings("resource")
	public QueryService(ConnectorContext context) {
		this.context = context;
		queryMapping = context.getConnectorMapping().getQueryMapping();
	}
	
	public void populateQueryInstances(EntityInstance[] instancesToPopulate) {
		// An empty array returns before the cache or mapping is touched.
		if(instancesToPopulate.length == 0)
			return;
		queryCache.populateQueryInstances(instancesToPopulate, queryMapping);
	}
	

	/**
	 * Execute a set of optimised queries, returning one InputData per query in order.
	 * Queries are grouped into Batch API requests; a query with too many statements for a batch
	 * is split and run through separate QueryCSV requests instead.
	 */
	public List<InputData> executeBatchedQueries(EntityMapping mapping, List<OptimisedQuery> optQueries, List<Object[]> paramSets) {
		try {
			int totalQueriesToMake = optQueries.size();
			List<List<ROQLQuery>> builtQueries = new ArrayList<>(totalQueriesToMake);
			// Index i of builtQueries matches index i of optQueries and paramSets, so paramSets
			// must hold at least as many entries as optQueries.
			for(int i = 0; i< totalQueriesToMake; i++)
				builtQueries.add(ROQLBuilder.buildTableQueryRequest(context.getConnectorMapping(), mapping, optQueries.get(i).getExpr(), paramSets.get(i)));
			List<InputData> data = new ArrayList<>(totalQueriesToMake);
			int totalQueryCount = 0;
			// totalQueryCount is the index of the next unprocessed built query. Each branch
			// advances it and appends exactly one InputData per query handled, so data stays in
			// the same order as optQueries.
			while(totalQueryCount < totalQueriesToMake) {
				// A query with more than 50 statements cannot fit in one batch. For example, 230
				// statements are sent as chunks of 100, 100 and 30 in three QueryCSV requests, all
				// parsed into the same largeSetData.
				if(builtQueries.get(totalQueryCount).size() > 50) {
					List<ROQLQuery> largeQuerySet = builtQueries.get(totalQueryCount);
					InputData largeSetData = new InputData();
					int queriesDone = 0;
					while(queriesDone < largeQuerySet.size()) {
						List<ROQLQuery> subset = new ArrayList<>(100);
						for(int i = 0, largeQueryCount = largeQuerySet.size(); i < 100 && i+queriesDone < largeQueryCount; i++)
							subset.add(largeQuerySet.get(i+queriesDone));
						queriesDone += subset.size();
						// The return value is ignored because the parser appends each chunk's rows
						// into largeSetData.
						getDataForQueries(context, subset, largeSetData);
					}
					data.add(largeSetData);
					totalQueryCount++;
				} else {
					List<List<ROQLQuery>> querySets = new ArrayList<>(maxRequestSize);
					int statementCount = 0;
					// Takes following queries greedily while the statement total stays at or below
					// 50. For example, with sizes 20, 25 and 10, the first two make 45, the third
					// would make 55 so the loop breaks, and the next pass starts at the third
					// query.
					for(int i = 0; i < maxRequestSize && i+totalQueryCount < totalQueriesToMake; i++) {
						List<ROQLQuery> roqlQueries = builtQueries.get(i+totalQueryCount);
						// The first query checked here always fits, since this branch is only
						// reached when its size is 50 or less. So querySets is never empty and the
						// outer loop always advances.
						if(roqlQueries.size() + statementCount > 50)
							break;
						querySets.add(roqlQueries);
						statementCount+= roqlQueries.size();
					}
					totalQueryCount += querySets.size();
					// The batch parser returns one InputData per query set in the same order,
					// which keeps data aligned with optQueries.
					data.addAll(getDataForBatchedQueries(context, querySets));
				}
			}
			return data;
		} catch (Exception e) {
			ServiceCloudConnectorError err;
			// Existing connector errors pass through unchanged, SSL failures get their own code,
			// and XML parse failures and everything else map to OPA-RN-108.
			if(e instanceof ServiceCloudConnectorError)
				err = (ServiceCloudConnectorError)e;
			else if(e instanceof SSLException)
				err = new ServiceCloudConnectorError("OPA-RN-111", e.getMessage(), e);
			else if(e instanceof XMLWalkerException)
				err = new ServiceCloudConnectorError("OPA-RN-108", "Error parsing response from Service Cloud", e);
			else err = new ServiceCloudConnectorError("OPA-RN-108", e.getMessage(), e);
			logger.error(RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(), err.getMessage(), context.getVersionedPolicyModelName()));
			throw err;
		}
	}
	
	/**
	 * Execute a single query
	 * @param context Connector context
	 * @param roqlQueries ROQL queries to run
	 * @param existingParseData data to append query results to
	 * @return the parsed input data object
	 * @throws IOException if there is a problem connecting to Service Cloud or parsing the response
	 */
	private InputData getDataForQueries(ConnectorContext context, List<ROQLQuery> roqlQueries, InputData existingParseData) throws IOException {
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		// All statements of the query are written as strings inside one SOAP query envelope, which
		// must be closed before the contents are sent.
		SoapUtilities.openSoapQuery(context.getSoapWriterConfig(), xw);
		for(ROQLQuery q : roqlQueries)
			xw.writeString(q.toROQL());
		SoapUtilities.closeSoapQuery(xw);
		/* Parse ROQL Respones */
		try(HttpResponse connection = ConnectionUtils.executeRequest(context.getSoapWriterConfig(), "QueryCSV", xw.getContents())) {
			if(connection.getResponseCode() != 200)
				throw badResponseError(connection);
			return TableDataParser.parseData(connection.getInputStream(), context.getRulebase().getRulebase(), context.getConnectorMapping(), roqlQueries, existingParseData);
		}
	}

	/**
	 * Execute a set of ROQL queries using the Batch API
	 * @param context Connector context
	 * @param querySets ROQL queries to run, one list per batch item
	 * @return a list of InputData objects collecting the results of each query in order
	 */
	private List<InputData> getDataForBatchedQueries(ConnectorContext context, List<List<ROQLQuery>> querySets) throws IOException {
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		SoapUtilities.openSoapBatch(context.getSoapWriterConfig(), xw);
		for(List<ROQLQuery> queries : querySets) {
			// Each query set becomes one BatchRequestItem whose statements share a single Query
			// element. This lets the parser match response items back to querySets by position.
			xw.openElement("BatchRequestItem");
			xw.openElement("QueryCSVMsg");
			xw.openElement("Query");
			for(ROQLQuery q : queries)
				xw.writeString(q.toROQL());
			xw.closeElement("Query");
			xw.closeElement("QueryCSVMsg");
			xw.closeElement("BatchRequestItem");
		}
		SoapUtilities.closeSoapBatch(xw);
		/* Parse ROQL Respones */
		try(HttpResponse connection = ConnectionUtils.executeRequest(context.getSoapWriterConfig(), "Batch", xw.getContents())) {
			if(connection.getResponseCode() != 200)
				throw badResponseError(connection);
			return TableDataParser.parseBatchResponseData(connection.getInputStream(), context.getRulebase().getRulebase(), context.getConnectorMapping(), querySets);
		}
	}
	
	private static ServiceCloudConnectorError badResponseError(HttpResponse connection) throws IOException {
		// A 500 response carries an error body that is parsed into the message. Any other non-200
		// code is reported only by its status code and message.
		if(connection.getResponseCode() == 500)
			return new ServiceCloudConnectorError("OPA-RN-109",
					"Failed to load data from RightNow. " + ResponseParser.parseError(connection.getInputStream()));
		return new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode()+" "+connection.getResponseMessage());
	}

	public List<ExternalEntitySet> getExternalInstances(String entityName, List<EntityInstance> parentInstances, List<Object[]> parameterSets) {
		EntityMapping entMapping = context.getConnectorMapping().getQueryMapping().getEntity(entityName);
		// An entity with no mapping or no table query fails here, before any request is built.
		if(entMapping == null || entMapping.getTableQuery() == null)
			throw new ServiceCloudConnectorError("OPA-RN-108", "Missing query mapping for entity: "+entityName);
		
		int instCount = parentInstances.size();
		List<OptimisedQuery> uncachedQueries = new ArrayList<>(instCount);
		List<Object[]> uncachedParams = new ArrayList<>(instCount);
		for(Object[] params : parameterSets) {
			// Only parameter sets with no cached result are optimised and possibly queried.
			if(queryCache.getCacheResults(entMapping, params) == null) {
				OptimisedQuery optQuery = QueryExpression.optimisedQuery(entMapping.getTableQuery(), params);
				if(optQuery.getExpr() == null) // Complete match so it cannot match any entity instances
					queryCache.cacheQuery(entMapping, params, new InputData(), optQuery.getCompleteness());
				else {
					uncachedParams.add(params);
					uncachedQueries.add(optQuery);
				}
			}
		}
		if(uncachedQueries.size() > 0) {
			List<InputData> data = executeBatchedQueries(entMapping, uncachedQueries, uncachedParams);
			// uncachedParams, uncachedQueries and data share indexes, so each result is cached
			// under the parameters that produced it.
			for(int i = 0; i < uncachedQueries.size(); i++)
				queryCache.cacheQuery(entMapping, uncachedParams.get(i), data.get(i), uncachedQueries.get(i).getCompleteness());
		}
		List<ExternalEntitySet> results = new ArrayList<>(parentInstances.size());
		// Reads each parameter set back from the cache, so the results list has one entry per
		// parameter set in the order of parameterSets, whether the result was found earlier or
		// stored during this call.
		for(Object[] params : parameterSets)
			results.add(queryCache.getCacheResults(entMapping, params));
		return results;
	}
	
}
