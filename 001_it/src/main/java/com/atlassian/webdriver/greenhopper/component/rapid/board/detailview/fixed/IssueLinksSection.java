package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The issue links section of the fixed details view: the links as rows.
 */
public class IssueLinksSection extends DetailsViewSection
{
    public static final String SECTION_ID = "linkingmodule";

    public IssueLinksSection()
    {
        super(SECTION_ID);
    }

    public List<PageElement> getIssueLinks()
    {
        // Matches rows of either link layout. The list is empty when there are no links.
        return section().findAll(By.cssSelector("dl.links-list dd, .link-content"));
    }
}
