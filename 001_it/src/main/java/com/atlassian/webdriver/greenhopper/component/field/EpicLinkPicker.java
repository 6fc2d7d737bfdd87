package com.atlassian.webdriver.greenhopper.component.field;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The epic link field picker of the host's issue forms.
 */
public class EpicLinkPicker extends AbstractSingleSelectField<EpicLinkPicker>
{
    public EpicLinkPicker(PageElement context, String containerClass)
    {
        super(context, containerClass);
    }

    /** Opens the drop-down and reads its suggestions once they are there. */
    public List<String> getSuggestions()
    {
        triggerSuggestions();
        // The list fills after the drop-down opens. This returns only once there is at least one
        // item, so the list is never empty.
        waitUntil(() -> !suggestionItems().isEmpty());
        return suggestionItems().stream().map(i -> i.getText().trim()).collect(Collectors.toList());
    }

    public EpicLinkPicker selectEpic(String epicKey)
    {
        // The key is typed and matched; the first suggestion containing it wins.
        return pick(epicKey, epicKey);
    }
}
