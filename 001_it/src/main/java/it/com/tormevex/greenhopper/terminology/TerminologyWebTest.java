/*
 * Browser tests check that renamed terms for Sprint and Epic appear across the board, report,
 * configuration, custom-field and gadget pages, using the Scrum board from the restored
 * active-sprint data. Before each test, prepare turns on the terminology feature flag for the
 * whole site and maps Sprint to Potato/Potatoes and Epic to tooth/teeth. After all tests, the
 * default names are written back and the flag is reset. Each test opens a page, waits for an
 * element to become visible, then checks substrings of its text. Most checks go through the
 * ErrorCollector, so every mismatch in a test is reported together.
 */
package it.com.tormevex.greenhopper.terminology;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.JiraFeatureFlagRegistrar;
import com.atlassian.jira.pageobjects.pages.DashboardPage;
import com.atlassian.jira.pageobjects.pages.admin.customfields.ViewCustomFields;
import com.atlassian.jira.rest.v2.i18n.terminology.TerminologyRequestBean;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.greenhopper.gadgets.SprintHealthCheckGadget;
import com.atlassian.webdriver.greenhopper.page.EpicReportPage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ReportModePage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.atlassian.webdriver.greenhopper.page.SoftwareConfigPage;
import com.atlassian.webdriver.greenhopper.page.SprintReportPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;

/**
 * The class-level Restore annotation names the data archive these tests rely on; every navigation
 * here uses its Scrum board, ActiveSprintDataSet.RapidViews.SCRUM.
 */
@Restore("active-sprint-data.zip")
public class TerminologyWebTest extends AbstractGreenHopperWebTest {
    /**
     * Used only by waitForTextUntilTrue, to size its polling window with the COMPONENT_LOAD
     * timeout.
     */
    @Inject
    private Timeouts timeouts;

    /**
     * Enabled in prepare before every test and reset once in restoreTerminologyEntries after the
     * class.
     */
    private static final FeatureFlag TERMINOLOGY_CHANGES = FeatureFlag.featureFlag(JiraFeatureFlagRegistrar.TERMINOLOGY_CHANGES.featureKey());

    /**
     * getCustomFieldId strips this from backdoor ids before they are passed to
     * ViewCustomFields.getCustomField; for example "customfield_10100" becomes "10100".
     */
    private static final String CUSTOM_FIELD_ID_PREFIX = "customfield_";

    /**
     * Lets a test record several failed checks and report them together when it ends, instead of
     * stopping at the first failed check.
     */
    @Rule
    public ErrorCollector errorCollector = new ErrorCollector();

    @Override
    @Before
    public void prepare()
    {
        // Base-class setup runs first, and the terminology changes are applied on top of it.
        super.prepare();
        // The entries are rewritten before every test, not once per class.
        // testUserSeesMultipleTerminologyChangesEveryTimeOnReports overwrites them with Tomato and
        // Finger, and this reset keeps later tests seeing Potato and tooth whatever the test
        // order.
        backdoor().darkFeatures().enableForSite(TERMINOLOGY_CHANGES);
        backdoor().getTerminologyClient().setTerminologyEntry(new TerminologyRequestBean("Sprint", "Potato", "Potatoes"));
        // The entry is stored in lowercase, yet the tests expect the pages to change its case to
        // fit the context, such as "Tooth Report" and "TEETH".
        backdoor().getTerminologyClient().setTerminologyEntry(new TerminologyRequestBean("Epic", "tooth", "teeth"));
    }

    @AfterClass
    public static void restoreTerminologyEntries()
    {
        // Runs once after the whole class, so test classes that run afterwards see the stock
        // Sprint and Epic names again.
        backdoor().getTerminologyClient().setTerminologyEntry(new TerminologyRequestBean("Sprint","Sprint","Sprints"));
        backdoor().getTerminologyClient().setTerminologyEntry(new TerminologyRequestBean("Epic","Epic","Epics"));
        backdoor().darkFeatures().resetForSite(TERMINOLOGY_CHANGES);

    }

