/*
 * Integration test for the REST endpoints that control which fields a board's issue detail view
 * shows and which fields are still available to add. Before each test, prepare builds the REST
 * clients from the environment data, enters websudo as admin and enables a site dark feature. Each
 * test then reads the available and current field lists of one board from the restored data and
 * creates custom fields through the backdoor. It adds fields with postAddField and removes them
 * with deleteField by entry id, then checks the lists again. Private assert helpers and two
 * Hamcrest matchers compare entries by field id and, optionally, by category.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.api.ManagedCustomFields;
import com.atlassian.functest.greenhopper.rest.api.ManagedCustomFieldsClient;
import com.atlassian.functest.greenhopper.rest.internal.client.DetailsViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.DetailViewFieldConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.IssueDetailView;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.google.common.base.Supplier;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNoContent;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.google.common.base.Suppliers.memoize;
import static com.google.common.collect.Lists.newArrayList;
import static java.lang.String.format;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * The tests depend on the data in this archive, above all the board whose id rapidViewId holds and
 * the issues listed in ActiveSprintDataSet.SPRINT_ISSUES.
 */
@Restore ("active-sprint-data.zip")
public class DetailViewFieldResourceTest extends AbstractGreenHopperRestTest
{
    // Every test works on this single board, so fields added in one test can still be configured
    // on the board when another test reads it, unless the archive is restored in between.
    private static final Long rapidViewId = ActiveSprintDataSet.RapidViews.SCRUM.id;
    private RapidViewConfigClient rapidViewConfigClient;
    private DetailViewFieldConfigClient detailViewFieldConfigClient;
    private DetailsViewClient detailsViewClient;

    private ManagedCustomFieldsClient managedCustomFieldsClient;
    // memoize runs the inner get at most once per supplier and hands back the cached result on
    // later calls. The anonymous class reads managedCustomFieldsClient only when get runs, so get
    // must not be called before prepare has assigned that client. JUnit 4 makes a new test
    // instance for each test method, so the cache lasts for a single test.
    private final Supplier<ManagedCustomFields> managedCustomFieldsSupplier = memoize(new Supplier<ManagedCustomFields>()
    {
        @Override
        public ManagedCustomFields get()
        {
            // assertOk fails the test on a non-OK status and returns the response body, which is
            // what gets cached.
            return assertOk(managedCustomFieldsClient.getManagedCustomFields());
        }
    });

    // Replaces the base-class setup while still calling it, so all four clients are rebuilt
    // against the current environment before every test.
    @Override
    @Before
    public void prepare()
    {
        // Runs the base-class setup before this method calls getEnvironmentData and backdoor.
        super.prepare();

        final JIRAEnvironmentData environmentData = getEnvironmentData();
        this.rapidViewConfigClient = new RapidViewConfigClient(environmentData);
        this.detailViewFieldConfigClient = new DetailViewFieldConfigClient(environmentData);
        this.detailsViewClient = new DetailsViewClient(environmentData);
        this.managedCustomFieldsClient = new ManagedCustomFieldsClient(environmentData);

        // The configuration endpoints are called as admin with websudo, so the same session is
        // needed by every later request in the test.
        backdoor().websudo().loginAs("admin");
        // Enables, for the whole site, the dark feature whose key getEmergencyDisabledKey returns
        // for EDITABLE_DETAILS_VIEW.
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
    }

    @Test
    public void testDefaultFields()
    {
        // Only checks that the expected defaults are present; the returned count is not used here.
        assertDefaultAvailableFields(rapidViewId);
        assertDefaultConfiguredFields(rapidViewId);
    }

