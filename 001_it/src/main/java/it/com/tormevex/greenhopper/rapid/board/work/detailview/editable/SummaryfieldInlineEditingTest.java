/*
 * Browser tests for inline editing of the summary of issue FULL-7 in the editable details view on
 * the ALL board's work mode. Each test calls getSummaryField, which loads the board, selects the
 * card and keeps the details view in a field so the After method can close it. The test then
 * starts an edit, ends it a different way each time (Return, blur, Shift+Tab or cancel) and checks
 * the displayed text. An empty summary must end in an error and leave the saved value unchanged.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.RapidTextAreaField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.openqa.selenium.Keys;

@RestoreOnce ("test-data.zip")
public class SummaryfieldInlineEditingTest extends BaseEditableDetailsViewWebTest
{
    // Set by getSummaryField and replaced by the re-render in testErrorWhenLeavingEmptySummary.
    // cleanUp closes whichever view was stored last.
    private EditableDetailsView detailsView;

    @After
    public void cleanUp()
    {
        detailsView.closeDetailsView();
    }

    @Test
    public void testEditSummary()
    {
        RapidTextAreaField summaryField = getSummaryField();

        final String newText = "hello hello 2";
        summaryField.startInlineEdit().clear().type(newText).submitByReturn().waitForSuccess();

        Assert.assertThat("Expected new text in detail view", summaryField.getFieldText(), CoreMatchers.is(newText));

        // WorkMode is bound again to read the board as it now is, so the new summary is checked on
        // the FULL-7 card in the pool as well as in the details view.
        WorkMode workMode = navigator.bind(WorkMode.class);
        WorkIssue selected = workMode.getPool().getIssueByKey("FULL-7");
        Assert.assertThat("Expected new text on card", selected.getSummary(), CoreMatchers.is(newText));
    }

    @Test
    public void testEditSummaryEscape()
    {
        RapidTextAreaField summaryField = getSummaryField();
        final String currentText = summaryField.getFieldText();

        // The assert compares with the text read before the edit, not a fixed value, so it holds
        // whatever earlier tests saved.
        summaryField.startInlineEdit().type("testtesttest").cancel();

        Assert.assertThat("Expected text to change", summaryField.getFieldText(), CoreMatchers.is(currentText));
    }

    @Test
    public void testEditSummaryUnfocus()
    {
        RapidTextAreaField summaryField = getSummaryField();

        final String newText = "hello hello 3";
        summaryField = summaryField.startInlineEdit().clear().type(newText).submitByUnfocus().waitForSuccess();

        Assert.assertThat("Expected text to change", summaryField.getFieldText(), CoreMatchers.is(newText));
    }

    @Test
    public void testEditSummaryShiftTab()
    {
        RapidTextAreaField summaryField = getSummaryField();
        final String newText = "hello hello";

        // No submit call is made: leaving the field with Shift+Tab is expected to save the text
        // the same way a blur does.
        summaryField = summaryField.startInlineEdit()
                .clear()
                .type(newText)
                .type(Keys.chord(Keys.SHIFT, Keys.TAB)).waitForSuccess();
        Assert.assertThat("Expected text to change", summaryField.getFieldText(), CoreMatchers.is(newText));
    }

    @Test
    public void testErrorWhenLeavingEmptySummary()
    {
        RapidTextAreaField summaryField = getSummaryField();
        String currentValue = summaryField.getFieldText();

        summaryField.startInlineEdit().clear().submitByUnfocus().waitForError();

        Assert.assertThat("Summary cannot be empty", summaryField.hasErrors(), CoreMatchers.is(true));

        // Cancel leaves edit mode. The view is then fetched again so the final check reads the
        // stored value from a freshly drawn pane rather than from the cancelled field.
        summaryField.cancel();

        // Request re-render
        WorkMode workMode = navigator.bind(WorkMode.class);
        // Fetching the details view by key replaces the stored view, so cleanUp closes this new
        // one.
        detailsView = workMode.getDetailsView("FULL-7");
        detailsView.waitUntilVisible();

        summaryField = detailsView.getSummaryField();
        Assert.assertThat("Text of edited field should not have been submitted", summaryField.getFieldText(), CoreMatchers.is(currentValue));
    }

    @Test
    public void testEditSummaryEmpty()
    {
        RapidTextAreaField summaryField = getSummaryField();

        final String currentText = summaryField.getFieldText();
        // Same empty-summary rule as the test above, but submitted with Return, and the text is
        // checked on the same field after cancel without a re-render.
        summaryField.startInlineEdit().clear().submitByReturn().waitForError();

        summaryField.cancel();

        Assert.assertThat("Expected original text", summaryField.getFieldText(), CoreMatchers.is(currentText));
    }

    // Loads the ALL board and selects FULL-7 on every call, so each test starts from a fresh page
    // whatever the last test left open. It waits for the pane to become visible before returning
    // the field.
    private RapidTextAreaField getSummaryField()
    {
        WorkMode workMode = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id).getWorkMode();
        WorkIssue workIssue = workMode.getPool().getIssueByKey("FULL-7");
        workIssue.select();

        detailsView = workMode.getDetailsView();
        detailsView.waitUntilVisible();

        return detailsView.getSummaryField();
    }

}
