/*
 * Builds the split request through Builder, which owns one request and fills it step by step.
 * build returns that same object, so builder calls made after build still change it. The estimate
 * field comes from the Optional given to the constructor.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Body of splitting an issue: the original's new summary and estimate, and the new issues. */
public class SplitIssueRequest
{
    /** The estimate field the estimates go to; null when none are given. */
    public String estimateFieldId;
    public IssueSplit originalIssue;
    public List<IssueSplit> newIssues = new ArrayList<>();

    public static class IssueSplit
    {
        public String summary;
        public String estimate;

        /**
         * Package-private, so code outside this package can create entries only through Builder.
         */
        IssueSplit(String summary, String estimate)
        {
            this.summary = summary;
            this.estimate = estimate;
        }
    }

    public static class Builder
    {
        private final SplitIssueRequest request = new SplitIssueRequest();

        public Builder(Optional<String> estimateFieldId)
        {
            // An empty Optional becomes null; for example, Optional.empty() leaves estimateFieldId
            // null.
            request.estimateFieldId = estimateFieldId.orElse(null);
        }

        public Builder withOriginalIssue(String summary)
        {
            // Passes a null estimate, so the original issue gets only its new summary.
            return withOriginalIssue(summary, null);
        }

        public Builder withOriginalIssue(String summary, String estimate)
        {
            // A second call replaces the earlier original, while withNewIssue appends to the list.
            request.originalIssue = new IssueSplit(summary, estimate);
            return this;
        }

        public Builder withNewIssue(String summary, String estimate)
        {
            request.newIssues.add(new IssueSplit(summary, estimate));
            return this;
        }

        public SplitIssueRequest build()
        {
            return request;
        }
    }
}
