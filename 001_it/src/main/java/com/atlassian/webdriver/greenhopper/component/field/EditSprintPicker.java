package com.atlassian.webdriver.greenhopper.component.field;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import java.util.stream.Collectors;

/**
 * The sprint field picker of the host's issue forms.
 */
public class EditSprintPicker extends AbstractSingleSelectField<EditSprintPicker>
{
    public EditSprintPicker(PageElement context, String containerClass)
    {
        super(context, containerClass);
    }

    /** The class of the picker's container for the sprint custom field with this id. */
    public static String getContainerClassName(String customFieldId)
    {
        // Example: "customfield_10020" gives "js-customfield_10020-ss-container".
        return "js-" + customFieldId + "-ss-container";
    }

    /** The texts of the suggestions shown. */
    public TimedQuery<Iterable<String>> suggestSprints()
    {
        // Reads the items each time the query is polled, trimmed and in page order.
        return query(() -> suggestionItems().stream().map(i -> i.getText().trim()).collect(Collectors.toList()));
    }

    public EditSprintPicker selectSprint(SprintModel sprint)
    {
        return selectSprint(sprint.name);
    }

    public EditSprintPicker selectSprint(String sprintName)
    {
        // The name is typed and also matched. The first suggestion containing it is taken, not an
        // exact match.
        return pick(sprintName, sprintName);
    }
}
