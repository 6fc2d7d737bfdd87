package com.atlassian.webdriver.greenhopper.dialog.createproject;

/**
 * The project types of the create-project wizard that come from the boards plug-in.
 */
public class CreateProjectDialogProjectType
{
    private static final String PLUGIN_KEY = "com.pyxis.greenhopper.jira";

    /** A project template, chosen in the wizard by its module's complete key. */
    public enum ProjectTemplate
    {
        SCRUM("gh-simplified-scrum"),
        KANBAN("gh-simplified-kanban"),
        BASIC_SOFTWARE_DEVELOPMENT("gh-simplified-basic");

        private final String moduleKey;

        ProjectTemplate(String moduleKey)
        {
            this.moduleKey = moduleKey;
        }

        /**
         * The complete key is the plugin key, a colon, then the module key, e.g.
         * com.pyxis.greenhopper.jira:gh-simplified-scrum for SCRUM.
         */
        public String getModuleKey()
        {
            return PLUGIN_KEY + ":" + moduleKey;
        }
    }
}
