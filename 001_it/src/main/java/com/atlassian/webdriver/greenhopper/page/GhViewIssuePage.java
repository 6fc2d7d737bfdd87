/*
 * Page object for an issue's view page at /browse/ and the key. Binding counts as arrived once the
 * key field's text equals the key. Each getter looks its element up by id when called, so results
 * reflect the page at that moment. Getters return either plain elements, timed queries and
 * conditions for the caller to poll, or further page objects bound through pageBinder. closeIssue
 * is the one flow of several steps: it finds the close transition, opening the more menu if
 * needed, clicks it, and confirms a transition dialog if one appears.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.viewissue.IssuesInEpicPanel;
import com.atlassian.webdriver.greenhopper.component.viewissue.ViewIssueInlineEditField;
import com.atlassian.webdriver.greenhopper.dialog.GoToBoardDialog;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

/**
 * The host's view issue page, with the boards plug-in's panels (agile panel, issues in epic) and
 * fields (sprint, epic link).
 */
public class GhViewIssuePage extends AbstractJiraPage
{
    private static final By AGILE_PANEL = By.id("greenhopper-agile-issue-web-panel");
    private static final By ISSUES_IN_EPIC_PANEL = By.id("greenhopper-epics-issue-web-panel");

    private final String issueKey;

    public GhViewIssuePage(String issueKey)
    {
        this.issueKey = issueKey;
    }

    @Override
    public String getUrl()
    {
        return "/browse/" + issueKey;
    }

    @Override
    public TimedCondition isAt()
    {
        // Requires the key field's text to equal the key exactly, so a page for ABC-1 is not at a
        // page showing ABC-10.
        return Conditions.forMatcher(elementFinder.find(By.id("key-val")).timed().getText(), Matchers.equalTo(issueKey));
    }

    public ViewIssuePage getViewIssuePage()
    {
        return pageBinder.bind(ViewIssuePage.class, issueKey);
    }

    public EditIssueDialog editIssue()
    {
        elementFinder.find(By.id("edit-issue")).click();
        return pageBinder.bind(EditIssueDialog.class);
    }

    /** Runs the "Close Issue" transition, confirming its screen when it has one. */
    public GhViewIssuePage closeIssue()
    {
        // Matches either a link titled Close Issue or the first workflow transition button on the
        // operations bar; the check below decides whether the match is the right one.
        PageElement transition = elementFinder.find(By.cssSelector("#opsbar-opsbar-transitions a[title='Close Issue'], #opsbar-opsbar-transitions .issueaction-workflow-transition"));
        // If the match is hidden or is a different transition, the close action is looked for in
        // the more menu, by its whitespace-normalised text.
        if (!transition.isVisible() || !"Close Issue".equals(transition.getText().trim()))
        {
            elementFinder.find(By.id("opsbar-transitions_more")).click();
            transition = elementFinder.find(By.xpath("//*[contains(@class,'issueaction-workflow-transition')][normalize-space(.)='Close Issue']"));
            // Waits until the menu item is visible so that the click below does not land before
            // the item shows.
            Poller.waitUntilTrue(transition.timed().isVisible());
        }
        transition.click();
        final PageElement dialog = elementFinder.find(By.cssSelector(".jira-dialog.workflow-transition-dialog, .jira-dialog[id^='workflow-transition']"));
        // A transition without a screen opens no dialog, so this waits at most 2000 milliseconds
        // and goes on when none shows. A dialog that does show is submitted, and the method waits
        // for it to close so the caller then sees the new status.
        if (dialog.timed().isVisible().by(2000))
        {
            dialog.find(By.cssSelector("input[type='submit'], button[type='submit']")).click();
            Poller.waitUntilFalse(dialog.timed().isVisible());
        }
        return this;
    }

    public TimedQuery<String> getStatus()
    {
        return elementFinder.find(By.id("status-val")).timed().getText();
    }

    public PageElement getCustomFieldElement(Long customFieldId)
    {
        // Custom field values sit in an element with the id customfield_, then the field id, then
        // -val; e.g. 10001 gives customfield_10001-val.
        return elementFinder.find(By.id("customfield_" + customFieldId + "-val"));
    }

    public boolean isCustomFieldPresent(Long customFieldId)
    {
        return getCustomFieldElement(customFieldId).isPresent();
    }

    /** The field's value can be edited in place. */
    public boolean isCustomFieldEditable(long customFieldId)
    {
        // Checks the editable-field class once, without waiting.
        return getCustomFieldElement(customFieldId).hasClass("editable-field");
    }

    public TimedQuery<String> getTextForCustomField(long customFieldId)
    {
        return getCustomFieldElement(customFieldId).timed().getText();
    }

    public TimedCondition isAgileWebPanelPresent()
    {
        return elementFinder.find(AGILE_PANEL).timed().isPresent();
    }

    public TimedCondition isIssuesInEpicPanelPresent()
    {
        return elementFinder.find(ISSUES_IN_EPIC_PANEL).timed().isPresent();
    }

    /** A custom field edited in place, whose picker (of the container class) is of the given class. */
    public <T> ViewIssueInlineEditField<T> getInlineEditableCustomField(Class<T> fieldClass, String fieldId, String containerClass)
    {
        return pageBinder.bind(ViewIssueInlineEditField.class, fieldClass, fieldId, containerClass);
    }

    public IssuesInEpicPanel getIssuesInEpicPanel()
    {
        return pageBinder.bind(IssuesInEpicPanel.class);
    }

    /** Clicks the agile panel's "View on board" link; with several boards a dialog lists them. */
    public GoToBoardDialog clickViewOnAgileBoardLinkAndExpectDialog()
    {
        // Searches for the link only inside the agile panel, so links with the same class
        // elsewhere on the page are ignored.
        elementFinder.find(AGILE_PANEL).find(By.className("js-view-on-board")).click();
        return pageBinder.bind(GoToBoardDialog.class);
    }
}
