package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.FieldSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.EstimatePicker;

import org.openqa.selenium.By;

/**
 * The estimate and time tracking section of the editable details view.
 */
public class TimeTrackingSection extends FieldSection
{
    public TimeTrackingSection()
    {
        super("timetrackingmodule");
    }

    public EstimatePicker getOriginalEstimateField()
    {
        // Original estimate is "timeoriginalestimate"; remaining estimate is "timeestimate".
        return getEstimateField("timeoriginalestimate");
    }

    public EstimatePicker getRemainingEstimateField()
    {
        return getEstimateField("timeestimate");
    }

    public EstimatePicker getEstimateField(String fieldId)
    {
        return pageBinder.bind(EstimatePicker.class, fieldId);
    }

    /** The read-only sum of the remaining estimates of the issue and its sub-tasks. */
    public PageElement getAggregateTimeEstimateField()
    {
        // Returned as a plain element because it is not edited in place.
        return section().find(By.cssSelector("[data-fieldid='aggregatetimeestimate']"));
    }
}