    @Test
    public void testConfigureDetailViewFieldsAddRemoveTextField()
    {
        // The size of the available list before any custom field exists becomes the baseline for
        // the exact size checks that follow.
        final int numberOfDefaultFields = assertDefaultAvailableFields(rapidViewId);

        final String textCustomFieldName = "My Text Area";
        final String textCustomFieldId = createTextAreaCustomField(textCustomFieldName);

        // Creating a custom field must add exactly one entry to the available list, so the
        // expected size is the baseline plus one.
        assertOneMoreAvailableField(rapidViewId, numberOfDefaultFields, textCustomFieldId, textCustomFieldName);

        // A null field id must be rejected with 400 and an error body, before any valid add
        // happens.
        Response response = detailViewFieldConfigClient.postAddField(rapidViewId, null);
        assertBadRequest(response);
        assertThat(response.entity, notNullValue());

        // An unknown field id is rejected in the same way.
        response = detailViewFieldConfigClient.postAddField(rapidViewId, "xxx");
        assertBadRequest(response);
        assertThat(response.entity, notNullValue());

        // On success the body is the new configuration entry. Its fieldId echoes the custom field
        // id, and its id is the entry id that deleteField needs later.
        RapidViewEditModel.DetailViewFieldEntry textCustomFieldEntry = detailViewFieldConfigClient.postAddField(rapidViewId, textCustomFieldId).body;
        assertThat(textCustomFieldEntry, notNullValue());
        assertEquals("Field ID should be the same", textCustomFieldId, textCustomFieldEntry.fieldId);

        // Adding a field that is already configured must fail with 400, so duplicates never reach
        // the current list.
        response = detailViewFieldConfigClient.postAddField(rapidViewId, textCustomFieldId);
        assertBadRequest(response);
        assertThat(response.entity, notNullValue());

        // Once a field is configured it leaves the available list.
        assertNotAvailableInList(rapidViewId, textCustomFieldId);

        // Entry id 0 matches no configured entry, so the delete must answer 404 with a body.
        response = detailViewFieldConfigClient.deleteField(rapidViewId, 0L);
        assertNotFound(response);
        assertThat(response.entity, notNullValue());

        // Deletion goes by entry id, not by field id, and succeeds with 204 and no content.
        response = detailViewFieldConfigClient.deleteField(rapidViewId, textCustomFieldEntry.id);
        assertNoContent(response);

        // After removal the field is offered again, and the available count is back to the
        // baseline plus one.
        assertOneMoreAvailableField(rapidViewId, numberOfDefaultFields, textCustomFieldId, textCustomFieldName);
    }

    @Test
    public void testCanAddAndRemoveNumericFieldsToDetailView() throws Exception
    {
        // Same add, duplicate, remove cycle as the text-area test, for a custom field of type
        // float.
        final int numberOfDefaultFields = assertDefaultAvailableFields(rapidViewId);

        final String numericFieldName = "Numeric Field";
        final String numericFieldId = createNumericCustomField(numericFieldName);

        assertOneMoreAvailableField(rapidViewId, numberOfDefaultFields, numericFieldId, numericFieldName);

        RapidViewEditModel.DetailViewFieldEntry numericFieldEntry = detailViewFieldConfigClient.postAddField(rapidViewId, numericFieldId).body;
        assertThat(numericFieldEntry, notNullValue());
        assertEquals("Field ID should be the same", numericFieldId, numericFieldEntry.fieldId);

        Response response = detailViewFieldConfigClient.postAddField(rapidViewId, numericFieldId);
        assertBadRequest(response);

        assertNotAvailableInList(rapidViewId, numericFieldId);

        response = detailViewFieldConfigClient.deleteField(rapidViewId, numericFieldEntry.id);
        assertNoContent(response);

        assertOneMoreAvailableField(rapidViewId, numberOfDefaultFields, numericFieldId, numericFieldName);
    }

    @Test
    public void testCanAddAndRemoveDateFieldsToDetailView() throws Exception
    {
        // Baseline count, taken before the two date fields are created.
        final int numberOfDefaultFields = assertDefaultAvailableFields(rapidViewId);

        final String dateFieldName = "Date Field";
        final String dateFieldId = createDateCustomField(dateFieldName);

        final String dateTimeFieldName = "Date Field";
        final String dateTimeFieldId = createDateTimeCustomField(dateFieldName);

        // The "dates" category makes the matcher also require each entry's category to equal
        // "dates". The size check expects the baseline plus two.
        assertFieldsAvailable(rapidViewId, numberOfDefaultFields, newArrayList(dateFieldId, dateTimeFieldId), newArrayList(dateFieldName, dateTimeFieldName), "dates");

        RapidViewEditModel.DetailViewFieldEntry dateFieldEntry = detailViewFieldConfigClient.postAddField(rapidViewId, dateFieldId).body;
        assertThat(dateFieldEntry, notNullValue());
        assertEquals("Field ID should be the same", dateFieldId, dateFieldEntry.fieldId);
        // Both fields are added one after the other, and each returned entry keeps its own id for
        // deletion below.
        RapidViewEditModel.DetailViewFieldEntry dateTimeFieldEntry = detailViewFieldConfigClient.postAddField(rapidViewId, dateTimeFieldId).body;
        assertThat(dateTimeFieldEntry, notNullValue());
        assertEquals("Field ID should be the same", dateTimeFieldId, dateTimeFieldEntry.fieldId);

        Response response = detailViewFieldConfigClient.postAddField(rapidViewId, dateFieldId);
        assertBadRequest(response);

        // The varargs form checks both ids against a single fetch of the available list.
        assertNotAvailableInList(rapidViewId, dateFieldId, dateTimeFieldId);

        response = detailViewFieldConfigClient.deleteField(rapidViewId, dateFieldEntry.id);

        response = detailViewFieldConfigClient.deleteField(rapidViewId, dateTimeFieldEntry.id);
        assertNoContent(response);

        // After both deletions, both fields must be back in the available list under the same
        // category, and the count must again be the baseline plus two.
        assertFieldsAvailable(rapidViewId, numberOfDefaultFields, newArrayList(dateFieldId, dateTimeFieldId), newArrayList(dateFieldName, dateTimeFieldName), "dates");
    }

