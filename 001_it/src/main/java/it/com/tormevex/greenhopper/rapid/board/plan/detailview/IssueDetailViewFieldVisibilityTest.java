/*
 * Checks which fields the plan-mode detail view shows and in what order. It sets the board's field
 * list over REST through configureVisibleFields and reads field ids back from the details, dates
 * and people sections. Before each test, setUp puts Priority, Environment and Assignee on the
 * Default Screen and shows environment and priority in the Default Field Configuration. The tests
 * then reorder fields, hide them, remove them from the screen or switch between a story and a bug,
 * and assert the exact ids each section lists.
 */
package it.com.tormevex.greenhopper.rapid.board.plan.detailview;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.FieldSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DatesSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DetailsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.PeopleSection;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.collection.IsEmptyCollection;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce("active-sprint-data.zip")
public class IssueDetailViewFieldVisibilityTest extends AbstractIssueDetailsFieldViewTest
{
    /**
     * Returned by getBoardId, so the base class opens and configures this board.
     */
    private static final Long BOARD_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;

    private static final String ISSUE_TYPE = "issuetype";
    private static final String ASSIGNEE = "assignee";
    private static final String DUE_DATE = "duedate";
    private static final String ENVIRONMENT = "environment";
    private static final String BUSINESS_VALUE = "customfield_10003";
    private static final String GROUP_CF = "customfield_10206";

    /**
     * The story and bug keys are used in the tests whose outcome depends on which issue is
     * selected.
     */
    private static final String STORY_KEY = ActiveSprintDataSet.BACKLOG_STORIES[0];
    private static final String BUG_KEY = ActiveSprintDataSet.BACKLOG_ISSUES[0];

    /**
     * JUnit runs the base class's goToBoard before this method, so the board page is already open
     * when these screen and field changes are made.
     */
    @Before
    public void setUp() {
        backdoor().screens().addFieldToScreen("Default Screen", "Priority");
        backdoor().screens().addFieldToScreen("Default Screen", "Environment");
        backdoor().screens().addFieldToScreen("Default Screen", "Assignee");
        // Showing both fields here means each test starts with them visible, even if an earlier
        // test hid one.
        backdoor().fieldConfiguration().showField("Default Field Configuration", ENVIRONMENT);
        backdoor().fieldConfiguration().showField("Default Field Configuration", "priority");
    }

    @Test
    public void testOrderingWithSystemFieldsFirst()
    {
        // Each section keeps the configured relative order. Details gets issuetype then
        // BUSINESS_VALUE, dates gets duedate, and people gets assignee then GROUP_CF.
        configureVisibleFields(Lists.newArrayList(ISSUE_TYPE, BUSINESS_VALUE, ASSIGNEE, GROUP_CF, DUE_DATE));
        getDetailsView(STORY_KEY).goToDetailsSection();

        assertSectionContainsFields(DetailsSection.class, ISSUE_TYPE, BUSINESS_VALUE);
        assertSectionContainsFields(DatesSection.class, DUE_DATE);
        assertSectionContainsFields(PeopleSection.class, ASSIGNEE, GROUP_CF);
    }

    @Test
    public void testOrderingWithCFFirst()
    {
        // The same five ids in reverse reverse the order inside each section, so the order follows
        // the configuration, not whether a field is a system or a custom field.
        configureVisibleFields(Lists.newArrayList(DUE_DATE, GROUP_CF, ASSIGNEE, BUSINESS_VALUE, ISSUE_TYPE));
        getDetailsView(STORY_KEY).goToDetailsSection();

        assertSectionContainsFields(DetailsSection.class, BUSINESS_VALUE, ISSUE_TYPE);
        assertSectionContainsFields(DatesSection.class, DUE_DATE);
        assertSectionContainsFields(PeopleSection.class, GROUP_CF, ASSIGNEE);
    }

