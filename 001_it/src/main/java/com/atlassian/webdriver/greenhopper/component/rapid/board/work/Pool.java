/*
 * Models the whole pool of work mode. It lists swimlanes, counts columns and cards, finds cards by
 * index, key, id or selection, and searches columns and swimlanes with predicates. Swimlanes,
 * cards and columns are bound as page objects from ids read off the page, and every method looks
 * the pool up again instead of keeping elements. Column searches go through the swimlanes in page
 * order and then through each swimlane's columns, and return the first match or null. After the
 * board re-renders, waitUntilRerendered returns a newly bound Pool for the caller to use from then
 * on.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.jira.util.Predicate;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The pool of work mode: swimlanes of columns of issue cards.
 */
public class Pool extends AbstractComponent
{
    /**
     * Package-visible because IssueColumn and MultiSwimlaneColumn build their selectors from it.
     */
    static final String POOL_ID = "ghx-pool";

    private PageElement pool()
    {
        return elementFinder.find(By.id(POOL_ID));
    }

    /**
     * The page binder runs this after binding, so a bound Pool has a present and visible pool
     * element.
     */
    @WaitUntil
    public void waitUntilReady()
    {
        waitUntil(() -> pool().isPresent() && pool().isVisible());
    }

    public List<Swimlane> getSwimlanes()
    {
        // Only swimlanes that carry a swimlane-id are listed, in page order, and each one is bound
        // by that id.
        return pool().findAll(By.cssSelector(".ghx-swimlane[swimlane-id]")).stream()
                .map(e -> pageBinder.bind(Swimlane.class, e.getAttribute("swimlane-id")))
                .collect(Collectors.toList());
    }

    public int getSwimlaneCount()
    {
        return getSwimlanes().size();
    }

    /** The number of columns the board header shows. */
    public int getColumnCount()
    {
        // Counts the header columns, not the pool columns, so the result does not grow with the
        // number of swimlanes. Three swimlanes of four columns give 4.
        return elementFinder.findAll(By.cssSelector("#ghx-column-headers .ghx-column")).size();
    }

    public int getTotalIssueCount()
    {
        // No visibility filter is applied, so cards hidden in collapsed swimlanes are counted too.
        return pool().findAll(By.cssSelector(".ghx-issue[data-issue-key]")).size();
    }

    private List<String> issueKeys()
    {
        return pool().findAll(By.cssSelector(".ghx-issue[data-issue-key]")).stream()
                .map(e -> e.getAttribute("data-issue-key")).collect(Collectors.toList());
    }

    public WorkIssue getIssueAtIndex(int index)
    {
        // The index runs over all cards in page order. An index outside that range makes List.get
        // throw IndexOutOfBoundsException.
        return pageBinder.bind(WorkIssue.class, issueKeys().get(index));
    }

    public WorkIssue getIssueByKey(String issueKey)
    {
        return getIssueByKey(issueKey, true);
    }

    /**
     * @param mustBeVisible wait for the card to be visible; false finds a card hidden in a collapsed
     * swimlane too
     */
    public WorkIssue getIssueByKey(String issueKey, boolean mustBeVisible)
    {
        final WorkIssue issue = pageBinder.bind(WorkIssue.class, issueKey);
        // mustBeVisible decides which check the wait polls, visibility or mere presence.
        waitUntil(() -> mustBeVisible ? issue.isVisible() : issue.isPresent());
        return issue;
    }

    public WorkIssue getIssueById(int issueId)
    {
        final PageElement card = pool().find(By.cssSelector(".ghx-issue[data-issue-id='" + issueId + "']"));
        return pageBinder.bind(WorkIssue.class, card.getAttribute("data-issue-key"));
    }

    public List<WorkIssue> getSelectedIssues()
    {
        return pool().findAll(By.cssSelector(".ghx-issue.ghx-selected[data-issue-key]")).stream()
                .map(e -> pageBinder.bind(WorkIssue.class, e.getAttribute("data-issue-key")))
                .collect(Collectors.toList());
    }

