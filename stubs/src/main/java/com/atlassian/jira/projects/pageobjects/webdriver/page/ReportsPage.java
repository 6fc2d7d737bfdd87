/*
 * Replacement, written for this suite, of the host's project reports page object (outside code
 * that no registry serves): {base}/projects/KEY?selectedItem=...:report-page, #reports holding
 * .reports-section[data-category=...] elements, each with li.report items that have .report-name
 * and .report-description.
 */
package com.atlassian.jira.projects.pageobjects.webdriver.page;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

public class ReportsPage extends AbstractJiraPage
{
    @Inject
    protected Timeouts timeouts;

    private final String projectKey;

    public ReportsPage(String projectKey)
    {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl()
    {
        return "/projects/" + projectKey + "?selectedItem=com.atlassian.jira.jira-projects-plugin:report-page";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("reports"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    public ReportsSection getReportsSection(String category)
    {
        return new ReportsSection(elementFinder.find(By.cssSelector("#reports .reports-section[data-category='" + category + "']")));
    }

    public class ReportsSection
    {
        private final PageElement section;

        ReportsSection(PageElement section)
        {
            this.section = section;
        }

        public Report getReport(String name)
        {
            return new Report(section, name);
        }
    }

    /** A report of a section, looked up by its name on each read. */
    public class Report
    {
        private final PageElement section;
        private final String name;

        Report(PageElement section, String name)
        {
            this.section = section;
            this.name = name;
        }

        private PageElement findNow()
        {
            if (!section.isPresent())
            {
                return null;
            }
            return section.findAll(By.cssSelector("li.report")).stream()
                    .filter(report -> name.equals(report.find(By.className("report-name")).getText().trim()))
                    .findFirst().orElse(null);
        }

        public TimedCondition isVisible()
        {
            return Conditions.forMatcher(Queries.forSupplier(timeouts, () -> {
                final PageElement report = findNow();
                return report != null && report.isVisible();
            }, TimeoutType.DEFAULT), Matchers.is(true));
        }

        public TimedQuery<String> getDescription()
        {
            return Queries.forSupplier(timeouts, () -> {
                final PageElement report = findNow();
                return report == null ? null : report.find(By.className("report-description")).getText().trim();
            }, TimeoutType.DEFAULT);
        }
    }
}
