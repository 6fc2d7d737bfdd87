/*
 * Replacement, written for this suite, of the test-kit client's backdoor to the host (outside
 * code that no registry serves): one place that hands out the set-up controls, each talking to
 * {base}/rest/backdoor/1.0 (or the core REST API) as the admin. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.restclient.SearchClient;

public class Backdoor
{
    protected final JIRAEnvironmentData environmentData;
    private final DarkFeaturesControl darkFeaturesControl;
    private final RestoreDataResources restoreDataResources;
    private final IssuesControl issuesControl;
    private final ProjectControl projectControl;
    private final PermissionSchemesControl permissionSchemesControl;
    private final UsersAndGroupsControl usersAndGroupsControl;
    private final SearchRequestControl searchRequestControl;
    private final ScreensControl screensControl;
    private final IssueTypeControl issueTypeControl;
    private final I18nControl i18nControl;
    private final UserProfileControl userProfileControl;
    private final CustomFieldsControl customFieldsControl;
    private final PermissionsControl permissionsControl;
    private final ProjectRoleControl projectRoleControl;
    private final FieldConfigurationControl fieldConfigurationControl;
    private final AttachmentsControl attachmentsControl;
    private final ApplicationPropertiesControl applicationPropertiesControl;
    private final WebSudoControl webSudoControl;
    private final GeneralConfigurationControl generalConfigurationControl;
    private final IssueLinkingControl issueLinkingControl;
    private final FiltersControl filtersControl;
    private final DashboardControl dashboardControl;
    private final SearchClient searchClient;

    public Backdoor(JIRAEnvironmentData environmentData)
    {
        this.environmentData = environmentData;
        this.darkFeaturesControl = new DarkFeaturesControl(environmentData);
        this.restoreDataResources = new RestoreDataResources(environmentData);
        this.issuesControl = new IssuesControl(environmentData);
        this.projectControl = new ProjectControl(environmentData);
        this.permissionSchemesControl = new PermissionSchemesControl(environmentData);
        this.usersAndGroupsControl = new UsersAndGroupsControl(environmentData);
        this.searchRequestControl = new SearchRequestControl(environmentData);
        this.screensControl = new ScreensControl(environmentData);
        this.issueTypeControl = new IssueTypeControl(environmentData);
        this.i18nControl = new I18nControl(environmentData);
        this.userProfileControl = new UserProfileControl(environmentData);
        this.customFieldsControl = new CustomFieldsControl(environmentData);
        this.permissionsControl = new PermissionsControl(environmentData);
        this.projectRoleControl = new ProjectRoleControl(environmentData);
        this.fieldConfigurationControl = new FieldConfigurationControl(environmentData);
        this.attachmentsControl = new AttachmentsControl(environmentData);
        this.applicationPropertiesControl = new ApplicationPropertiesControl(environmentData);
        this.webSudoControl = new WebSudoControl(environmentData);
        this.generalConfigurationControl = new GeneralConfigurationControl(environmentData);
        this.issueLinkingControl = new IssueLinkingControl(environmentData);
        this.filtersControl = new FiltersControl(environmentData);
        this.dashboardControl = new DashboardControl(environmentData);
        this.searchClient = new SearchClient(environmentData);
    }

    public DarkFeaturesControl darkFeatures()
    {
        return darkFeaturesControl;
    }

    /** Restores the host's blank instance: no projects, issues or boards, only the admin. */
    public void restoreBlankInstance()
    {
        restoreDataResources.restoreBlankInstance();
    }

    public IssuesControl issues()
    {
        return issuesControl;
    }

    public ProjectControl project()
    {
        return projectControl;
    }

    public PermissionSchemesControl permissionSchemes()
    {
        return permissionSchemesControl;
    }

    public UsersAndGroupsControl usersAndGroups()
    {
        return usersAndGroupsControl;
    }

    public SearchRequestControl searchRequests()
    {
        return searchRequestControl;
    }

    public ScreensControl screens()
    {
        return screensControl;
    }

    /** The same control as screens(); the suite uses both names. */
    public ScreensControl screensControl()
    {
        return screensControl;
    }

    public IssueTypeControl issueType()
    {
        return issueTypeControl;
    }

    public I18nControl i18n()
    {
        return i18nControl;
    }

    public UserProfileControl userProfile()
    {
        return userProfileControl;
    }

    public CustomFieldsControl customFields()
    {
        return customFieldsControl;
    }

    public PermissionsControl permissions()
    {
        return permissionsControl;
    }

    public ProjectRoleControl projectRoles()
    {
        return projectRoleControl;
    }

    public FieldConfigurationControl fieldConfiguration()
    {
        return fieldConfigurationControl;
    }

    public AttachmentsControl attachments()
    {
        return attachmentsControl;
    }

    public ApplicationPropertiesControl applicationProperties()
    {
        return applicationPropertiesControl;
    }

    public WebSudoControl websudo()
    {
        return webSudoControl;
    }

    public GeneralConfigurationControl generalConfiguration()
    {
        return generalConfigurationControl;
    }

    public IssueLinkingControl issueLinking()
    {
        return issueLinkingControl;
    }

    public FiltersControl filters()
    {
        return filtersControl;
    }

    public DashboardControl dashboard()
    {
        return dashboardControl;
    }

    public SearchClient search()
    {
        return searchClient;
    }
}
