/*
 * Page object for the versions side panel: expand opens it when closed, and the lookups bind a
 * Version object per version id. Creating and expanding a version both open the panel first, so
 * callers need not.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.dialog.CreateVersionDialog;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The versions panel at the side of plan mode.
 */
public class VersionsPanel extends AbstractComponent
{
    private PageElement column()
    {
        return elementFinder.find(By.id("ghx-version-column"));
    }

    private PageElement toggle()
    {
        return elementFinder.find(By.cssSelector(".js-version-toggle, #ghx-classification-menu [data-column='version']"));
    }

    public TimedCondition isToggleButtonVisible()
    {
        return condition(() -> toggle().isVisible());
    }

    /** Opens the panel if it is closed. */
    public VersionsPanel expand()
    {
        // Opens when the column is absent or hidden; an open panel is left alone so the toggle is
        // not clicked a second time.
        if (!column().isPresent() || !column().isVisible())
        {
            toggle().click();
            waitUntil(() -> column().isPresent() && column().isVisible());
        }
        return this;
    }

    public Version getVersionById(Long versionId)
    {
        final Version version = pageBinder.bind(Version.class, versionId);
        // Binding alone does not prove the version exists; the wait holds until its element is on
        // the page.
        waitUntil(() -> version.element().isPresent());
        return version;
    }

    public List<Version> getVersions()
    {
        // Ids are read from each container's data-version-id in page order; with no such
        // containers the list is empty.
        return column().findAll(By.cssSelector(".js-version-container[data-version-id]")).stream()
                .map(e -> pageBinder.bind(Version.class, Long.valueOf(e.getAttribute("data-version-id"))))
                .collect(Collectors.toList());
    }

    public CreateVersionDialog openCreateVersionDialog()
    {
        expand();
        column().find(By.className("js-add-version")).click();
        return pageBinder.bind(CreateVersionDialog.class);
    }

    /** The version with its details open. */
    public Version getExpandedVersion(Long versionId)
    {
        expand();
        final Version version = getVersionById(versionId);
        // The panel is expanded before the version, since the version is found inside it.
        version.expand();
        return version;
    }
}
