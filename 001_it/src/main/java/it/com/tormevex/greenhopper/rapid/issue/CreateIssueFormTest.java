/*
 * Checks that the create-issue dialog's sprint picker follows the project's schedule permission.
 * prepare adds the Sprint field to the Default Screen so the picker appears. The test then gives
 * the create-issue project a copied scheme without that permission, and finally puts the project
 * back on scheme 0.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;

import org.junit.Before;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class CreateIssueFormTest extends AbstractCreateIssueFormTest
{
    private PermissionSchemesControl permissionSchemesControl;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        permissionSchemesControl = new PermissionSchemesControl(getEnvironmentData());
        final ScreensControl screensControl = new ScreensControl(getEnvironmentData());
        // Without the Sprint field on this screen, the dialog would have no sprint picker to test.
        screensControl.addFieldToScreen("Default Screen", "Sprint");
    }

    @Test
    public void testSprintChangeWithNoSchedulePermission() throws Exception
    {
        Long newDefaultSchemeId = permissionSchemesControl.copyDefaultScheme("New default scheme");
        // Removes the schedule-issues permission for project role 10001 from the copy only, so the
        // default scheme stays unchanged.
        permissionSchemesControl.removeProjectRolePermission(newDefaultSchemeId, ProjectPermissions.SCHEDULE_ISSUES, 10001L);
        projectControl.setPermissionScheme(createIssueProjectId, newDefaultSchemeId);

        try
        {
            // Opens the dialog with the keyboard shortcut from the boards management page, then
            // binds the sprint-aware dialog page object.
            navigator.gotoManageRapidViewsPage().execKeyboardShortcut(KeyboardShortcut.CREATE_ISSUE);
            CreateIssueDialogWithSprintSelector createDialog = navigator.bind(CreateIssueDialogWithSprintSelector.class);

            createDialog
                    .selectIssueType("Bug")
                    .fill("summary", "Test Sprint and epic pickers")
                    .checkCreateMultiple()
                    .selectProject("Full");

            // In the "Full" project the picker must become enabled before a sprint can be chosen.
            Poller.waitUntilFalse(createDialog.getSprintPicker().isDisabled());
            createDialog.getSprintPicker().selectSprint(sprint.name);

            createDialog.selectProject("Create Issue Test Project");
            // Switching to the project without schedule permission must disable the picker and
            // show "None", even though a sprint was picked before.
            Poller.waitUntilTrue(createDialog.getSprintPicker().isDisabled());
            Poller.waitUntilEquals("None", createDialog.getSprintPicker().getDisabledValue());
        }
        finally
        {
            // Runs even if an assertion fails, so the project does not keep the reduced-permission
            // scheme for later tests.
            projectControl.setPermissionScheme(createIssueProjectId, 0L);
        }
    }
}