    public WorkIssue getFirstUnresolvedNonSubtask()
    {
        // Binds each card in page order and returns the first unresolved card that is not a
        // sub-task. It returns null when no card matches.
        for (String key : issueKeys())
        {
            final WorkIssue issue = pageBinder.bind(WorkIssue.class, key);
            if (issue.isUnresolved() && !issue.isSubTask())
            {
                return issue;
            }
        }
        return null;
    }

    public void waitUntilSelectedIssueIs(String issueKey)
    {
        // Passes as soon as the selection includes the key, even if other cards are selected as
        // well.
        waitUntil(() -> getSelectedIssues().stream().anyMatch(i -> i.getKey().equals(issueKey)));
    }

    /** Waits until the board has finished rendering the pool again, and binds it anew. */
    public Pool waitUntilRerendered()
    {
        // Waits until the pool is back and neither the loading class nor the throbber remains,
        // then binds a new Pool for the caller to use.
        waitUntil(() -> pool().isPresent() && !elementFinder.find(By.cssSelector("#ghx-work.ghx-loading, #ghx-pool .ghx-throbber")).isPresent());
        return pageBinder.bind(Pool.class);
    }

    public void waitAllSwimlanesCollapsed()
    {
        // allMatch on an empty list is true, so with no swimlanes this wait, and the one below,
        // pass at once.
        waitUntil(() -> getSwimlanes().stream().allMatch(Swimlane::isCollapsed));
    }

    public void waitAllSwimlanesExpanded()
    {
        waitUntil(() -> getSwimlanes().stream().noneMatch(Swimlane::isCollapsed));
    }

    private List<IssueColumn> allColumns()
    {
        // Columns are ordered swimlane by swimlane, keeping each swimlane's own column order, so
        // the first match comes from the topmost matching swimlane.
        final List<IssueColumn> columns = new ArrayList<>();
        for (Swimlane swimlane : getSwimlanes())
        {
            columns.addAll(swimlane.getIssueColumns());
        }
        return columns;
    }

    /** The first column (of any swimlane) that matches, or null. */
    public IssueColumn getColumnWithPredicate(Predicate<IssueColumn> predicate)
    {
        for (IssueColumn column : allColumns())
        {
            if (predicate.evaluate(column))
            {
                return column;
            }
        }
        return null;
    }

    /** The first column that matches every predicate, or null. */
    @SuppressWarnings("unchecked")
    public IssueColumn getColumnWithPredicates(Predicate[] predicates)
    {
        // A column matches only if every predicate accepts it, and the loop stops at the first one
        // that fails. An empty array matches the first column. The array is raw, hence the
        // unchecked warning.
        return getColumnWithPredicate(column -> {
            for (Predicate<IssueColumn> predicate : predicates)
            {
                if (!predicate.evaluate(column))
                {
                    return false;
                }
            }
            return true;
        });
    }

    public IssueColumn getColumnWithMinIssueCount(int minIssueCount)
    {
        // MinIssuesPredicate counts only visible cards. With minIssueCount 2, this returns the
        // first column showing at least two cards.
        return getColumnWithPredicate(new PoolSearchTools.MinIssuesPredicate(minIssueCount));
    }

    public Swimlane getSwimlaneWithPredicate(Predicate<Swimlane> predicate)
    {
        for (Swimlane swimlane : getSwimlanes())
        {
            if (predicate.evaluate(swimlane))
            {
                return swimlane;
            }
        }
        return null;
    }

    /** The last column across all swimlanes. */
    public MultiSwimlaneColumn getLastColumn()
    {
        // Takes the last header column that has a data-id and binds a MultiSwimlaneColumn by that
        // id. With no such header, get(-1) throws IndexOutOfBoundsException.
        final List<PageElement> headers = elementFinder.findAll(By.cssSelector("#ghx-column-headers .ghx-column[data-id]"));
        return pageBinder.bind(MultiSwimlaneColumn.class, headers.get(headers.size() - 1).getAttribute("data-id"));
    }
}
