/*
 * Tests inline editing of the description field in the editable details view. Each test calls
 * initialiseDescriptionField, which opens the board, selects the first issue in the pool and
 * stores the details view in a field. The @After hook then uses that field to scroll the details
 * section into view and close the view. Edits are submitted by moving focus away, by Shift+Tab, or
 * after clearing, and each test waits for the save to succeed before checking the displayed text.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.RapidTextAreaField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.Keys;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RestoreOnce("test-data.zip")
public class DescriptionfieldInlineEditingTest extends BaseEditableDetailsViewWebTest {
    /**
     * Set only inside initialiseDescriptionField, so a test that skips that call leaves it null
     * for cleanUpAfterEachTest.
     */
    private EditableDetailsView detailsView;

    @After
    public void cleanUpAfterEachTest() {
        detailsView.goToDetailsSection().ensureInTheViewPort();
        detailsView.closeDetailsView();
    }

    @Test
    public void testEditDescriptionByUnfocus() {
        RapidTextAreaField descriptionField = initialiseDescriptionField();
        // A millisecond timestamp makes the text differ from whatever the shared, once-restored
        // first issue already holds, so the assertion can only pass after a real save.
        String newText = "" + System.currentTimeMillis();
        descriptionField
                .startInlineEdit()
                .clear()
                .type(newText)
                .submitByUnfocus()
                .waitForSuccess();

        assertEquals("Wrong text in field after edit", newText, descriptionField.getDisplayedText());
    }

    @Test
    public void testEditDescriptionWithNewLine() {
        RapidTextAreaField descriptionField = initialiseDescriptionField();
        String newText = "" + System.currentTimeMillis();
        descriptionField
                .startInlineEdit()
                .clear()
                .type(newText)
                .type(Keys.RETURN)
                .type(newText)
                .submitByUnfocus()
                .waitForSuccess();

        // Typing RETURN between two copies inserts a line break, and the displayed text is
        // expected to keep it as a single newline, e.g. typing t, RETURN, t shows "t\nt".
        assertThat("Wrong text in field after edit", descriptionField.getDisplayedText(),
                is(newText + "\n" + newText));
    }

    @Test
    public void testEditDescriptionByShiftTab() {
        RapidTextAreaField descriptionField = initialiseDescriptionField();
        String newText = "" + System.currentTimeMillis();
        descriptionField
                .startInlineEdit()
                .clear()
                .type(newText)
                .type(Keys.chord(Keys.SHIFT, Keys.TAB))
                .waitForSuccess();
        assertEquals("Wrong text in field after edit", newText, descriptionField.getDisplayedText());
    }

    @Test
    public void testClearDescription() {
        RapidTextAreaField descriptionField = initialiseDescriptionField();
        descriptionField
                .startInlineEdit()
                .clear()
                .submitByUnfocus()
                .waitForSuccess();
        assertTrue("Description field should now have no content", descriptionField.hasNoContent());
    }

    private RapidTextAreaField initialiseDescriptionField() {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        Pool rapidList = rapidBoardPage.getWorkMode().getPool();
        // Always index 0, so all four tests edit the same issue and rely on each edit replacing
        // the last.
        WorkIssue issue = rapidList.getIssueAtIndex(0);
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());
        assertTrue("Details view should be displayed", rapidBoardPage.getWorkMode().isDetailsView());
        detailsView = (EditableDetailsView) rapidBoardPage.getWorkMode().getDetailsView();
        detailsView.waitUntilVisible();
        RapidTextAreaField descriptionField = detailsView.getDescriptionField();
        assertFalse("Field should not be in edit mode initially!", descriptionField.isInEditMode());
        return descriptionField;
    }
}
