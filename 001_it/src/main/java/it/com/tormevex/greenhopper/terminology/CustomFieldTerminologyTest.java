/*
 * Integration tests that rename the sprint and epic terms through the terminology backdoor and
 * check how custom field names follow. Each test first looks up field ids by their original names
 * with getCustomFieldId. It then sends one or more terminology entries with setTerminologyEntry,
 * refetches each field by id and compares its translated name or its untranslatedName. The @Before
 * hook switches the terminology changes feature flag on for the site before each test. The @After
 * hook maps both terms back to themselves, so the site-wide terminology one test sets does not
 * carry into the next.
 */
package it.com.tormevex.greenhopper.terminology;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.JiraFeatureFlagRegistrar;
import com.atlassian.jira.functest.framework.BaseJiraFuncTest;
import com.atlassian.jira.functest.framework.LoginAs;
import com.atlassian.jira.rest.v2.i18n.terminology.TerminologyRequestBean;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.atlassian.jira.testkit.client.model.FeatureFlag;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs as admin against the restored active-sprint-data.zip backup, which has to contain the
 * sprint and epic custom fields getCustomFieldId searches for, or its assertion fails the test.
 */
@LoginAs(user = "admin")
@Restore("active-sprint-data.zip")
public class CustomFieldTerminologyTest extends BaseJiraFuncTest {

    /**
     * Terms are lowercase; the expected field names are built with StringUtils.capitalize, so
     * "iteration" is expected on the field as "Iteration".
     */
    private static final String SPRINT_ORIGINAL_NAME = "sprint";
    private static final String SPRINT_FIRST_NEW_NAME = "iteration";
    private static final String SPRINT_FIRST_NEW_NAME_PLURAL = "iterations";
    private static final String SPRINT_SECOND_NEW_NAME = "potato";
    private static final String SPRINT_SECOND_NEW_NAME_PLURAL = "potatoes";

    private static final String EPIC_ORIGINAL_NAME = "epic";
    private static final String EPIC_NEW_NAME = "feature";
    private static final String EPIC_NEW_NAME_PLURAL = "features";

    /**
     * Exact field names before any change; they serve both as lookup keys and as the names
     * expected once the terms are reverted.
     */
    private static final String EPIC_NAME_ORIGINAL_NAME = "Epic Name";
    private static final String EPIC_STATUS_ORIGINAL_NAME = "Epic Status";
    private static final String EPIC_COLOUR_ORIGINAL_NAME = "Epic Colour";
    private static final String EPIC_LINK_ORIGINAL_NAME = "Epic Link";

    /**
     * Built from the registrar's feature key so the backdoor can enable the same flag the server
     * checks under that key.
     */
    private static final FeatureFlag TERMINOLOGY_CHANGES =
            FeatureFlag.featureFlag(JiraFeatureFlagRegistrar.TERMINOLOGY_CHANGES.featureKey());

    @Before
    public void setup() {
        // Every test depends on this flag, so it is switched on site-wide before each one rather
        // than once per class.
        backdoor.darkFeatures().enableForSite(TERMINOLOGY_CHANGES);
    }

