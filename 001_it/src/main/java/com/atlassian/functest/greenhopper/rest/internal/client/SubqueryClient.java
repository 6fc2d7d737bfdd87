/*
 * Sets the extra query that a board's work mode applies; the client can be built from a running
 * product as well as from environment data.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

/** The work mode's extra query of a board: {base}/rest/greenhopper/1.0/subqueries/{rapidViewId}. */
public class SubqueryClient extends GreenHopperRestClient<SubqueryClient>
{
    @Inject
    public SubqueryClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public SubqueryClient(JiraTestedProduct jira)
    {
        // Only the environment data is taken from the product.
        this(jira.environmentData());
    }

    public Response<Void> putWorkSubquery(Long rapidViewId, String query)
    {
        // ImmutableMap.of rejects null values, so a null query throws NullPointerException before
        // any request is sent.
        return put(gh().path("subqueries").path(String.valueOf(rapidViewId)), ImmutableMap.of("query", query), Void.class);
    }
}