    @Test
    public void testCannotAddEstimateStatisticFieldToDetailView()
    {
        // Baseline count before the estimate field is created.
        int numberOfDefaultFields = assertDefaultAvailableFields(rapidViewId);

        final String estimateFieldName = "Estimate Field";
        final String estimateFieldId = createNumericCustomField(estimateFieldName);

        // Before it is used for estimation, the new float field is an ordinary available field.
        assertOneMoreAvailableField(rapidViewId, numberOfDefaultFields, estimateFieldId, estimateFieldName);

        // The board's estimation config is set to "field_" followed by the custom field id, with
        // "none_" as the tracking statistic id. Both strings are passed to putEstimationConfig
        // exactly as written here.
        final String trackingStatisticId = "none_";
        final String estimationFieldConfigId = "field_" + estimateFieldId;
        rapidViewConfigClient.putEstimationConfig(rapidViewId, estimationFieldConfigId, trackingStatisticId);

        // Once the field is the board's estimate field, it must drop out of the available list,
        // and adding it directly must fail with 400.
        assertNotAvailableInList(rapidViewId, estimateFieldId);

        Response response = detailViewFieldConfigClient.postAddField(rapidViewId, estimateFieldId);
        assertBadRequest(response);

    }

    @Test
    public void testEstimationFieldIsMarkedIfAdded()
    {
        // This test reverses the order of the previous one: the field is added to the detail view
        // first and only then made the estimation field.
        final String estimateFieldName = "Estimate Field";
        final String estimateFieldId = createNumericCustomField(estimateFieldName);

        RapidViewEditModel.DetailViewFieldEntry estimationFieldEntry = detailViewFieldConfigClient.postAddField(rapidViewId, estimateFieldId).body;
        assertThat(estimationFieldEntry, notNullValue());
        assertEquals("Field ID should be the same", estimateFieldId, estimationFieldEntry.fieldId);

        final String trackingStatisticId = "none_";
        final String estimationFieldConfigId = "field_" + estimateFieldId;
        // The estimation config is changed after the field is configured, so the current list must
        // reflect the change without the field being added again.
        rapidViewConfigClient.putEstimationConfig(rapidViewId, estimationFieldConfigId, trackingStatisticId);

        // The edit model holds the detail view's current list together with the per-entry
        // isEstimationField flag.
        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(rapidViewId);

        List<RapidViewEditModel.DetailViewFieldEntry> currentFields = editModel.body.detailViewFieldConfig.currentFields;
        // The flag is needed because the assertion inside the loop only runs for a matching entry.
        // Without it, a list that lacked the field would pass without failing.
        boolean foundEstimationField = false;
        for (RapidViewEditModel.DetailViewFieldEntry currentField : currentFields)
        {
            if (currentField.fieldId.equals(estimateFieldId))
            {
                foundEstimationField = true;
                assertThat(currentField.isEstimationField, is(true));
            }
        }

        assertThat("Expected estimation field to be present", foundEstimationField, is(true));
    }


