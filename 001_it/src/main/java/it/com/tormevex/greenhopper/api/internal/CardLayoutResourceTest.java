/*
 * Integration tests for the card layout REST endpoints of one scrum rapid view. One client adds,
 * deletes, moves and lists available card fields for each mode, and the other reads the view's
 * edit model to check the stored field list and its order. The data set is restored once for the
 * whole class, so every test works on the same rapid view. tearDown deletes whatever fields a test
 * added so the next test sees none, and the size and order checks rely on that.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.CardLayoutConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.hamcrest.collection.IsIterableContainingInOrder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

/**
 * Restored once for the class rather than per test, so cleanup between tests is done by tearDown
 * instead of by a fresh data set.
 */
@RestoreOnce("active-sprint-data.zip")
public class CardLayoutResourceTest extends AbstractGreenHopperRestTest
{
    private RapidViewConfigClient rapidViewConfigClient;
    private CardLayoutConfigClient cardLayoutConfigClient;

    /**
     * The scrum rapid view from the data set; every test configures and reads card fields on this
     * one view.
     */
    private Long rapidViewId = ActiveSprintDataSet.RapidViews.SCRUM.id;

    @Before
    public void setUp()
    {
        // The base class preparation runs before the clients are built from the environment data.
        super.prepare();
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        cardLayoutConfigClient = new CardLayoutConfigClient(getEnvironmentData());
    }

    /**
     * Runs after each test. Reading the edit model is asserted OK, but the delete responses are
     * not checked, so a failed delete only shows up later as extra fields in another test.
     */
    @After
    public void tearDown()
    {
        // remove all fields
        RapidViewEditModel editModel = assertOk(rapidViewConfigClient.getEditModel(rapidViewId));
        // Each entry carries its own mode, so one loop removes the fields of every mode in the
        // list using that entry's mode and id.
        for (RapidViewEditModel.CardLayoutFieldEntry cardLayoutFieldEntry : editModel.cardLayoutConfig.currentFields)
        {
            cardLayoutConfigClient.deleteField(rapidViewId, cardLayoutFieldEntry.mode, cardLayoutFieldEntry.id);
        }
    }

    @Test
    public void testAvailableFields()
    {
        // The same expectations must hold for every mode constant, each queried separately.
        for (RapidViewEditModel.CardLayoutFieldMode mode : RapidViewEditModel.CardLayoutFieldMode.values())
        {
            CardLayoutConfigClient.AvailableFieldsResponse availableFields = cardLayoutConfigClient.getAvailableFields(rapidViewId, mode.getModeName());
            assertThat(availableFields, notNullValue());

            // 	we should be able to see an unused vanilla field
            Collection<String> availableFiledIds = getAvailableFieldIdsFromResponse(availableFields);
            assertThat(availableFiledIds, hasItem("status"));
            // we should not see a field that is already being used, or one that never can be
            assertThat(availableFiledIds, not(hasItem("summary")));
            assertThat(availableFiledIds, not(hasItem("issuekey")));

            // Keeps only ids starting with the custom field prefix; the view is lazy, so the
            // predicate runs when size() is called below.
            Collection<String> customFieldIds = Collections2.filter(availableFiledIds, new Predicate<String>()
            {
                @Override
                public boolean apply(@Nullable String fieldId)
                {
                    return fieldId.startsWith("customfield_");
                }
            });
            // At least one custom field from the data set must be offered in every mode.
            assertThat(customFieldIds.size(), greaterThan(0));
        }
    }

    /**
     * Adds assignee to PLAN and priority to WORK, then checks that each mode hides only its own
     * configured field and still offers the one used by the other mode.
     */
    @Test
    public void testAvailableFieldsWhenFieldsConfigured()
    {
        // a field used in one mode stays available in the other mode
        String planMode = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        cardLayoutConfigClient.postAddField(rapidViewId, planMode, "assignee");
        String workMode = RapidViewEditModel.CardLayoutFieldMode.WORK.getModeName();
        cardLayoutConfigClient.postAddField(rapidViewId, workMode, "priority");

        CardLayoutConfigClient.AvailableFieldsResponse availableFields = cardLayoutConfigClient.getAvailableFields(rapidViewId, planMode);
        assertThat(availableFields, notNullValue());

        // 	we should be able to see an unused vanilla field
        Iterable<String> availableFiledIds = getAvailableFieldIdsFromResponse(availableFields);
        assertThat(availableFiledIds, hasItem("priority"));
        // we should not see a field that is already being used
        assertThat(availableFiledIds, not(hasItem("assignee")));

        availableFields = cardLayoutConfigClient.getAvailableFields(rapidViewId, workMode);
        assertThat(availableFields, notNullValue());

        // 	we should be able to see an unused vanilla field
        availableFiledIds = getAvailableFieldIdsFromResponse(availableFields);
        assertThat(availableFiledIds, hasItem("assignee"));
        // we should not see a field that is already being used
        assertThat(availableFiledIds, not(hasItem("priority")));
    }

