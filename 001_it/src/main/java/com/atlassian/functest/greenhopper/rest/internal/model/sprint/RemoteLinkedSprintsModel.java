/*
 * Holds the sprints linked to a remote page, each with its id, title, status, days remaining and
 * link.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.ArrayList;
import java.util.List;

/** The sprints linked to a remote page. */
public class RemoteLinkedSprintsModel
{
    public List<RemoteLinkedSprintModel> sprints = new ArrayList<>();

    public static class RemoteLinkedSprintModel
    {
        public Long id;
        public String title;
        public String status;
        public Integer daysRemaining;
        public String url;
    }
}