    @Test
    public void testConfigureDetailViewFieldsMove()
    {
        // The three text-area fields are created in order 1, 2, 3.
        final String field1Id = createTextAreaCustomField("My Text 1");
        final String field2Id = createTextAreaCustomField("My Text 2");
        final String field3Id = createTextAreaCustomField("My Text 3");

        // They are added in reverse order, 3 then 2 then 1, so each entry is added ahead of the
        // one before it.
        RapidViewEditModel.DetailViewFieldEntry field3Entry = detailViewFieldConfigClient.postAddField(rapidViewId, field3Id).body;
        RapidViewEditModel.DetailViewFieldEntry field2Entry = detailViewFieldConfigClient.postAddField(rapidViewId, field2Id).body;
        RapidViewEditModel.DetailViewFieldEntry field1Entry = detailViewFieldConfigClient.postAddField(rapidViewId, field1Id).body;

        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(rapidViewId);

        List<RapidViewEditModel.DetailViewFieldEntry> currentFields = editModel.body.detailViewFieldConfig.currentFields;
        // The board already has default current fields, so the list must hold more than the three
        // added here.
        assertThat("Check result size", currentFields.size(), greaterThan(3));
        // hasItems checks only that the three new entries sit somewhere in the first three
        // positions, in any order. Comparison uses the equality that the entry model class
        // defines.
        assertThat("Fields should be the same", currentFields.subList(0, 3), hasItems(field1Entry, field2Entry, field3Entry));
    }

    // The four people-picker checks run one after another in a single test. A failing assertion in
    // an earlier helper stops the later ones.
    @Test
    public void testAddPeopleCustomFields()
    {
        testAddUserPickerCustomField();
        testAddMultipleUserPickerCustomField();
        testAddGroupPickerCustomField();
        testAddMultiGroupPickerCustomField();
    }

