/*
 * Replacement, written for this suite, of the host's create-project wizard, template step
 * (outside code that no registry serves): #add-project-dialog lists templates as
 * .template[data-item-key=MODULE_KEY]; #add-project-next goes on, #add-project-confirm accepts
 * the chosen template's project type.
 */
package com.atlassian.jira.pageobjects.project.add;

import com.atlassian.jira.pageobjects.dialogs.JiraDialog;

import org.openqa.selenium.By;

public class AddProjectWizardProjectTypeSelection extends JiraDialog
{
    public AddProjectWizardProjectTypeSelection()
    {
        super("add-project-dialog");
    }

    public AddProjectWizardProjectTypeSelection selectByModuleCompleteKey(String moduleCompleteKey)
    {
        find(By.cssSelector(".template[data-item-key='" + moduleCompleteKey + "']")).click();
        return this;
    }

    /** Goes on with the chosen template, confirms its project type and binds the details step. */
    public AddProjectWizardProjectDetails acceptAndConfirm()
    {
        find(By.id("add-project-next")).click();
        find(By.id("add-project-confirm")).click();
        return binder.bind(AddProjectWizardProjectDetails.class);
    }
}
