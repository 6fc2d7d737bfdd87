/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.rest.v2.i18n.terminology;

/** The JSON body that renames one of the boards' terms: {originalName, newName, newNamePlural}. */
public class TerminologyRequestBean
{
    private String originalName;
    private String newName;
    private String newNamePlural;

    public TerminologyRequestBean(String originalName, String newName, String newNamePlural)
    {
        this.originalName = originalName;
        this.newName = newName;
        this.newNamePlural = newNamePlural;
    }
}