    /**
     * A null field id must be rejected with 400 rather than stored.
     */
    @Test
    public void testAddNullField()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        Response response = cardLayoutConfigClient.postAddField(rapidViewId, modeName, null);
        ResponseStatusCodeMatcher.assertBadRequest(response);
    }

    @Test
    public void testAddNonExistentField()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        // An id that names no field is also a 400, not a 404.
        Response response = cardLayoutConfigClient.postAddField(rapidViewId, modeName, "nonexistent");
        ResponseStatusCodeMatcher.assertBadRequest(response);
    }

    /**
     * The first add must succeed so that the second, identical add in the same mode is the one
     * tested for 400.
     */
    @Test
    public void testAddExistingField()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        RapidViewEditModel.CardLayoutFieldEntry textCustomFieldEntry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "assignee"));
        assertThat(textCustomFieldEntry, notNullValue());
        assertThat(textCustomFieldEntry.fieldId, is("assignee"));

        Response response = cardLayoutConfigClient.postAddField(rapidViewId, modeName, "assignee");
        ResponseStatusCodeMatcher.assertBadRequest(response);
    }

    /**
     * Fields are added as assignee, fixVersions, priority; the names field1..field3 give their
     * expected final positions.
     */
    @Test
    public void testAddFields()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        RapidViewEditModel.CardLayoutFieldEntry field3Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "assignee"));
        RapidViewEditModel.CardLayoutFieldEntry field2Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "fixVersions"));
        RapidViewEditModel.CardLayoutFieldEntry field1Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "priority"));

        RapidViewEditModel rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(rapidViewId));
        List<RapidViewEditModel.CardLayoutFieldEntry> currentFields = rapidViewEditModel.cardLayoutConfig.currentFields;
        assertThat(currentFields.size(), is(3));
        // Newest first: the edit model must list priority, fixVersions, assignee, so each add puts
        // its field at the front of the list.
        assertThat(currentFields, IsIterableContainingInOrder.contains(field1Entry, field2Entry, field3Entry));
    }

    @Test
    public void testRemoveNonexistent()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        // Id 0 is used as an id that matches no configured entry, which must give 404.
        Response response = cardLayoutConfigClient.deleteField(rapidViewId, modeName, 0L);
        ResponseStatusCodeMatcher.assertNotFound(response);
    }

    @Test
    public void testAddRemoveField()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        RapidViewEditModel.CardLayoutFieldEntry textCustomFieldEntry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "assignee"));
        assertThat(textCustomFieldEntry, notNullValue());
        assertThat(textCustomFieldEntry.fieldId, is("assignee"));

        // Deleting an entry by the id returned from the add gives 204 No Content.
        Response response = cardLayoutConfigClient.deleteField(rapidViewId, modeName, textCustomFieldEntry.id);
        ResponseStatusCodeMatcher.assertNoContent(response);
    }

    @Test
    public void testFieldsMoveFirst()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        RapidViewEditModel.CardLayoutFieldEntry field3Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "assignee"));
        RapidViewEditModel.CardLayoutFieldEntry field2Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "fixVersions"));
        RapidViewEditModel.CardLayoutFieldEntry field1Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "priority"));

        // Starting order is field1 (priority), field2 (fixVersions), field3 (assignee); moving
        // field2 first must give field2, field1, field3.
        Response response = cardLayoutConfigClient.postMoveFieldFirst(rapidViewId, modeName, field2Entry.id);
        ResponseStatusCodeMatcher.assertNoContent(response);

        RapidViewEditModel editModel = assertOk(rapidViewConfigClient.getEditModel(rapidViewId));
        List<RapidViewEditModel.CardLayoutFieldEntry> currentFields = editModel.cardLayoutConfig.currentFields;
        assertThat(currentFields.size(), is(3));
        assertThat("field2 should be first", currentFields, IsIterableContainingInOrder.contains(field2Entry, field1Entry, field3Entry));
    }

    @Test
    public void testFieldsMoveAfter()
    {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        RapidViewEditModel.CardLayoutFieldEntry field3Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "assignee"));
        RapidViewEditModel.CardLayoutFieldEntry field2Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "fixVersions"));
        RapidViewEditModel.CardLayoutFieldEntry field1Entry = assertOk(cardLayoutConfigClient.postAddField(rapidViewId, modeName, "priority"));

        // Starting from field1, field2, field3, placing field3 directly after field1 must give
        // field1, field3, field2.
        Response response = cardLayoutConfigClient.postMoveFieldAfter(rapidViewId, modeName, field3Entry.id, field1Entry.id);
        ResponseStatusCodeMatcher.assertNoContent(response);

        RapidViewEditModel editModel = assertOk(rapidViewConfigClient.getEditModel(rapidViewId));
        List<RapidViewEditModel.CardLayoutFieldEntry> currentFields = editModel.cardLayoutConfig.currentFields;
        assertThat("field3 after field1", currentFields, IsIterableContainingInOrder.contains(field1Entry, field3Entry, field2Entry));
    }

    /**
     * Maps entries to their field ids through a lazy view, so apply runs again each time the
     * result is iterated.
     */
    private Collection<String> getAvailableFieldIdsFromResponse(CardLayoutConfigClient.AvailableFieldsResponse response)
    {
        return Collections2.transform(response.fields, new Function<RapidViewEditModel.CardLayoutFieldEntry, String>()
        {
            @Override
            public String apply(@Nullable RapidViewEditModel.CardLayoutFieldEntry cardLayoutFieldEntry)
            {
                return cardLayoutFieldEntry.fieldId;
            }
        });
    }
}
