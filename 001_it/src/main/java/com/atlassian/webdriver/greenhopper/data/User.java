package com.atlassian.webdriver.greenhopper.data;

/**
 * Users of the restored data sets.
 */
public enum User
{
    /**
     * The login of the admin account in the restored data sets.
     */
    ADMIN("admin");

    private final String login;

    User(String login)
    {
        this.login = login;
    }

    public String getLogin()
    {
        return login;
    }
}
