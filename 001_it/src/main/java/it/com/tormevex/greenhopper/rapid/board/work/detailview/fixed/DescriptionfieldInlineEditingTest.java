/*
 * Browser tests for inline editing of the description in the fixed details view, on the first
 * issue in the ALL board's work mode. prepare switches the site to that view. Every test gets the
 * field from initialiseDescriptionField, which selects the issue and checks that the field starts
 * in display mode. Each test ends an edit a different way (blur, a newline then blur, Tab,
 * Shift+Tab, cancel, or submitting empty), then checks the field is back in display mode with the
 * expected content.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.fixed;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.RapidTextAreaField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.Keys;

@RestoreOnce("test-data.zip")
public class DescriptionfieldInlineEditingTest extends AbstractGreenHopperWebTest
{
    @Override
    @Before
    public void prepare()
    {
        super.prepare();

        // Make sure we use the old details view
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
    }

    @Test
    public void testEditDescriptionByUnfocus()
    {
        RapidTextAreaField descriptionField = initialiseDescriptionField();

        // A current timestamp gives text that differs from anything an earlier test saved, so a
        // match cannot come from stale content.
        final String newText = System.currentTimeMillis() + "";
        descriptionField.startInlineEdit().clear().type(newText).submitByUnfocus().waitForSuccess();
        Assert.assertFalse("Description field should have switched to display mode", descriptionField.isInEditMode());
        Assert.assertEquals("Wrong text in field after edit", newText, descriptionField.getDisplayedText());
    }

    @Test
    public void testEditDescriptionWithNewLine()
    {
        RapidTextAreaField descriptionField = initialiseDescriptionField();

        final String newText = System.currentTimeMillis() + "";
        // Return inside the description adds a line break instead of submitting. The saved text is
        // therefore the same timestamp twice, joined by a newline.
        descriptionField.startInlineEdit().clear().type(newText).type(Keys.RETURN).type(newText).submitByUnfocus().waitForSuccess();
        Assert.assertFalse("Description field should have switched to display mode", descriptionField.isInEditMode());
        Assert.assertThat("Wrong text in field after edit", descriptionField.getDisplayedText(), CoreMatchers.is(newText + "\n" + newText));
    }

    @Test
    public void testEditDescriptionByTab()
    {
        RapidTextAreaField descriptionField = initialiseDescriptionField();

        final String newText = System.currentTimeMillis() + "";
        // No submit call is made: Tab leaves the field and is expected to save it like a blur.
        descriptionField.startInlineEdit().clear().type(newText).type(Keys.TAB).waitForSuccess();
        Assert.assertFalse("Description field should have switched to display mode", descriptionField.isInEditMode());
        Assert.assertEquals("Wrong text in field after edit", newText, descriptionField.getDisplayedText());
    }

    @Test
    public void testEditDescriptionByShiftTab()
    {
        RapidTextAreaField descriptionField = initialiseDescriptionField();

        final String newText = System.currentTimeMillis() + "";
        descriptionField.startInlineEdit().clear().type(newText).type(Keys.chord(Keys.SHIFT, Keys.TAB)).waitForSuccess();
        Assert.assertFalse("Description field should have switched to display mode", descriptionField.isInEditMode());
        Assert.assertEquals("Wrong text in field after edit", newText, descriptionField.getDisplayedText());
    }

    @Test
    public void testEditDescriptionEscape()
    {
        RapidTextAreaField descriptionField = initialiseDescriptionField();

        final String oldText = descriptionField.getFieldText();
        final String newText = System.currentTimeMillis() + "";
        // Cancel after typing must discard the text. waitForSuccess is still awaited before
        // checking that the field holds the text read before the edit.
        descriptionField.startInlineEdit().clear().type(newText).cancel().waitForSuccess();

        Assert.assertFalse("Description field should have switched to display mode", descriptionField.isInEditMode());
        Assert.assertEquals("Text should not have been edited", oldText, descriptionField.getFieldText());
    }

    @Test
    public void testClearDescription()
    {
        RapidTextAreaField descriptionField = initialiseDescriptionField();

        // An empty description is accepted, unlike an empty summary, so this waits for success
        // rather than an error.
        descriptionField.startInlineEdit().clear().submitByUnfocus().waitForSuccess();

        Assert.assertFalse("Description field should have switched to display mode", descriptionField.isInEditMode());
        Assert.assertTrue("Description field should now have no content", descriptionField.hasNoContent());
    }

    /**
     * Always takes the issue at index 0 of the pool, so every test edits the same issue. The
     * asserts confirm selection, an open pane and display mode before any edit starts. The cast
     * relies on prepare having turned on the fixed view.
     */
    private RapidTextAreaField initialiseDescriptionField()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        Pool rapidList = rapidBoardPage.getWorkMode().getPool();
        WorkIssue issue = rapidList.getIssueAtIndex(0);
        issue.select();

        Assert.assertTrue("Issue should be selected", issue.isSelected());
        Assert.assertTrue("Details view should be displayed", rapidBoardPage.getWorkMode().isDetailsView());

        FixedDetailsView detailsView = (FixedDetailsView) rapidBoardPage.getWorkMode().getDetailsView();
        RapidTextAreaField descriptionField = detailsView.getDescriptionField();

        Assert.assertFalse("Field should not be in edit mode initially!", descriptionField.isInEditMode());

        return descriptionField;
    }
}