    @After
    public void after() {
        // Maps each term back to itself with a plain "s" plural ("sprint"/"sprints",
        // "epic"/"epics"); JUnit runs this even when a test fails, so later tests still find the
        // fields by their original names.
        setTerminologyEntry(SPRINT_ORIGINAL_NAME, SPRINT_ORIGINAL_NAME, SPRINT_ORIGINAL_NAME + "s");
        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME + "s");
    }

    @Test
    public void isSprintCustomFieldTranslatedAfterTerminologyChange() {
        // The id is captured before the rename because getCustomFieldId matches on the current
        // name, which after the change is expected to read "Iteration" and would no longer match
        // "sprint".
        String sprintCustomFieldId = getCustomFieldId(SPRINT_ORIGINAL_NAME);

        setTerminologyEntry(SPRINT_ORIGINAL_NAME, SPRINT_FIRST_NEW_NAME, SPRINT_FIRST_NEW_NAME_PLURAL);

        CustomFieldResponse updatedSprint = backdoor.customFields().getCustomField(sprintCustomFieldId);

        // capitalize("iteration") gives "Iteration", the name the field is expected to show.
        Assert.assertEquals(StringUtils.capitalize(SPRINT_FIRST_NEW_NAME), updatedSprint.getName());
    }

    @Test
    public void isSprintCustomFieldTranslatedAfterSecondTerminologyChange() {
        String sprintCustomFieldId = getCustomFieldId(SPRINT_ORIGINAL_NAME);

        setTerminologyEntry(SPRINT_ORIGINAL_NAME, SPRINT_FIRST_NEW_NAME, SPRINT_FIRST_NEW_NAME_PLURAL);
        // Two entries for the same original term: the field is expected to show the later one,
        // "Potato", not "Iteration".
        setTerminologyEntry(SPRINT_ORIGINAL_NAME, SPRINT_SECOND_NEW_NAME, SPRINT_SECOND_NEW_NAME_PLURAL);

        CustomFieldResponse updatedSprint = backdoor.customFields().getCustomField(sprintCustomFieldId);

        Assert.assertEquals(StringUtils.capitalize(SPRINT_SECOND_NEW_NAME), updatedSprint.getName());
    }

    @Test
    public void areEpicSubservientCustomFieldsTranslatedAfterTerminologyChange() {
        // All four ids are looked up while the fields still carry their "Epic ..." names; after
        // the rename those lookups would fail.
        String epicColourCustomFieldId = getCustomFieldId(EPIC_COLOUR_ORIGINAL_NAME);
        String epicLinkCustomFieldId = getCustomFieldId(EPIC_LINK_ORIGINAL_NAME);
        String epicNameCustomFieldId = getCustomFieldId(EPIC_NAME_ORIGINAL_NAME);
        String epicStatusCustomFieldId = getCustomFieldId(EPIC_STATUS_ORIGINAL_NAME);

        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_NEW_NAME, EPIC_NEW_NAME_PLURAL);

        CustomFieldResponse updatedEpicNameCustomField = backdoor.customFields().getCustomField(epicNameCustomFieldId);
        // Only the leading term is expected to change, capitalized: "Epic Name" becomes "Feature
        // Name" and the suffix stays as it was.
        Assert.assertEquals("Feature Name", updatedEpicNameCustomField.getName());

        CustomFieldResponse updatedEpicColourCustomField = backdoor.customFields().getCustomField(epicColourCustomFieldId);
        Assert.assertEquals("Feature Colour", updatedEpicColourCustomField.getName());

        CustomFieldResponse updatedEpicLinkCustomField = backdoor.customFields().getCustomField(epicLinkCustomFieldId);
        Assert.assertEquals("Feature Link", updatedEpicLinkCustomField.getName());

        CustomFieldResponse updatedEpicStatusCustomField = backdoor.customFields().getCustomField(epicStatusCustomFieldId);
        Assert.assertEquals("Feature Status", updatedEpicStatusCustomField.getName());
    }

    @Test
    public void areCustomFieldsTranslatedToOriginalNames() {
        String sprintCustomFieldId = getCustomFieldId(SPRINT_ORIGINAL_NAME);
        String epicColourCustomFieldId = getCustomFieldId(EPIC_COLOUR_ORIGINAL_NAME);
        String epicLinkCustomFieldId = getCustomFieldId(EPIC_LINK_ORIGINAL_NAME);
        String epicNameCustomFieldId = getCustomFieldId(EPIC_NAME_ORIGINAL_NAME);
        String epicStatusCustomFieldId = getCustomFieldId(EPIC_STATUS_ORIGINAL_NAME);

        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_NEW_NAME, EPIC_NEW_NAME_PLURAL);
        setTerminologyEntry(SPRINT_ORIGINAL_NAME, SPRINT_FIRST_NEW_NAME, SPRINT_FIRST_NEW_NAME_PLURAL);

        // Reverting uses the same form as after(), each term mapped to itself; the fields are then
        // expected to show their original names again.
        setTerminologyEntry(SPRINT_ORIGINAL_NAME, SPRINT_ORIGINAL_NAME, SPRINT_ORIGINAL_NAME + "s");
        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME, EPIC_ORIGINAL_NAME + "s");

        CustomFieldResponse updatedSprint = backdoor.customFields().getCustomField(sprintCustomFieldId);
        // capitalize("Sprint") returns "Sprint" unchanged, so this compares against "Sprint".
        Assert.assertEquals(StringUtils.capitalize("Sprint"), updatedSprint.getName());

        CustomFieldResponse updatedEpicNameCustomField = backdoor.customFields().getCustomField(epicNameCustomFieldId);
        Assert.assertEquals(EPIC_NAME_ORIGINAL_NAME, updatedEpicNameCustomField.getName());

        CustomFieldResponse updatedEpicColourCustomField = backdoor.customFields().getCustomField(epicColourCustomFieldId);
        Assert.assertEquals(EPIC_COLOUR_ORIGINAL_NAME, updatedEpicColourCustomField.getName());

        CustomFieldResponse updatedEpicLinkCustomField = backdoor.customFields().getCustomField(epicLinkCustomFieldId);
        Assert.assertEquals(EPIC_LINK_ORIGINAL_NAME, updatedEpicLinkCustomField.getName());

        CustomFieldResponse updatedEpicStatusCustomField = backdoor.customFields().getCustomField(epicStatusCustomFieldId);
        Assert.assertEquals(EPIC_STATUS_ORIGINAL_NAME, updatedEpicStatusCustomField.getName());
    }

    @Test
    public void areCustomFieldsOriginalNamesNotAffected() {
        String sprintCustomFieldId = getCustomFieldId(SPRINT_ORIGINAL_NAME);
        String epicColourCustomFieldId = getCustomFieldId(EPIC_COLOUR_ORIGINAL_NAME);
        String epicLinkCustomFieldId = getCustomFieldId(EPIC_LINK_ORIGINAL_NAME);
        String epicNameCustomFieldId = getCustomFieldId(EPIC_NAME_ORIGINAL_NAME);
        String epicStatusCustomFieldId = getCustomFieldId(EPIC_STATUS_ORIGINAL_NAME);

        setTerminologyEntry(EPIC_ORIGINAL_NAME, EPIC_NEW_NAME, EPIC_NEW_NAME_PLURAL);
        setTerminologyEntry(SPRINT_ORIGINAL_NAME, SPRINT_FIRST_NEW_NAME, SPRINT_FIRST_NEW_NAME_PLURAL);

        CustomFieldResponse updatedSprint = backdoor.customFields().getCustomField(sprintCustomFieldId);
        // untranslatedName is expected to keep the stored name while the terms are changed, so
        // "Sprint" here even though the translated name reads "Iteration".
        Assert.assertEquals(StringUtils.capitalize("Sprint"), updatedSprint.untranslatedName);

        CustomFieldResponse updatedEpicNameCustomField = backdoor.customFields().getCustomField(epicNameCustomFieldId);
        Assert.assertEquals(EPIC_NAME_ORIGINAL_NAME, updatedEpicNameCustomField.untranslatedName);

        CustomFieldResponse updatedEpicColourCustomField = backdoor.customFields().getCustomField(epicColourCustomFieldId);
        Assert.assertEquals(EPIC_COLOUR_ORIGINAL_NAME, updatedEpicColourCustomField.untranslatedName);

        CustomFieldResponse updatedEpicLinkCustomField = backdoor.customFields().getCustomField(epicLinkCustomFieldId);
        Assert.assertEquals(EPIC_LINK_ORIGINAL_NAME, updatedEpicLinkCustomField.untranslatedName);

        CustomFieldResponse updatedEpicStatusCustomField = backdoor.customFields().getCustomField(epicStatusCustomFieldId);
        Assert.assertEquals(EPIC_STATUS_ORIGINAL_NAME, updatedEpicStatusCustomField.untranslatedName);
    }

    /**
     * Fetches every custom field and returns the id of the first whose name equals the argument
     * ignoring case, so "sprint" matches "Sprint"; if none matches, the assertion fails the test
     * instead of get() throwing.
     */
    private String getCustomFieldId(String name) {
        List<CustomFieldResponse> customFields = backdoor.customFields().getCustomFields();

        Optional<CustomFieldResponse> sprintCustomField = customFields.stream()
                .filter(e -> e.name.equalsIgnoreCase(name)).findFirst();
        Assert.assertTrue(sprintCustomField.isPresent());

        return sprintCustomField.get().id;
    }

    /**
     * Builds a request from the original term and its new singular and plural and sends it through
     * the backdoor terminology client; tests use it both to rename and to revert a term.
     */
    private void setTerminologyEntry(String originalName, String newName, String newNamePlural) {
        TerminologyRequestBean terminologyRequestBean = new TerminologyRequestBean(originalName, newName, newNamePlural);
        backdoor.getTerminologyClient().setTerminologyEntry(terminologyRequestBean);
    }
}
