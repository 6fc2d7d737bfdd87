package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * A version of the versions panel, found by its id.
 */
public class Version extends AbstractPanelItem
{
    private final Long versionId;

    public Version(Long versionId)
    {
        this.versionId = versionId;
    }

    @Override
    protected String selector()
    {
        return "#ghx-version-column .js-version-container[data-version-id='" + versionId + "']";
    }

    public String getName()
    {
        return element().find(By.className("ghx-name")).getText().trim();
    }

    /** Selects the issues together and drags them onto the version. */
    public void addIssuesByDragging(PageElement backlogColumn, List<BacklogIssue> issues)
    {
        addIssuesByDragging(backlogColumn, issues, false);
    }

    /** @param expectError the board refuses some of the issues and shows an error flag, which is closed */
    public void addIssuesByDragging(PageElement backlogColumn, List<BacklogIssue> issues, boolean expectError)
    {
        // Needs a non-empty list, since get(0) throws on an empty one. The first issue is a plain
        // select, and the rest are added with CONTROL held.
        issues.get(0).select();
        for (BacklogIssue issue : issues.subList(1, issues.size()))
        {
            issue.selectWithKeyPressed(Keys.CONTROL);
        }
        // One drag, started from the last issue selected, moves the whole selection.
        addIssueByDragging(backlogColumn, issues.get(issues.size() - 1));
        if (expectError)
        {
            // Only a flag shown with aria-hidden='false' counts; it is closed after it appears.
            final PageElement flag = find(".aui-flag[aria-hidden='false'] .aui-message-error");
            waitUntil(flag::isVisible);
            flag.find(By.className("icon-close")).click();
        }
    }

    /** Renames the version in place. */
    public void setName(String name)
    {
        // The name field sits in the expanded details, so the version is expanded first.
        expand();
        final PageElement nameField = element().find(By.cssSelector("[data-fieldname='name']"));
        nameField.click();
        final PageElement input = nameField.find(By.tagName("input"));
        waitUntil(input::isVisible);
        input.clear().type(name, Keys.RETURN);
        // Waits until the shown, trimmed name equals the given name exactly.
        waitUntil(() -> name.equals(element().find(By.className("ghx-name")).getText().trim()));
    }
}
