/*
 * Replacement, written for this suite, of the host's web-resource test lists (outside code that
 * no registry serves): the web resources allowed to keep a deprecated transform or condition.
 * The host stand-in has none of its own, so both lists start empty.
 */
package com.atlassian.jira.webtest.webdriver.tests.frontend.resources;

import java.util.Collections;
import java.util.List;

public final class TestPluginWebResources
{
    public static final List<String> transformsWhiteList = Collections.emptyList();

    public static final List<String> conditionsWhiteList = Collections.emptyList();

    private TestPluginWebResources()
    {
    }
}
