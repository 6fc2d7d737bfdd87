/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.rest.v2.search;

import com.atlassian.jira.rest.v2.issue.IssueBean;

import java.util.List;
import java.util.Map;

/** A page of issues as the host's REST API answers it; names and schema come with expand=names,schema. */
public class SearchResultsBean
{
    public Integer startAt;
    public Integer maxResults;
    public Integer total;
    public List<IssueBean> issues;
    public Map<String, String> names;
    public Map<String, Object> schema;
}
