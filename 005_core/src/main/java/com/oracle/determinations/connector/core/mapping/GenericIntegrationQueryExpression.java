/*
 * Query expression holding the parameter list that the mapping reader builds from a
 * generic-integration-query element, in document order.
 */
package com.oracle.determinations.connector.core.mapping;

import java.util.List;

public class GenericIntegrationQueryExpression extends QueryExpression
{
	List<GenericIntegrationQueryParameter> queryParameters;

	public GenericIntegrationQueryExpression(List<GenericIntegrationQueryParameter> queryParameters)
	{
		this.queryParameters = queryParameters;
	}

	public List<GenericIntegrationQueryParameter> getQueryParameters()
	{
		return queryParameters;
	}

	@Override
	public String getOperatorName()
	{
		// Constant whatever parameters are held.
		return "GENERIC_INTEGRATION_QUERY";
	}


}