    @Test
    public void testNoDetailsSectionVisibleWhenNoFieldsConfigured()
    {
        // With no fields configured, the whole details section is not displayed rather than shown
        // empty.
        configureVisibleFields(Collections.emptyList());
        EditableDetailsView detailsView = getDetailsView();
        MatcherAssert.assertThat(detailsView.isDetailsSectionDisplayed(), Is.is(false));
    }

    @Test
    public void testEnvironmentSystemFieldShowsWithNoValue()
    {
        configureVisibleFields(Lists.newArrayList(ENVIRONMENT));
        getDetailsView().goToDetailsSection();
        assertSectionContainsFields(DetailsSection.class, ENVIRONMENT);
    }

    @Test
    public void testFieldsHiddenInConfiguration()
    {
        // Hiding environment leaves only priority; showing it again and hiding priority leaves
        // only environment. Each check selects the issue again so the view is read afresh, and
        // setUp shows priority again before later tests.
        configureVisibleFields(Lists.newArrayList("priority", ENVIRONMENT));
        getDetailsView().goToDetailsSection();
        assertSectionContainsFields(DetailsSection.class, "priority", ENVIRONMENT);

        backdoor().fieldConfiguration().hideField("Default Field Configuration", ENVIRONMENT);
        getDetailsView().goToDetailsSection();
        assertSectionContainsFields(DetailsSection.class, "priority");

        backdoor().fieldConfiguration().showField("Default Field Configuration", ENVIRONMENT);
        backdoor().fieldConfiguration().hideField("Default Field Configuration", "priority");
        getDetailsView().goToDetailsSection();
        assertSectionContainsFields(DetailsSection.class, ENVIRONMENT);
    }

    @Test
    public void testCustomFieldsNotInCFContext()
    {
        // BUSINESS_VALUE is listed for the story but not for the bug, while priority is listed for
        // both.
        configureVisibleFields(Lists.newArrayList("priority", BUSINESS_VALUE));

        getDetailsView(BUG_KEY).goToDetailsSection();
        assertSectionContainsFields(DetailsSection.class, "priority");

        getDetailsView(STORY_KEY).goToDetailsSection();
        assertSectionContainsFields(DetailsSection.class, "priority", BUSINESS_VALUE);
    }

    @Test
    public void testFieldsRemovedFromScreenStillShow()
    {
        configureVisibleFields(Lists.newArrayList("priority", ENVIRONMENT, ASSIGNEE));

        getDetailsView().goToDetailsSection();
        assertSectionContainsFields(DetailsSection.class, "priority", ENVIRONMENT);
        assertSectionContainsFields(PeopleSection.class, ASSIGNEE);

        // After these removals the sections still list the same fields, so the view does not
        // depend on what is on the screen. setUp adds the fields back before the next test.
        backdoor().screens().removeFieldFromScreen("Default Screen", "Priority");
        backdoor().screens().removeFieldFromScreen("Default Screen", "Environment");
        backdoor().screens().removeFieldFromScreen("Default Screen", "Assignee");

        getDetailsView().goToDetailsSection();

        assertSectionContainsFields(DetailsSection.class, "priority", ENVIRONMENT);
        assertSectionContainsFields(PeopleSection.class,  ASSIGNEE);
    }

    /**
     * Binds the section page object by class and reads its field ids in display order.
     * Matchers.contains needs exactly these ids in exactly this order, so a missing, extra or
     * misplaced field fails. Passing no expected ids means the section must list none.
     */
    private void assertSectionContainsFields(Class<? extends FieldSection> fieldSectionClass, String ... expectedFieldIds)
    {
        FieldSection fieldSection = navigator.bind(fieldSectionClass);
        List<String> fieldIds = fieldSection.getAllFieldIds();

        if(expectedFieldIds.length > 0) {
            MatcherAssert.assertThat(fieldIds, Matchers.contains(expectedFieldIds));
        } else {
            MatcherAssert.assertThat(fieldIds, IsEmptyCollection.empty());
        }
    }

    @Override
    protected long getBoardId()
    {
        return BOARD_ID;
    }

}
