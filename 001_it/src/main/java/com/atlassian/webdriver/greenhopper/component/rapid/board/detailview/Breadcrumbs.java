/*
 * Reads the crumb texts above the details view and builds a timed condition that checks for the
 * expected project, epic, parent and issue key. The check passes when these appear in order,
 * possibly with other crumbs between them; empty expected parts are not checked.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.By;

/**
 * The breadcrumbs over the details view: project, epic, parent issue and issue.
 */
public class Breadcrumbs extends AbstractComponent
{
    private List<String> crumbs()
    {
        final PageElement header = elementFinder.find(By.cssSelector("#" + AbstractDetailsView.DETAIL_VIEW_ID + " .ghx-detail-crumbs"));
        return texts(header.findAll(By.cssSelector(".ghx-crumb, a, span.ghx-crumb-separator-skip")));
    }

    /** True when the breadcrumbs read the project, epic (or "..."), parent ("" if none) and issue key in turn. */
    public TimedCondition getBreadcrumbCondition(String project, String epic, String parent, String issueKey)
    {
        final List<String> expected = Arrays.asList(project, epic, parent, issueKey);
        return condition(() -> {
            final List<String> crumbs = crumbs();
            // at is the index where the search for the next expected part starts, so the parts
            // must match in order.
            int at = 0;
            for (String part : expected)
            {
                // An empty part is skipped. A null part would throw NullPointerException here.
                if (part.isEmpty())
                {
                    continue;
                }
                final int found = crumbs.subList(at, crumbs.size()).indexOf(part);
                if (found < 0)
                {
                    return false;
                }
                at += found + 1;
            }
            return true;
        });
    }
}
