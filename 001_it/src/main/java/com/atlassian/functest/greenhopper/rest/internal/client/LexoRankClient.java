/*
 * Reads the rank integrity report and suspends or resumes rank balancing. The report is parsed
 * into nested classes: one report per rank field, each holding named checks with a passed flag.
 * The balancer call answers with the status of the balancing service.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/** The rank fields' health and balancing: {base}/rest/greenhopper/1.0/lexorank. */
public class LexoRankClient extends GreenHopperRestClient<LexoRankClient>
{
    @Inject
    public LexoRankClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Runs the integrity checks of every rank field. */
    public Response<LexoRankIntegrityResult> getIntegrityReport()
    {
        return get(gh().path("lexorank").path("integrity"), LexoRankIntegrityResult.class);
    }

    /**
     * Sends a PUT with balancingSuspended set. The balancingSuspended value in the reply shows
     * whether the change took effect.
     */
    public Response<LexoRankStatusResponse> setBalanceSuspended(boolean suspended)
    {
        return put(gh().path("lexorank").path("balancer"), ImmutableMap.of("balancingSuspended", suspended), LexoRankStatusResponse.class);
    }

    /**
     * These response shapes mirror the JSON by field name, and their lists start empty.
     */
    public static class LexoRankIntegrityResult
    {
        public List<LexoRankIntegrityCheckReport> reports = new ArrayList<>();
    }

    /** The checks of one rank field. */
    public static class LexoRankIntegrityCheckReport
    {
        /**
         * Identifies the field by id and by name; results holds one entry per check run on that
         * field.
         */
        public Long rankFieldId;
        public String rankFieldName;
        public List<LexoRankIntegrityCheckResult> results = new ArrayList<>();
    }

    public static class LexoRankIntegrityCheckResult
    {
        public String name;
        public String description;
        public boolean passed;
    }

    public static class LexoRankStatusResponse
    {
        public LexoRankBalancingServiceStatus lexoRankBalancingServiceStatus;
    }

    public static class LexoRankBalancingServiceStatus
    {
        public boolean balancingDisabled;
        public boolean balancingSuspended;
        public boolean balanceHandlerRunning;
    }
}
