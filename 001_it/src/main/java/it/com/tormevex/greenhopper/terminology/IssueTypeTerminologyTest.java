/*
 * Integration tests that rename the Epic term and check how the Epic issue type's names follow.
 * Each test takes the issue type id with getEpicIssueTypeId before any change, then sets one or
 * more terminology entries with setTerminologyEntry. It then scans all issue types for that id and
 * checks getNameTranslation or getName. As in the custom field tests, @Before enables the
 * terminology feature flag site-wide and @After maps "Epic" back to itself.
 */
package it.com.tormevex.greenhopper.terminology;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.JiraFeatureFlagRegistrar;
import com.atlassian.jira.functest.framework.BaseJiraFuncTest;
import com.atlassian.jira.functest.framework.LoginAs;
import com.atlassian.jira.rest.v2.i18n.terminology.TerminologyRequestBean;
import com.atlassian.jira.testkit.client.IssueTypeControl;
import com.atlassian.jira.testkit.client.model.FeatureFlag;

import java.util.Optional;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@LoginAs(user = "admin")
@Restore("active-sprint-data.zip")
public class IssueTypeTerminologyTest extends BaseJiraFuncTest {

    /**
     * These terms are already capitalized, so expected names are compared as they stand, with no
     * capitalize step.
     */
    private static final String EPIC_ORIGINAL_NAME = "Epic";
    private static final String EPIC_NEW_NAME = "Feature";
    private static final String EPIC_NEW_NAME_PLURAL = "Features";
    private static final String EPIC_SECOND_NEW_NAME = "Potato";
    private static final String EPIC_SECOND_NEW_NAME_PLURAL = "Potatoes";

    private static final FeatureFlag TERMINOLOGY_CHANGES =
            FeatureFlag.featureFlag(JiraFeatureFlagRegistrar.TERMINOLOGY_CHANGES.featureKey());

    @Before
    public void setup() {
        backdoor.darkFeatures().enableForSite(TERMINOLOGY_CHANGES);
    }

    @After
    public void after() {
        // Mapping "Epic" to "Epic"/"Epics" leaves the term unchanged for the next test, whose
        // getEpicIssueTypeId searches by that name.
        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME + "s");
    }

    @Test
    public void isEpicIssueTypeTranslatedAfterTerminologyChange() {
        // The id is taken before the rename, because getEpicIssueTypeId matches by name.
        String epicIssueTypeId = getEpicIssueTypeId();
        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_NEW_NAME, EPIC_NEW_NAME_PLURAL);

        // After the change the type is found by id rather than by name; the id strings are
        // compared ignoring case.
        Optional<IssueTypeControl.IssueType> first = backdoor.issueType().getIssueTypes().stream()
                .filter(type -> epicIssueTypeId.equalsIgnoreCase(type.getId())).findFirst();

        Assert.assertTrue(first.isPresent());
        Assert.assertEquals(EPIC_NEW_NAME, first.get().getNameTranslation());
    }

    @Test
    public void isEpicIssueTypeTranslatedAfterSecondTerminologyChange() {
        String epicIssueTypeId = getEpicIssueTypeId();

        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_NEW_NAME, EPIC_NEW_NAME_PLURAL);
        // The later entry is expected to win: the translation should read "Potato", not "Feature".
        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_SECOND_NEW_NAME, EPIC_SECOND_NEW_NAME_PLURAL);

        Optional<IssueTypeControl.IssueType> first = backdoor.issueType().getIssueTypes().stream()
                .filter(type -> epicIssueTypeId.equalsIgnoreCase(type.getId())).findFirst();

        Assert.assertTrue(first.isPresent());
        Assert.assertEquals(EPIC_SECOND_NEW_NAME, first.get().getNameTranslation());
    }

    @Test
    public void isEpicTranslatedToOriginalTerminologyName() {
        String epicIssueTypeId = getEpicIssueTypeId();

        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_SECOND_NEW_NAME, EPIC_SECOND_NEW_NAME_PLURAL);
        // Mapping the term back to itself should bring the translation back to "Epic".
        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME + "s");

        Optional<IssueTypeControl.IssueType> first = backdoor.issueType().getIssueTypes().stream()
                .filter(type -> epicIssueTypeId.equalsIgnoreCase(type.getId())).findFirst();

        Assert.assertTrue(first.isPresent());
        Assert.assertEquals(EPIC_ORIGINAL_NAME, first.get().getNameTranslation());
    }

    @Test
    public void isEpicOriginalNameNotAffected() {
        String epicIssueTypeId = getEpicIssueTypeId();

        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_SECOND_NEW_NAME, EPIC_SECOND_NEW_NAME_PLURAL);

        Optional<IssueTypeControl.IssueType> first = backdoor.issueType().getIssueTypes().stream()
                .filter(type -> epicIssueTypeId.equalsIgnoreCase(type.getId())).findFirst();
        Assert.assertTrue(first.isPresent());
        // getName is expected to keep "Epic" while getNameTranslation would show "Potato".
        Assert.assertEquals(EPIC_ORIGINAL_NAME, first.get().getName());
    }

    private void setTerminologyEntry(String originalName, String newName, String newNamePlural) {
        TerminologyRequestBean terminologyRequestBean = new TerminologyRequestBean(originalName, newName, newNamePlural);
        backdoor.getTerminologyClient().setTerminologyEntry(terminologyRequestBean);
    }

    /**
     * Returns the id of the first issue type named "Epic" in any case, failing the test through
     * the assertion if there is none.
     */
    private String getEpicIssueTypeId() {
        Optional<IssueTypeControl.IssueType> issueTypeOptional = backdoor.issueType().getIssueTypes().stream()
                .filter(type -> type.getName().equalsIgnoreCase(EPIC_ORIGINAL_NAME)).findFirst();
        Assert.assertTrue(issueTypeOptional.isPresent());

        return issueTypeOptional.get().getId();
    }

}
