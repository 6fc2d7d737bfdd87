/*
 * Replacement, written for this suite, of the host page objects' user credentials (outside code
 * that no registry serves).
 */
package com.atlassian.jira.pageobjects.util;

public class UserCredentials
{
    private final String username;
    private final String password;

    public UserCredentials(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }
}
