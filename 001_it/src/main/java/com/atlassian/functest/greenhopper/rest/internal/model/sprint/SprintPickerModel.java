package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.ArrayList;
import java.util.List;

/** Answer of the sprint picker: recent suggestions first, then the other matches. */
public class SprintPickerModel
{
    public List<SprintModel> suggestions = new ArrayList<>();
    /**
     * Both lists start empty rather than null.
     */
    public List<SprintModel> allMatches = new ArrayList<>();
}
