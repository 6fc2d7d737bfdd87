/*
 * Page object for one plan-mode sprint, keyed by its id in the container selector: it reads the
 * header's name, dates, state lozenges and synced-sprint icon, and opens inline editors for the
 * name and dates. The inner editor classes use the outer header, so they act on the sprint that
 * created them. Moving issues and starting the sprint chain through other page objects: the
 * backlog's context menu, then the start dialog and work mode.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.dialog.StartSprintDialog;

import org.joda.time.DateTime;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * A sprint of plan mode (active or to start), found by its sprint id.
 */
public class SprintContainer extends AbstractIssueContainer
{
    /**
     * May be null when a subclass overrides the selector and id getters to find its sprint another
     * way.
     */
    protected final Long sprintId;

    public SprintContainer(Long sprintId)
    {
        this.sprintId = sprintId;
    }

    @Override
    protected String containerSelector()
    {
        // The id is quoted inside the attribute selector, so sprint 7 matches data-sprint-id='7'.
        return ".ghx-backlog-container.js-sprint-container[data-sprint-id='" + sprintId + "']";
    }

    public Long getId()
    {
        return sprintId;
    }

    public String getSprintId()
    {
        // A null id yields the text "null" rather than null.
        return String.valueOf(sprintId);
    }

    private PageElement name()
    {
        return header().find(By.cssSelector(".js-sprint-name, .ghx-name"));
    }

    public TimedQuery<String> getTimedName()
    {
        // Built as a timed query, so callers can wait for a renamed sprint's text to settle.
        return query(() -> name().getText().trim());
    }

    public SprintGoal getSprintGoal()
    {
        return pageBinder.bind(SprintGoal.class, getId());
    }

    public InlineNameEdit triggerEditName()
    {
        name().click();
        final InlineNameEdit edit = new InlineNameEdit();
        // Clicking the name opens the input; the editor is returned only once the input is
        // visible.
        waitUntil(() -> edit.input().isVisible());
        return edit;
    }

    private PageElement date(String kind)
    {
        // Two selectors cover both markups; for kind start they are .js-sprint-start-date and
        // [data-fieldname='startDate'].
        return header().find(By.cssSelector(".js-sprint-" + kind + "-date, [data-fieldname='" + kind + "Date']"));
    }

    private DateTime parse(PageElement dateElement)
    {
        // The data-date attribute is parsed, not the displayed text, so it must hold a format
        // DateTime.parse accepts.
        return DateTime.parse(dateElement.getAttribute("data-date"));
    }

    public DateTime getStartDate()
    {
        return parse(date("start"));
    }

    public DateTime getEndDate()
    {
        return parse(date("end"));
    }

    public InlineDateEdit triggerEditStartDate()
    {
        date("start").click();
        // The editor remembers the kind, so whichever choose method is called edits this date.
        return new InlineDateEdit("start");
    }

    public InlineDateEdit triggerEditEndDate()
    {
        date("end").click();
        return new InlineDateEdit("end");
    }

    public boolean isActiveLozengePresent()
    {
        return header().find(By.cssSelector(".aui-lozenge.ghx-sprint-active, .js-sprint-state-active")).isPresent();
    }

    public boolean isScheduledLozengePresent()
    {
        return header().find(By.cssSelector(".aui-lozenge.ghx-sprint-scheduled, .js-sprint-state-scheduled")).isPresent();
    }

    public boolean isBadgesVisible()
    {
        return header().find(By.className("ghx-badge-group")).isVisible();
    }

    public PageElement getSyncedSprintIcon()
    {
        return header().find(By.className("js-synced-sprint"));
    }

    public boolean isSyncedSprintStatusPresent()
    {
        return getSyncedSprintIcon().isPresent();
    }

    /** The text of the tooltip shown over the synced sprint icon. */
    public String getSyncedSprintTooltipLabel()
    {
        final String title = getSyncedSprintIcon().getAttribute("original-title");
        return title != null ? title : getSyncedSprintIcon().getAttribute("title");
    }

    public void hoverElement(PageElement element)
    {
        // Runs a Selenium action chain that only moves the pointer over the element.
        actions().moveToElement(element.asWebElement()).perform();
    }

    /** Moves this many issues from the top of the backlog into the sprint with their context menu. */
    public void addIssuesByRightClick(int count, Backlog backlog)
    {
        // Each pass moves the backlog's current top issue, so count issues leave in order from the
        // top; the backlog must hold at least count issues.
        for (int i = 0; i < count; i++)
        {
            final int before = issueCount();
            backlog.getIssues().get(0).select().activateContextMenu().getSendToSprintAction(getId()).click();
            // The next pass starts only after the sprint has gained this issue, so the backlog is
            // not read before the move lands.
            waitUntil(() -> issueCount() == before + 1);
        }
    }

    /** Starts the sprint with the start dialog's defaults; the board goes to work mode. */
    public WorkMode start()
    {
        header().find(By.className("js-sprint-start")).click();
        // Accepts the start dialog as it opens, without changing its fields.
        pageBinder.bind(StartSprintDialog.class).clickStart();
        return pageBinder.bind(WorkMode.class);
    }

    /** The open editor of the sprint name in the header. */
    public class InlineNameEdit
    {
        private PageElement input()
        {
            return header().find(By.cssSelector("input.js-sprint-name-input, input[type=text]"));
        }

        public InlineNameEdit typeName(String sprintName)
        {
            // Cleared first so the new name replaces the old one.
            input().clear().type(sprintName);
            return this;
        }

        public SprintContainer submitEdit()
        {
            input().type(Keys.RETURN);
            // The input leaving the header marks the save as done; the outer container is returned
            // for chaining.
            waitUntil(() -> !input().isPresent());
            return SprintContainer.this;
        }
    }

    /** The open date picker of a sprint date in the header. */
    public class InlineDateEdit
    {
        private final String kind;

        InlineDateEdit(String kind)
        {
            this.kind = kind;
        }

        private void choose(DateTime dateTime)
        {
            final PageElement input = header().find(By.cssSelector(".js-sprint-" + kind + "-date input, input[name='" + kind + "Date']"));
            waitUntil(input::isVisible);
            // Typed in a day/short-month/two-digit-year pattern with a 12-hour clock and AM/PM,
            // then Enter submits.
            input.clear().type(dateTime.toString("dd/MMM/yy h:mm a"), Keys.RETURN);
            // The typed pattern has no seconds, so the header's date is compared with the wanted
            // one truncated to the minute: a time 45 seconds past a minute is checked against the
            // minute itself.
            waitUntil(() -> !input.isPresent() && parse(date(kind)).isEqual(dateTime.withSecondOfMinute(0).withMillisOfSecond(0)));
        }

        public void chooseStartDate(DateTime dateTime)
        {
            // Both choose methods behave alike; the date edited is the kind given when the editor
            // was made.
            choose(dateTime);
        }

        public void chooseEndDate(DateTime dateTime)
        {
            choose(dateTime);
        }
    }
}
