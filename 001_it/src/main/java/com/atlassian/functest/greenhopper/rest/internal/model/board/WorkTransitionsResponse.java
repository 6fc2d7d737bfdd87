package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The workflows of some projects: which issue type uses which workflow, and its transitions. */
public class WorkTransitionsResponse
{
    /** Project id, then issue type id, to workflow name. */
    public Map<Long, Map<String, String>> projectAndIssueTypeToWorkflow = new HashMap<>();
    /** Workflow name to its transitions. */
    public Map<String, List<WorkTransitionEntry>> workflowToTransitions = new HashMap<>();

    /**
     * One transition of a workflow. Its status ids are Long, while board columns hold status ids
     * as strings.
     */
    public static class WorkTransitionEntry
    {
        /**
         * A primitive, so it can never be null and reads 0 until set, unlike the boxed status ids.
         */
        public int transitionId;
        public Long fromStatusId;
        public Long toStatusId;
        public String name;
        public boolean hasConditions;
        public boolean hasScreen;
        public boolean hasValidators;
        public boolean isInitial;
        public boolean isGlobal;

        @Override
        public String toString()
        {
            return "WorkTransitionEntry{transitionId=" + transitionId + ", fromStatusId=" + fromStatusId + ", toStatusId=" + toStatusId
                    + ", name=" + name + ", hasConditions=" + hasConditions + ", hasScreen=" + hasScreen + ", hasValidators="
                    + hasValidators + ", isInitial=" + isInitial + ", isGlobal=" + isGlobal + "}";
        }
    }
}
