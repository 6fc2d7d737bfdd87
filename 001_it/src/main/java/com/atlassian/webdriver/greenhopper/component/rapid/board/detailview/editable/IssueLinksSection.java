/*
 * Page object for the issue links section. It lists the links as IssueLink objects, each bound to
 * one row element found at the time of the call.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The issue links section of the editable details view.
 */
public class IssueLinksSection extends DetailsViewSection
{
    public static final String SECTION_ID = "linkingmodule";

    public IssueLinksSection()
    {
        super(SECTION_ID);
    }

    public List<IssueLink> getIssueLinks()
    {
        // Both selectors are tried, so rows from either markup are returned; no rows gives an
        // empty list.
        final List<PageElement> rows = section().findAll(By.cssSelector("dl.links-list dd, .link-content"));
        return rows.stream().map(row -> pageBinder.bind(IssueLink.class, row))
                .collect(Collectors.toList());
    }
}
