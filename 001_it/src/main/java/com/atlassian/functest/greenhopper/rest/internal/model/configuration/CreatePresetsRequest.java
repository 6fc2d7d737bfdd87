/*
 * Builds the request body with chained calls, each returning this. The two project methods add to
 * projectIds instead of replacing it, so repeated calls accumulate ids.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Body of a board creation from a preset ("scrum" or "kanban") over some projects. */
public class CreatePresetsRequest
{
    public String name;
    public List<String> projectIds = new ArrayList<>();
    public String preset;

    public CreatePresetsRequest name(String name)
    {
        this.name = name;
        return this;
    }

    public CreatePresetsRequest projectId(String projectId)
    {
        this.projectIds.add(projectId);
        return this;
    }

    public CreatePresetsRequest projectIds(Long[] projectIds)
    {
        // Each Long becomes text through String.valueOf, so {10000L, 10001L} adds "10000" and
        // "10001". A null element adds the text "null", and a null array throws.
        Arrays.stream(projectIds).map(String::valueOf).forEach(this.projectIds::add);
        return this;
    }

    public CreatePresetsRequest preset(String preset)
    {
        this.preset = preset;
        return this;
    }
}
