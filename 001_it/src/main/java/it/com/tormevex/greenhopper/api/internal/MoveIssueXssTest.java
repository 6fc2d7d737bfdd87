package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.functest.framework.BaseJiraFuncTest;
import com.atlassian.jira.functest.framework.LoginAs;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.atlassian.jira.testkit.client.IssueTypeControl;
import com.opensymphony.util.TextUtils;

import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

@LoginAs (user = "admin")
public class MoveIssueXssTest extends BaseJiraFuncTest
{
    // Form that both move steps submit; it is set as the working form again before each submit.
    private static final String JIRAFORM = "jiraform";

    private static final String PROJECT_KEY = "PRO";
    private Long projectId;
    private String issueKey;

    @Before
    public void setUp()
    {
        // The key given here must equal PROJECT_KEY, which is used to create the issue next.
        projectId = backdoor.project().addProject("MyProject", "PRO", "admin", "software");
        issueKey = backdoor.issues().createIssue(PROJECT_KEY, "Summary", null, "1", "Bug").key;
    }

    @Test
    @Restore ("empty-jira.zip")
    public void testMoveIssueConfirmXss()
    {

        // The %s label keeps the two injected values distinct, so each assertion checks its own
        // field.
        final String xssScript = "<script>alert('%s');</script>";

        final String epicNameScript = String.format(xssScript, "Injected Epic Name");
        final String epicColourScript = String.format(xssScript, "Injected Epic Colour");

        final String epicTypeId = getIssueTypeId("Epic");
        final String epicNameId = getCustomFieldId("Epic Name");
        final String epicColourId = getCustomFieldId("Epic Colour");

        // We cannot check if script has been executed, but we make sure it is escaped so there is no risk of execution
        navigation.issue().gotoIssue(this.issueKey);
        tester.clickLink("move-issue");
        tester.setFormElement("pid", projectId.toString());
        // Moving to the Epic type makes the next step ask for Epic Name and Epic Colour.
        tester.setFormElement("issuetype", epicTypeId);
        tester.getDialog().setWorkingForm(JIRAFORM);
        tester.submit();

        // Making sure the epic fields are shown on the next move step
        tester.assertElementPresent(epicNameId);
        tester.assertElementPresent(epicColourId);
        tester.setFormElement(epicNameId, epicNameScript);
        tester.setFormElement(epicColourId, epicColourScript);
        tester.getDialog().setWorkingForm(JIRAFORM);
        tester.submit();
        // plainTextToHtml gives the escaped form; finding it shows the script was rendered as
        // text, not as markup.
        tester.assertTextPresent(TextUtils.plainTextToHtml(epicNameScript));
        tester.assertTextPresent(TextUtils.plainTextToHtml(epicColourScript));
    }


    // returns null if there is no type with this name.
    // XXX: Presumes the name is unique which it is only best practice to do.
    private String getIssueTypeId(String issueType)
    {
        // Matches ignoring case and takes the first hit when several types share a name.
        Optional<IssueTypeControl.IssueType> issueTypeOptional = backdoor.issueType().getIssueTypes()
                .stream().filter(type -> issueType.equalsIgnoreCase(type.getName())).findFirst();

        return issueTypeOptional.isPresent() ? issueTypeOptional.get().getId() : null;
    }

    // returns null if there is no customfield with this name.
    // XXX: Presumes the customfield name is unique which it is only best practice to do.
    private String getCustomFieldId(String customefieldName)
    {
        Optional<CustomFieldResponse> customfieldOptional = backdoor.customFields().getCustomFields()
                .stream().filter(field -> customefieldName.equalsIgnoreCase(field.getName())).findFirst();

        return customfieldOptional.isPresent() ? customfieldOptional.get().id : null;
    }
}
