/*
 * Drives a version multi select in place. Typing a version opens a suggestion layer, and clicking
 * a suggestion adds it as a lozenge. A lozenge's delete control removes its version. Submitting by
 * return first closes any open suggestions, so the return reaches the form.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.InlineEditField;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * A version field (affects or fix versions) of the editable details view: a multi select whose
 * values are lozenges.
 */
public class VersionMultiSelect extends InlineEditField<VersionMultiSelect>
{
    public VersionMultiSelect(String fieldId)
    {
        super(fieldId);
    }

    private PageElement suggestion()
    {
        // Looks only in the currently active layer, so items of closed layers are never picked.
        return find(".ajs-layer.active li.aui-list-item.active, .ajs-layer.active li.aui-list-item");
    }

    public TimedCondition isSuggestionPresent()
    {
        return condition(() -> suggestion().isVisible());
    }

    /** Picks the highlighted suggestion. */
    public VersionMultiSelect selectSuggestion()
    {
        // Waits for the layer to render before clicking, then looks up the suggestion again for
        // the click rather than reusing a found element.
        waitUntil(() -> suggestion().isVisible());
        suggestion().click();
        return self();
    }

    public VersionMultiSelect add(String version)
    {
        // Typing opens the suggestions and selectSuggestion clicks the one shown; for example,
        // add("2.0") types "2.0", then clicks the item offered.
        input().type(version);
        return selectSuggestion();
    }

    public VersionMultiSelect remove(String version)
    {
        // Finds the lozenge row of this field whose whitespace-normalised text equals the version
        // exactly, then its delete control; for example, "1.0" does not match a lozenge reading
        // "1.0.1".
        final By lozenge = By.xpath("//*[@data-fieldid='" + fieldId + "']//li[contains(@class,'item-row')]"
                + "[normalize-space(.)='" + version + "']//*[contains(@class,'item-delete')]");
        elementFinder.find(lozenge).click();
        return self();
    }

    @Override
    public VersionMultiSelect submitByReturn()
    {
        // the first return only closes the suggestions when they are open
        if (suggestion().isPresent() && suggestion().isVisible())
        {
            input().type(Keys.ESCAPE);
        }
        return super.submitByReturn();
    }
}
