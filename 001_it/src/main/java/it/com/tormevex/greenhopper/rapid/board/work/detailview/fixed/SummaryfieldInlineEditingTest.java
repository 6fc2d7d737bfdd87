/*
 * Tests inline editing of the summary field in the fixed details view, with the
 * editable-details-view dark feature turned on. Each test reads the current summary, edits it, and
 * then submits it by Return, blur, Tab, Shift+Tab or by selecting another issue, or else cancels
 * it. It then checks the field, the card on the board or the global flag message. Data is restored
 * only once for the class, so edits made by earlier tests stay in place. For that reason the tests
 * build the expected text from the value they read at the start rather than from a fixed string.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.fixed;

import com.atlassian.greenhopper.matchers.AuiMessageMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.RapidTextAreaField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.Keys;

import static com.atlassian.greenhopper.dataset.DefaultDataSet.RapidViews.ALL;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

@RestoreOnce ("test-data.zip")
public class SummaryfieldInlineEditingTest extends AbstractGreenHopperWebTest
{
    // Used only to close flags that are already showing, so the global message read later comes
    // from the save this test triggers.
    @Inject
    private AUIFlags flags;

    @Before
    @Override
    public void prepare()
    {
        super.prepare();
        // Enables the dark feature before any test opens the board.
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
    }

    @Test
    public void testEditSummary()
    {
        WorkMode workMode = navigator.gotoRapidBoard(ALL.id).getWorkMode();
        WorkIssue fullIssueOnCard = workMode.getPool().getIssueByKey("FULL-7");
        fullIssueOnCard.select();

        RapidTextAreaField summaryField = workMode.<FixedDetailsView>getDetailsView().getSummaryField();
        String currentText = summaryField.getFieldText();

        // The non-null and non-empty checks make sure the appended text really changes a real
        // summary before the edit is made.
        assertThat(currentText, notNullValue());
        assertFalse(0 == currentText.length());

        // Appending a suffix gives a value that differs from the old one, so an edit that was not
        // saved cannot pass by chance.
        final String newText = currentText + " hello hello";
        summaryField
                .startInlineEdit()
                .clear()
                .type(newText)
                .submitByReturn()
                .waitForSuccess();

        assertEquals("Expected new text in detail view", newText, summaryField.getFieldText());
        //do a refresh b/c the data should have been written back so try reloading it
        workMode = navigator.bind(WorkMode.class);
        WorkIssue issueOnCard = workMode.getPool().getIssueByKey("FULL-7");
        assertEquals("Expected new text on card", newText, issueOnCard.getSummary());
    }    

    @Test
    public void testEditSummaryEscape()
    {
        // The issue is selected on a freshly loaded board, and WorkMode is then bound again to get
        // a page object for that state.
        navigator.gotoRapidBoard(ALL.id).getWorkMode().getPool().getIssueByKey("FULL-7").select();
        final WorkMode workMode = navigator.bind(WorkMode.class);

        final FixedDetailsView detailsView = workMode.<FixedDetailsView>getDetailsView("FULL-7");
        final RapidTextAreaField summaryField = detailsView.<RapidTextAreaField>getSummaryField();
        
        final String currentText = summaryField.getFieldText();

        // The field is not cleared, so the typed text is added to the old summary; cancel must
        // throw away the whole change.
        summaryField
                .startInlineEdit()                
                .type("testtesttest")
                .cancel();
        assertEquals("Expected original text", currentText, summaryField.getFieldText());
    }

    @Test
    public void testEditSummaryUnfocus()
    {
        // getSummaryField loads the board again, so this test does not rely on the issue that
        // earlier tests selected.
        RapidTextAreaField summaryText = getSummaryField();
        final String currentText = summaryText.getFieldText();
        final String newText = currentText + " hello hello";
        summaryText = summaryText
                .startInlineEdit()
                .clear()
                .type(newText)
                .submitByUnfocus()
                .waitForSuccess();

        assertThat("Expected text to change", summaryText.getFieldText(), is(newText));
    }

    @Test
    public void testEditSummaryTab()
    {
        RapidTextAreaField summaryText = getSummaryField();
        final String currentText = summaryText.getFieldText();
        final String newText = currentText + " hello hello";
        summaryText = summaryText
                .startInlineEdit()
                .clear()
                .type(newText)
                .type(Keys.TAB)
                .waitForSuccess();

        assertThat("Expected text to change", summaryText.getFieldText(), is(newText));
    }

    @Test
    public void testEditSummaryShiftTab()
    {
        RapidTextAreaField summaryText = getSummaryField();
        final String currentText = summaryText.getFieldText();
        final String newText = currentText + " hello hello";
        summaryText = summaryText
                .startInlineEdit()
                .clear()
                .type(newText)
                .type(Keys.chord(Keys.SHIFT, Keys.TAB))
                .waitForSuccess();

        assertThat("Expected text to change", summaryText.getFieldText(), is(newText));
    }

    @Test
    public void testEditSummaryEmpty()
    {
        RapidTextAreaField summaryText = getSummaryField();

        final String currentText = summaryText.getFieldText();
        // Submitting an empty summary is expected to be rejected, so the test waits for the error
        // state rather than for success.
        summaryText.startInlineEdit()
                .clear()
                .submitByReturn()
                .waitForError();

        // After the error the field is still in edit mode; cancel brings back the stored text that
        // the final assertion compares against.
        summaryText.cancel();

        assertEquals("Expected original text", currentText, summaryText.getFieldText());
    }

    @Test
    @EnableAUIFlags
    public void testSuccessWhenSelectingAnotherIssue()
    {
        final RapidBoardPage page = navigator.gotoRapidBoard(ALL.id);

        // close any flags already shown
        flags.closeAllFlags();

        final WorkMode workMode = page.getWorkMode();
        final Pool pool = workMode.getPool();

        // Uses the first two issues in the pool, so the dataset must have at least two issues on
        // this board.
        final WorkIssue first = pool.getIssueAtIndex(0);
        final WorkIssue second = pool.getIssueAtIndex(1);

        FixedDetailsView detailsView  = workMode.getDetailsView(first.getKey());
        RapidTextAreaField summary = detailsView.getSummaryField();

        String newText = "toto";
        // The edit is left open without submitting; selecting the second issue is what triggers
        // the save.
        summary
                .startInlineEdit()
                .clear()
                .type(newText);

        // make another issue active (will try to save the summary)
        second.select();

        // Passes if the global message is a success message containing "successfully".
        assertThat("Success message should have been displayed", page.getGlobalMessage(), AuiMessageMatcher.isSuccess("successfully"));

        // The details view for the first issue is fetched again to check that the saved value was
        // stored, not just shown in the open editor.
        detailsView  = workMode.getDetailsView(first.getKey());
        summary = detailsView.getSummaryField();
        assertThat("Summary should have been updated", summary.getFieldText(), is(newText));
    }

    @Test
    @EnableAUIFlags
    public void testErrorWhenSelectingAnotherIssue()
    {
        final RapidBoardPage page = navigator.gotoRapidBoard(ALL.id);

        // close any flags already shown
        flags.closeAllFlags();

        final WorkMode workMode = page.getWorkMode();
        final Pool pool = workMode.getPool();

        final WorkIssue first = pool.getIssueAtIndex(0);
        final WorkIssue second = pool.getIssueAtIndex(1);
        
        FixedDetailsView detailsView  = workMode.getDetailsView(first.getKey());
        RapidTextAreaField summary = detailsView.getSummaryField();
        String currentValue = summary.getFieldText();

        // Clearing without typing leaves an empty summary, which the save when switching issues is
        // expected to reject with a warning containing "failed".
        summary
                .startInlineEdit()
                .clear();

        // make another issue active (will try to save the summary)
        second.select();

        assertThat("Message should have been displayed", page.getGlobalMessage(), AuiMessageMatcher.isWarning("failed"));

        detailsView  = workMode.getDetailsView(first.getKey());
        summary = detailsView.getSummaryField();
        // The first issue must still show the value read before the edit, so the rejected empty
        // text was not stored.
        assertEquals("Text of edited field should not have been submitted", currentValue, summary.getFieldText());
    }

    // Loads the board again on every call and returns the details view without an issue key, for
    // whichever issue the board shows by default.
    private FixedDetailsView getLegacyDetailsView()
    {
        return navigator.gotoRapidBoard(ALL.id).getWorkMode().<FixedDetailsView>getDetailsView();
    }

    private RapidTextAreaField getSummaryField()
    {
        final FixedDetailsView detailsView = getLegacyDetailsView();
        return detailsView.<RapidTextAreaField>getSummaryField();
    }
}
