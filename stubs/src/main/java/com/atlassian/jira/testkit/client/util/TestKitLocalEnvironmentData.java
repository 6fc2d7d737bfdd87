/*
 * Replacement, written for this suite, of the test-kit client's local environment data (outside
 * code that no registry serves): the host's address comes from the system property
 * "host.base.url" (default http://localhost:2990/host), the admin login from "host.admin.username"
 * and "host.admin.password" (default admin/admin).
 */
package com.atlassian.jira.testkit.client.util;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class TestKitLocalEnvironmentData implements JIRAEnvironmentData
{
    public static final String BASE_URL_PROPERTY = "host.base.url";
    public static final String DEFAULT_BASE_URL = "http://localhost:2990/host";

    private final URL baseUrl;

    public TestKitLocalEnvironmentData()
    {
        this(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
    }

    public TestKitLocalEnvironmentData(String baseUrl)
    {
        try
        {
            this.baseUrl = new URL(StringUtils.removeEnd(baseUrl, "/"));
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("Not a URL in " + BASE_URL_PROPERTY + ": " + baseUrl, e);
        }
    }

    @Override
    public URL getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public String getAdminUsername()
    {
        return System.getProperty("host.admin.username", "admin");
    }

    @Override
    public String getAdminPassword()
    {
        return System.getProperty("host.admin.password", "admin");
    }
}
