package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan.KanPlanAcknowledgementBanner;
import com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan.KanPlanEnablePrompt;
import com.atlassian.webdriver.greenhopper.dialog.CompleteSprintDialog;
import com.atlassian.webdriver.greenhopper.util.DetailsViewHelper;

import java.util.Optional;

import org.openqa.selenium.By;

/**
 * Work mode of a board: the controls, the pool and the details view of the selected issue.
 */
public class WorkMode extends AbstractComponent
{
    private PageElement workMode()
    {
        return elementFinder.find(By.id("ghx-work"));
    }

    @WaitUntil
    public void waitForPoolReady()
    {
        // Ready once work mode shows, no loading marker or throbber is visible, and either the
        // pool or an empty or no-active-sprint message is present; without that last alternative a
        // board with no active sprint would never bind.
        waitUntil(() -> workMode().isVisible() && !elementFinder.find(By.cssSelector("#ghx-work.ghx-loading, .ghx-throbber")).isVisible()
                && (elementFinder.find(By.id(Pool.POOL_ID)).isPresent()
                        || elementFinder.find(By.cssSelector("#ghx-work .ghx-no-active-sprint-message, #ghx-work .ghx-empty-state")).isPresent()));
    }

    public Pool getPool()
    {
        return pageBinder.bind(Pool.class);
    }

    public WorkControls getWorkControls()
    {
        return pageBinder.bind(WorkControls.class);
    }

    public boolean isDetailsView()
    {
        final PageElement view = elementFinder.find(By.id(AbstractDetailsView.DETAIL_VIEW_ID));
        return view.isPresent() && view.isVisible();
    }

    /** The details view of the selected issue; selects the first selected card if the view is closed. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractDetailsView> T getDetailsView()
    {
        return (T) pageBinder.bind(DetailsViewHelper.class).getDetailsView(() -> {
            final Pool pool = getPool();
            // Falls back to the first card when nothing is selected.
            final WorkIssue selected = pool.getSelectedIssues().isEmpty() ? pool.getIssueAtIndex(0) : pool.getSelectedIssues().get(0);
            selected.select();
        });
    }

    /** Selects the issue and binds the details view that shows it. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractDetailsView> T getDetailsView(String issueKey)
    {
        final WorkIssue issue = getPool().getIssueByKey(issueKey);
        // The same select is handed to the helper as the way to open the view if it is closed.
        if (!issue.isSelected())
        {
            issue.select();
        }
        final T view = (T) pageBinder.bind(DetailsViewHelper.class).getDetailsView(issue::select);
        // Right after selection the view can still show the previous issue; this holds until it
        // shows the given key.
        waitUntil(() -> issueKey.equals(view.getIssueKey()));
        return view;
    }

    /** Shows the given active sprint when the board has several (the sprint parameter of the URL). */
    public WorkMode setSprint(long sprintId)
    {
        // An existing sprint parameter is dropped so the URL carries one, and the fragment is
        // split off so the query goes before it. For example, page?a=1&sprint=3#f with sprint 7
        // becomes page?a=1&sprint=7#f.
        final String url = driver.getCurrentUrl().replaceAll("&sprint=[^&#]*", "");
        final int hash = url.indexOf('#');
        final String base = hash < 0 ? url : url.substring(0, hash);
        driver.get(base + (base.contains("?") ? "&" : "?") + "sprint=" + sprintId + (hash < 0 ? "" : url.substring(hash)));
        // Binding again makes the wait for a ready pool run after the navigation.
        return pageBinder.bind(WorkMode.class);
    }

    /** Completes the sprint through its meta panel and the complete sprint dialog. */
    public void completeSprint(long sprintId)
    {
        // The meta panel's binding waits for this sprint's button before the click; the dialog is
        // bound only after that.
        pageBinder.bind(SprintMetaPanel.class, sprintId).clickComplete();
        pageBinder.bind(CompleteSprintDialog.class).clickComplete();
    }

    public PageElement getCompleteSprintButton()
    {
        return elementFinder.find(By.cssSelector("#ghx-complete-sprint, .js-complete-sprint"));
    }

    /** The "Completes automatically in ..." / days remaining text of the sprint. */
    public PageElement getDaysLeft()
    {
        return elementFinder.find(By.cssSelector("#ghx-sprint-meta .ghx-days, .ghx-sprint-meta .ghx-days"));
    }

    public Optional<KanPlanEnablePrompt> getKanplanEnablePrompt()
    {
        final PageElement prompt = elementFinder.find(By.id(KanPlanEnablePrompt.ELEMENT_ID));
        // the prompt renders after the pool; give it a short while
        final boolean shown = condition(() -> prompt.isPresent() && prompt.isVisible()).by(timeouts.timeoutFor(TimeoutType.UI_ACTION));
        // Returns empty rather than failing when the prompt does not show within the UI action
        // timeout.
        return shown ? Optional.of(pageBinder.bind(KanPlanEnablePrompt.class)) : Optional.empty();
    }

    public KanPlanAcknowledgementBanner getKanplanAcknowledgementBanner()
    {
        return pageBinder.bind(KanPlanAcknowledgementBanner.class);
    }
}