    @Test
    public void testAddLabelsCustomFields()
    {
        // Each remaining single-type test creates one custom field of a given type and runs the
        // shared add-and-verify flow.
        final String fieldId = createLabelsCustomField("Test Labels Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    @Test
    public void testAddSingleSelectCustomFields()
    {
        final String fieldId = createSingleSelectCustomField("Test Single Select Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    @Test
    public void testAddMultiSelectCustomFields()
    {
        final String fieldId = createMultiSelectCustomField("Test Multi Select Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    @Test
    public void testAddCheckboxesCustomFields()
    {
        final String fieldId = createCheckboxesCustomField("Test Checkbox Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    @Test
    public void testAddRadioButtonsCustomFields()
    {
        final String fieldId = createRadioButtonsCustomField("Test Radio Button Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    @Test
    public void testAddVersionCustomFields()
    {
        final String fieldId = createVersionCustomField("Test Version Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    @Test
    public void testAddMultiVersionCustomFields()
    {
        final String fieldId = createMultiVersionCustomField("Test Multi Version Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    @Test
    public void testAddCascadingSelectCustomFields()
    {
        final String fieldId = createCascadingSelectCustomField("Test Cascading Select Custom Field");
        addFieldToDetailViewAndAssert(fieldId);
    }

    // These four helpers have no @Test annotation and run only through testAddPeopleCustomFields.
    private void testAddUserPickerCustomField()
    {
        final String fieldId = createUserPickerCustomField("Test User Picker");
        addFieldToDetailViewAndAssert(fieldId);
    }

    private void testAddMultipleUserPickerCustomField()
    {
        final String fieldId = createMultiUserPickerCustomField("Test Multi User Picker");
        addFieldToDetailViewAndAssert(fieldId);
    }

    private void testAddGroupPickerCustomField()
    {
        final String fieldId = createGroupPickerCustomField("Test Group Picker");
        addFieldToDetailViewAndAssert(fieldId);
    }

    private void testAddMultiGroupPickerCustomField()
    {
        final String fieldId = createMultiGroupPickerCustomField("Test Multi Group Picker");
        addFieldToDetailViewAndAssert(fieldId);
    }

    // Shared flow: the field must be available, the add must return OK, the field must then be
    // current, and finally it must appear both in the configured fields and in an issue's detail
    // view.
    private void addFieldToDetailViewAndAssert(final String fieldId)
    {
        // The edit model is a snapshot, so it is fetched before the add and again after it, at the
        // next step.
        RapidViewEditModel editModel = getRapidViewEditModel(rapidViewId);
        assertCustomFieldTypeIsAvailable(fieldId, editModel);

        // Add field to detail view
        addFieldToDetailView(rapidViewId, fieldId);

        editModel = getRapidViewEditModel(rapidViewId);
        assertCustomFieldTypeIsCurrent(fieldId, editModel);

        // Uses the first issue key in the dataset's sprint issues as the issue whose detail view
        // must show the field.
        assertCustomFieldIsPresentInIssueDetailView(fieldId, ActiveSprintDataSet.SPRINT_ISSUES[0]);
    }

    // Checks two separate endpoints: the configured-fields list of the board, then the rendered
    // detail view of one issue.
    private void assertCustomFieldIsPresentInIssueDetailView(final String fieldId, final String issueKey)
    {
        DetailViewFieldConfigClient.ConfiguredFieldsResponse configuredFieldsResponse = detailViewFieldConfigClient.getConfiguredFields(rapidViewId);
        String msg = "Expected customfield[id=" + fieldId + "] to be present in the config of the detailview";
        assertThat(msg, configuredFieldsResponse.currentFields, hasItem(new RapidViewEditModelDetailViewFieldEntryIdMatcher(fieldId)));

        // The issue view response is asserted OK first, so the field check never runs against an
        // error response.
        Response<IssueDetailView> response = detailsViewClient.getIssueDetailsResponse(rapidViewId, issueKey);
        assertOk(response);
        msg = "Expected customfield[id=" + fieldId + "] to be present in the fields of the detailview of issue[key=" + issueKey + "]";
        // Issue view entries expose the field id as id, which is why they need a different matcher
        // than the configuration entries.
        assertThat(msg, response.body.fields, hasItem(new IssueDetailViewFieldEntryIdMatcher(fieldId)));
    }

    private RapidViewEditModel getRapidViewEditModel(Long rapidViewId)
    {
        return rapidViewConfigClient.getEditModel(rapidViewId).body;
    }

    private void assertCustomFieldTypeIsAvailable(final String fieldId, final RapidViewEditModel editModel)
    {
        // Make sure the field is available for the detail view
        List<RapidViewEditModel.DetailViewFieldEntry> availableFields = editModel.detailViewFieldConfig.availableFields;
        String msg = "Expected custom field [id=[" + fieldId + "] to be available in the detail view field configuration of rapid view [id=" + editModel.id + "]";
        assertThat(msg, availableFields, hasItem(new RapidViewEditModelDetailViewFieldEntryIdMatcher(fieldId)));
    }

    private void assertCustomFieldTypeIsCurrent(final String fieldId, final RapidViewEditModel editModel)
    {
        // Make sure the field is now a current field in the configuration
        List<RapidViewEditModel.DetailViewFieldEntry> currentFields = editModel.detailViewFieldConfig.currentFields;
        String msg = "Expected custom field [id=[" + fieldId + "] to be a current field in the detail view field configuration of rapid view [id=" + editModel.id + "]";
        assertThat(msg, currentFields, hasItem(new RapidViewEditModelDetailViewFieldEntryIdMatcher(fieldId)));
    }

    // The returned entry is not used by addFieldToDetailViewAndAssert. A non-OK response fails the
    // test before anything is returned.
    private RapidViewEditModel.DetailViewFieldEntry addFieldToDetailView(final Long rapidViewId, final String customFieldId)
    {
        // This message uses {0} and {1} placeholders for the field id and board id.
        log("Adding field[id={0}] to detail view of rapidview[id={1}]", customFieldId, rapidViewId);
        Response<RapidViewEditModel.DetailViewFieldEntry> response = detailViewFieldConfigClient.postAddField(rapidViewId, customFieldId);
        assertOk(response);
        return response.body;
    }

    // Each create helper passes only the short type key. createCustomField puts the shared type
    // prefix in front of it, and the return value is the new field's id.
    private String createTextAreaCustomField(final String name)
    {
        return createCustomField("textarea", name);
    }

    private String createNumericCustomField(final String name)
    {
        return createCustomField("float", name);
    }

    private String createDateCustomField(final String name)
    {
        return createCustomField("datepicker", name);
    }

    private String createDateTimeCustomField(final String name)
    {
        return createCustomField("datetime", name);
    }

    private String createUserPickerCustomField(final String name)
    {
        return createCustomField("userpicker", name);
    }

    private String createMultiUserPickerCustomField(final String name)
    {
        return createCustomField("multiuserpicker", name);
    }

    private String createGroupPickerCustomField(final String name)
    {
        return createCustomField("grouppicker", name);
    }

    private String createMultiGroupPickerCustomField(final String name)
    {
        return createCustomField("multigrouppicker", name);
    }

    private String createLabelsCustomField(final String name)
    {
        return createCustomField("labels", name);
    }

    private String createSingleSelectCustomField(final String name)
    {
        return createCustomField("select", name);
    }

    private String createMultiSelectCustomField(final String name)
    {
        return createCustomField("multiselect", name);
    }

    private String createCheckboxesCustomField(final String name)
    {
        return createCustomField("multicheckboxes", name);
    }

    private String createRadioButtonsCustomField(final String name)
    {
        return createCustomField("radiobuttons", name);
    }

    private String createVersionCustomField(final String name)
    {
        return createCustomField("version", name);
    }

    private String createMultiVersionCustomField(final String name)
    {
        return createCustomField("multiversion", name);
    }

    private String createCascadingSelectCustomField(final String name)
    {
        return createCustomField("cascadingselect", name);
    }

    // Central creation step used by every wrapper above. The id it returns is what tests later
    // compare against entry fieldId values.
    private String createCustomField(final String type, final String name)
    {
        log("Create custom field[type=%s, name=%s]", type, name);
        // Builds the full type key from the fixed prefix plus the short key, for example
        // "textarea". The name is passed as both the first and second argument, and null as the
        // last one.
        return backdoor().customFields().createCustomField(name, name, "com.atlassian.jira.plugin.system.customfieldtypes:" + type, null);
    }

    // asserts that some default fields are available and returns the number of available fields
    private int assertDefaultAvailableFields(final Long rapidViewId)
    {
        // The epic status and rank field ids come from the server through the memoized supplier
        // rather than being written as literals.
        final ManagedCustomFields managedCustomFields = managedCustomFieldsSupplier.get();

        DetailViewFieldConfigClient.AvailableFieldsResponse availableFields = detailViewFieldConfigClient.getAvailableFields(rapidViewId);

        assertThat(availableFields, notNullValue());
        assertThat(availableFields.fields, notNullValue());
        // hasItems requires only that these four ids are present; any other available fields are
        // allowed.
        assertThat("Expected some default fields to be available in the detail view configuration", availableFields.fields,
                hasItems(
                        createConfigFieldMatcher("resolution"),
                        createConfigFieldMatcher("environment"),
                        createConfigFieldMatcher(managedCustomFields.epicStatusField.id),
                        createConfigFieldMatcher(managedCustomFields.rankField.id)
                )
        );

        // The caller uses this size as the baseline. A later check, for example, expects baseline
        // plus one after one custom field is created.
        return availableFields.fields.size();
    }

    // Reads the current, not the available, fields and requires four built-in ids to be among
    // them.
    private void assertDefaultConfiguredFields(final Long rapidViewId)
    {
        DetailViewFieldConfigClient.ConfiguredFieldsResponse configuredFields = detailViewFieldConfigClient.getConfiguredFields(rapidViewId);

        assertThat(configuredFields, notNullValue());
        assertThat(configuredFields.currentFields, notNullValue());
        assertThat("Expected some default fields to be available in the detail view configuration", configuredFields.currentFields,
                hasItems(
                        createConfigFieldMatcher("status"),
                        createConfigFieldMatcher("components"),
                        createConfigFieldMatcher("labels"),
                        createConfigFieldMatcher("versions")
                )
        );
    }

    // Single-field form of assertFieldsAvailable, with no category check.
    private void assertOneMoreAvailableField(final Long rapidViewId, final int initialNumberOfFields, final String expectedFieldId, final String expectedFieldName)
    {
        assertFieldsAvailable(rapidViewId, initialNumberOfFields, newArrayList(expectedFieldId), newArrayList(expectedFieldName));
    }

    // A null category makes the matcher compare field ids only.
    private void assertFieldsAvailable(final Long rapidViewId, final int initialNumberOfFields, final List<String> expectedFieldIds, final List<String> expectedFieldNames)
    {
        assertFieldsAvailable(rapidViewId, initialNumberOfFields, expectedFieldIds, expectedFieldNames, null);
    }

    // The ids and names lists are read in parallel by index, so they must have the same length.
    // The names only appear in failure messages.
    private void assertFieldsAvailable(final Long rapidViewId, final int initialNumberOfFields, final List<String> expectedFieldIds, final List<String> expectedFieldNames, final String category)
    {
        DetailViewFieldConfigClient.AvailableFieldsResponse availableFields = detailViewFieldConfigClient.getAvailableFields(rapidViewId);
        assertThat(availableFields, notNullValue());
        // The size must match exactly. For example, a baseline of 20 with two expected ids
        // requires 22 entries, so any extra or missing field fails the check.
        assertThat("Should be extra fields to add", availableFields.fields.size(), is(initialNumberOfFields + expectedFieldIds.size()));

        for (int i = 0; i < expectedFieldIds.size(); i++)
        {
            String expectedFieldId = expectedFieldIds.get(i);
            String expectedFieldName = expectedFieldNames.get(i);
            // The category, when not null, must also match, so a field listed under another
            // category fails here.
            assertThat(format("Expected to find field %s %s but it wasn't there", expectedFieldId, expectedFieldName), availableFields.fields, hasItem(createConfigFieldMatcher(expectedFieldId, category)));
        }
    }

    // Takes one fetch of the available list and requires that none of the given ids appears in it.
    private void assertNotAvailableInList(final Long rapidViewId, final String... expectedFieldIds)
    {
        DetailViewFieldConfigClient.AvailableFieldsResponse availableFields = detailViewFieldConfigClient.getAvailableFields(rapidViewId);

        assertThat(availableFields, notNullValue());

        for (String expectedFieldId : expectedFieldIds)
        {
            // not(hasItem(...)) fails as soon as any single entry matches the id.
            assertThat(format("Expected not to find %s in list of available fields", expectedFieldId), availableFields.fields, not(hasItem(createConfigFieldMatcher(expectedFieldId))));
        }
    }

    // Matches detail view field entries of an issue by their id.
    private static class IssueDetailViewFieldEntryIdMatcher<T extends IssueDetailView.FieldEntry> extends TypeSafeMatcher<T>
    {
        private String fieldId;

        private IssueDetailViewFieldEntryIdMatcher(String fieldId)
        {
            this.fieldId = fieldId;
        }

        @Override
        public boolean matchesSafely(T fieldEntry)
        {
            // Calls equals on the expected id, so an entry whose id is null simply does not match.
            // TypeSafeMatcher already rejects null items before this method is called.
            return this.fieldId.equals(fieldEntry.id);
        }

        @Override
        public void describeTo(Description description)
        {
            // Text used in the assertion's failure description.
            description.appendText("has the same field if as " + fieldId);
        }
    }

    // Factory for a matcher that ignores category.
    private static RapidViewEditModelDetailViewFieldEntryIdMatcher createConfigFieldMatcher(String fieldId)
    {
        return new RapidViewEditModelDetailViewFieldEntryIdMatcher(fieldId);
    }

    // Factory for a matcher that also requires the category; a null category behaves like the
    // one-argument form.
    private static RapidViewEditModelDetailViewFieldEntryIdMatcher createConfigFieldMatcher(String fieldId, String category)
    {
        return new RapidViewEditModelDetailViewFieldEntryIdMatcher(fieldId, category);
    }

    // Matches detail view configuration entries by fieldId and, when a category is set, also by
    // category.
    private static class RapidViewEditModelDetailViewFieldEntryIdMatcher<T extends RapidViewEditModel.DetailViewFieldEntry>
            extends TypeSafeMatcher<T>
    {
        private final String fieldId;
        private final String category;

        /**
         * Delegates with a null category, which turns the category check off.
         */
        private RapidViewEditModelDetailViewFieldEntryIdMatcher(String fieldId)
        {
            this(fieldId, null);
        }

        private RapidViewEditModelDetailViewFieldEntryIdMatcher(String fieldId, String category)
        {
            this.fieldId = fieldId;
            this.category = category;
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("has the same field as " + fieldId);
            // The category clause is described only when one was given, so the failure text
            // matches what was actually checked.
            if (category != null)
                description.appendText(" and has the same category as " + category);
        }

        @Override
        protected boolean matchesSafely(T fieldEntry)
        {
            // Example: with id "x" and category "dates", an entry with fieldId "x" and category
            // "dates" matches. An entry with fieldId "x" and any other category does not.
            boolean result = fieldId.equals(fieldEntry.fieldId);
            // The category is compared only after the id matches and only when a category was set.
            // Calling equals on the expected value means an entry with a null category fails
            // rather than throwing.
            if (result && category != null)
            {
                result = category.equals(fieldEntry.category);
            }
            return result;
        }
    }
}
