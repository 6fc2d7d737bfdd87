/*
 * Replacement, written for this suite, of the host's create-project wizard, details step (outside
 * code that no registry serves): #add-project-details with the fields name and key and the button
 * #add-project-create; the dialog closes once the project is made.
 */
package com.atlassian.jira.pageobjects.project.add;

import com.atlassian.jira.pageobjects.dialogs.JiraDialog;

import org.openqa.selenium.By;

public class AddProjectWizardProjectDetails extends JiraDialog
{
    public AddProjectWizardProjectDetails()
    {
        super("add-project-details");
    }

    public AddProjectWizardProjectDetails setName(String name)
    {
        find(By.name("name")).clear().type(name);
        return this;
    }

    public AddProjectWizardProjectDetails setKey(String key)
    {
        find(By.name("key")).clear().type(key);
        return this;
    }

    /** Creates the project and waits until the wizard has closed. */
    public void submitSuccess()
    {
        find(By.id("add-project-create")).click();
        waitUntilClosed();
    }
}
