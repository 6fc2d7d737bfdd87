package com.atlassian.webdriver.greenhopper.component.bulkedit;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The confirmation step of the host's bulk change wizard: the fields to update and their new
 * values.
 */
public class JiraEditDetailsConfirm extends AbstractComponent
{
    @WaitUntil
    public void waitUntilLoaded()
    {
        waitUntil(() -> elementFinder.find(By.id("updatedfields")).isPresent());
    }

    /** True when the field is listed with this new value. */
    public boolean updatedFieldIsCorrect(String fieldName, String value)
    {
        for (PageElement row : elementFinder.findAll(By.cssSelector("#updatedfields tr")))
        {
            final List<PageElement> cells = row.findAll(By.tagName("td"));
            // Rows with fewer than two cells are skipped. The first row whose first cell matches
            // decides; later rows with the same name are never checked.
            if (cells.size() >= 2 && cells.get(0).getText().trim().equals(fieldName))
            {
                return cells.get(1).getText().trim().equals(value);
            }
        }
        return false;
    }
}