    @Test
    public void testUserSeesChangedTerminologyNamesOnBacklogView()
    {
        ScrumPlanModePage planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        PageElement createSprintButton = planMode.getCreateSprintButton();
        this.waitUntilElementVisible(createSprintButton);
        // An exact match, so the button must show the singular term in lowercase after "Create".
        errorCollector.checkThat(createSprintButton.getText(), equalTo("Create potato"));
        PageElement auiSidebar = planMode.getAuiSidebarTierOne();
        this.waitUntilElementVisible(auiSidebar);
        errorCollector.checkThat(auiSidebar.getText(), containsString("Active potatoes"));
        PageElement boardToolsContent = planMode.getBoardToolsContent();
        this.waitUntilElementVisible(boardToolsContent);
        errorCollector.checkThat(boardToolsContent.getText(), containsString("Hide tooth labels"));
        PageElement jsEpicToggle = planMode.getJsEpicToggle();
        this.waitUntilElementVisible(jsEpicToggle);
        // The epic toggle is expected to show the plural term in upper case.
        errorCollector.checkThat(jsEpicToggle.getText(), equalTo("TEETH"));
    }

    @Test
    public void testUserSeesChangedTerminologyNamesOnActiveSprintView()
    {
        RapidBoardPage boardView = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id.longValue());
        PageElement completeSprintButton = boardView.getCompleteSprintButton();
        waitUntilElementVisible(completeSprintButton);
        // Uses Assert rather than the ErrorCollector; with a single check, the result is the same.
        Assert.assertThat(completeSprintButton.getText(), equalTo("Complete potato"));
    }

    @Test
    public void testUserSeesChangedTerminologyNamesOnSoftwareConfigPage()
    {
        SoftwareConfigPage softwareConfigPage = navigator.gotoSoftwareConfigPage();
        PageElement panelContent = softwareConfigPage.getPanelContent();
        this.waitUntilElementVisible(panelContent);
        // The text is read once after the panel becomes visible, and both checks below run against
        // that same snapshot.
        String textContent = panelContent.getText();
        errorCollector.checkThat(textContent, containsString("Allows a new potato to be started when one is already in progress."));
        errorCollector.checkThat(textContent, containsString("Relevant potatoes"));
    }

    @Test
    public void testUserSeesChangedTerminologyNamesOnViewCustomFieldsPage()
    {
        ViewCustomFields viewCustomFieldsPage = navigator.goToViewCustomFieldsPage();
        // The lookup is by the renamed field name, so the backdoor's field list must already show
        // "Potato"; if no field has that name, getCustomFieldId throws.
        String potatoCustomFieldId = getCustomFieldId("Potato");
        String toothLinkCustomFieldId = getCustomFieldId("Tooth Name");

        ViewCustomFields.CustomField potatoCustomField = viewCustomFieldsPage.getCustomField(potatoCustomFieldId);
        ViewCustomFields.CustomField toothLinkCustomField = viewCustomFieldsPage.getCustomField(toothLinkCustomFieldId);

        errorCollector.checkThat(potatoCustomField.getName(), equalTo("Potato"));
        errorCollector.checkThat(potatoCustomField.getDescription(), containsString("Jira Software potato field"));
        errorCollector.checkThat(toothLinkCustomField.getName(), equalTo("Tooth Name"));
        errorCollector.checkThat(toothLinkCustomField.getDescription(), containsString("Provide a short name to identify this tooth."));
    }

    @Test
    public void testUserSeesChangedTerminologyNamesOnSprintReport()
    {
        SprintReportPage sprintReportPage = navigator.goToSprintReportPage(ActiveSprintDataSet.RapidViews.SCRUM.id);
        PageElement reportContent = sprintReportPage.getChartPanelContent();
        this.waitUntilElementVisible(reportContent);
        // Polls the text until it contains the phrase instead of reading it once, so text that
        // fills in after the panel becomes visible still passes.
        waitForTextUntilTrue(reportContent, "Report content string should contain 'potato' instead of 'sprint'", "Understand the work completed or pushed back to the backlog in each potato");
    }

    /**
     * The wait throws with errorMessage when the phrase does not appear within the COMPONENT_LOAD
     * timeout, so unlike ErrorCollector checks, a failure here ends the test. Despite the
     * parameter name, any element can be passed.
     */
    private void waitForTextUntilTrue(PageElement reportContent, String errorMessage, String expectedString) {
            Poller.waitUntil(errorMessage, reportContent.timed().getText(), CoreMatchers.containsString(expectedString), Poller.by(timeouts.timeoutFor(TimeoutType.COMPONENT_LOAD)));

    }

    @Test
    public void testUserSeesChangedTerminologyNamesOnEpicReport()
    {
        EpicReportPage epicReportPage = navigator.goToEpicReportPage(ActiveSprintDataSet.RapidViews.SCRUM.id);
        PageElement reportContent = epicReportPage.getChartPanelContent();
        this.waitUntilElementVisible(reportContent);
        PageElement auiMessage = epicReportPage.getAuiMessage();
        // Both elements must be visible before the text waits start. If the first wait fails, the
        // second wait never runs.
        this.waitUntilElementVisible(auiMessage);
        waitForTextUntilTrue(reportContent, "Report content string should contain 'tooth' instead of 'epic'", "Understand the progress towards completing a tooth over time.");
        waitForTextUntilTrue(auiMessage,"Aui report content string should contain 'teeth' instead of 'epic'", "There are currently no teeth on this board");
    }

    @Test
    public void testUserSeesUnchangedEpicsAndSprintsInLanguageOtherThanEnglish()
    {
        // The report switch renders in German. German text is expected to keep "Epic" and
        // "Sprint", because the custom terms checked here only show up in English.
        String textContent = this.getSwitchReportButtonContentTextIn("de_DE");
        // With the German locale, the report names must keep the stock words and must not contain
        // the custom ones.
        checkThatContent(textContent, containsString("Epic"), containsString("Sprint"));
        checkThatContent(textContent, not(containsString("Potato")), not(containsString("Tooth")));
    }

    @Test
    public void testUserSeesChangedEpicsAndSprintsInEN_UK()
    {
        String textContentInEnUK = this.getSwitchReportButtonContentTextIn("en_UK");
        checkThatContent(textContentInEnUK, containsString("Potato"), containsString("Tooth"));
        // Beyond showing the custom terms, no occurrence of "Epic" or "Sprint" may remain in the
        // English switch text.
        checkThatContent(textContentInEnUK, not(containsString("Epic")), not(containsString("Sprint")));
    }

    @Test
    public void testUserSeesChangedEpicsAndSprintsInEN_US()
    {
        String textContentInEnUS = this.getSwitchReportButtonContentTextIn("en_US");
        // The US locale must behave the same as en_UK.
        checkThatContent(textContentInEnUS, containsString("Potato"), containsString("Tooth"));
        checkThatContent(textContentInEnUS, not(containsString("Epic")), not(containsString("Sprint")));
    }

    /**
     * Each matcher is recorded as its own check, so one mismatch does not hide the others. If no
     * matchers are passed, nothing is checked.
     */
    private void checkThatContent(String content, Matcher... matchers) {
        for (Matcher matcher : matchers) {
            errorCollector.checkThat(content, matcher);
        }
    }

    @Test
    public void testUserSeesMultipleTerminologyChangesEveryTimeOnReports()
    {
        ReportModePage reportModePage = navigator.goToRapidBoardReportMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        PageElement switchReportButtonContent = reportModePage.getSubnavReportSwitchContent();
        waitUntilElementVisible(switchReportButtonContent);
        String textContent = switchReportButtonContent.getText();
        errorCollector.checkThat(textContent, containsString("Potato Report"));
        errorCollector.checkThat(textContent, containsString("Tooth Report"));

        // Changes the terms in the middle of the test; prepare restores Potato and tooth before
        // the next test.
        backdoor().getTerminologyClient().setTerminologyEntry(new TerminologyRequestBean("Sprint", "Tomato", "Tomatoes"));
        backdoor().getTerminologyClient().setTerminologyEntry(new TerminologyRequestBean("Epic", "Finger", "Fingers"));

        // Opens the report page again instead of reusing the earlier page object, so the switch
        // text is read from a new page load that uses the new terms.
        ReportModePage reportModePageRefresh = navigator.goToRapidBoardReportMode(ActiveSprintDataSet.RapidViews.SCRUM.id);

        PageElement newSwitchReportButtonContent = reportModePageRefresh.getSubnavReportSwitchContent();
        waitUntilElementVisible(newSwitchReportButtonContent);

        String newTextContent = newSwitchReportButtonContent.getText();
        errorCollector.checkThat(newTextContent, containsString("Tomato Report"));
        errorCollector.checkThat(newTextContent, containsString("Finger Report"));
    }

    @Test
    public void testUserSeesTerminologyChangeOnSprintHealthCheckGadget()
    {
        // The gadget's title already carries the renamed term, which shows the gadget title is
        // renamed too.
        SprintHealthCheckGadget gadget = this.createDashboardAndAddGadget(SprintHealthCheckGadget.class, "Potato Health Gadget");
        PageElement gadgetContent = gadget.getContent();
        waitUntilElementVisible(gadgetContent);
        String textContent = gadgetContent.getText();
        errorCollector.checkThat(textContent, containsString("Show potato name"));
        errorCollector.checkThat(textContent, containsString("Next Potato Due (auto)"));
    }

    @Ignore
    @Test
    public void testUserSeesMultipleTerminologyChangesEveryTimeOnGadgets() {
        // The dashboard is created on its own so its id can be used to open it again after the
        // terms change.
        int dashboardId = createDashboard();
        SprintHealthCheckGadget gadget = addGadgetToDashboard(dashboardId, SprintHealthCheckGadget.class, "Potato Health Gadget");
        PageElement gadgetContent = gadget.getContent();
        waitUntilElementVisible(gadgetContent);
        String textContent = gadgetContent.getText();
        errorCollector.checkThat(textContent, containsString("Show potato name"));
        errorCollector.checkThat(textContent, containsString("Next Potato Due (auto)"));

        backdoor().getTerminologyClient().setTerminologyEntry(new TerminologyRequestBean("Sprint", "Tomato", "Tomatoes"));
        // Opens the dashboard again by id and waits until it is loaded; the gadget is then found
        // under the title that uses the new term, "Tomato Health Gadget".
        DashboardPage dashboardPage = binder.navigateToAndBind(DashboardPage.class, dashboardId);
        Poller.waitUntilTrue(dashboardPage.isAt());
        gadget = dashboardPage.gadgets().getByTitle(SprintHealthCheckGadget.class, "Tomato Health Gadget");
        gadgetContent = gadget.getContent();
        waitUntilElementVisible(gadgetContent);
        textContent = gadgetContent.getText();
        errorCollector.checkThat(textContent, containsString("Show tomato name"));
        errorCollector.checkThat(textContent, containsString("Next Tomato Due (auto)"));
    }

    private void waitUntilElementVisible(PageElement element)
    {
        // Blocks until the element is visible, and throws if that does not happen within the
        // poller's default timeout.
        Poller.waitUntilTrue(element.timed().isVisible());
    }

    private String getCustomFieldId(String name)
    {
        // Keeps fields whose name matches exactly. The reduce throws if two fields match, naming
        // both. If no field matches, get() throws NoSuchElementException, so the test fails before
        // the page is checked.
        String customFieldId = backdoor().customFields().getCustomFields().stream()
                .filter(customFieldResponse -> name.equals(customFieldResponse.getName()))
                .reduce((a, b) -> {
                    throw new IllegalStateException(String.format("Exactly 1 element expected, got: %s, %s", a, b));
                }).get().id;

        // Ids without the prefix are returned unchanged.
        return customFieldId.startsWith(CUSTOM_FIELD_ID_PREFIX) ? customFieldId.replace(CUSTOM_FIELD_ID_PREFIX, "") : customFieldId;
    }

    private String getSwitchReportButtonContentText()
    {
        // Opens report mode anew on each call, so the text matches whatever language and terms are
        // current at that moment.
        ReportModePage reportModePage = navigator.goToRapidBoardReportMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        PageElement switchReportButtonContent = reportModePage.getSubnavReportSwitchContent();
        waitUntilElementVisible(switchReportButtonContent);
        return switchReportButtonContent.getText();
    }

    /**
     * The report switch's text with the admin's language changed before the page is opened. The
     * admin's own language is put back even when the page wait throws, so the language is not
     * left for later tests.
     */
    private String getSwitchReportButtonContentTextIn(String language)
    {
        String originalAdminLanguage = backdoor().userProfile().getUserLanguage("admin");
        backdoor().userProfile().changeUserLanguage("admin", language);
        try
        {
            return this.getSwitchReportButtonContentText();
        }
        finally
        {
            backdoor().userProfile().changeUserLanguage("admin", originalAdminLanguage);
        }
    }
}
