/*
 * Replacement, written for this suite, of the host's Projects menu in the header (outside code
 * that no registry serves): #browse_link opens #browse_link-content, whose
 * #project_template_create_link starts the create-project wizard.
 */
package com.atlassian.jira.pageobjects.components.menu;

import com.atlassian.jira.pageobjects.project.add.AddProjectWizardProjectTypeSelection;
import com.atlassian.pageobjects.PageBinder;

import javax.inject.Inject;

import org.openqa.selenium.By;

public class ProjectsMenu extends JiraAuiDropdownMenu
{
    @Inject
    protected PageBinder pageBinder;

    public ProjectsMenu()
    {
        super(By.id("browse_link"), By.id("browse_link-content"));
    }

    @Override
    public ProjectsMenu open()
    {
        super.open();
        return this;
    }

    public AddProjectWizardProjectTypeSelection createProject()
    {
        getDropdown().find(By.id("project_template_create_link")).click();
        return pageBinder.bind(AddProjectWizardProjectTypeSelection.class);
    }
}
