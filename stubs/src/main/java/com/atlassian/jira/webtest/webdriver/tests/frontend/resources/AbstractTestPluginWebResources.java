/*
 * Replacement, written for this suite, of the host's web-resource test base (outside code that no
 * registry serves). The host lists the web resources that use a deprecated transform or condition
 * at GET {base}/rest/webresources/1.0/deprecated as {"transforms": [keys], "conditions": [keys]};
 * a context batch is loaded when the page fetched a URL with /contextbatch/ and the context name.
 */
package com.atlassian.jira.webtest.webdriver.tests.frontend.resources;

import com.atlassian.jira.pageobjects.BaseJiraWebTest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;

public abstract class AbstractTestPluginWebResources extends BaseJiraWebTest
{
    private static final String FETCH_SCRIPT = ""
            + "var request = new XMLHttpRequest(); request.open('GET', arguments[0], false);"
            + "request.setRequestHeader('Accept', 'application/json'); request.send();"
            + "return [String(request.status), request.responseText];";

    private static final String LOADED_URLS_SCRIPT = ""
            + "var urls = performance.getEntriesByType('resource').map(function (e) { return e.name; });"
            + "document.querySelectorAll('script[src]').forEach(function (s) { urls.push(s.src); });"
            + "document.querySelectorAll('link[href]').forEach(function (l) { urls.push(l.href); });"
            + "return urls;";

    protected void verifyTransforms(List<String> whiteList)
    {
        verifyNoDeprecated("transforms", whiteList);
    }

    protected void verifyConditions(List<String> whiteList)
    {
        verifyNoDeprecated("conditions", whiteList);
    }

    /** Fails when the page's loading of the context's batch differs from the expected. */
    protected void verifyContextBatch(String context, boolean expectedLoaded)
    {
        @SuppressWarnings("unchecked")
        final List<Object> urls = (List<Object>) jira.getTester().getDriver().executeScript(LOADED_URLS_SCRIPT);
        final boolean loaded = urls.stream().map(String::valueOf).anyMatch(url -> url.contains("/contextbatch/") && url.contains(context));
        Assert.assertEquals("Context batch " + context + " loaded", expectedLoaded, loaded);
    }

    private void verifyNoDeprecated(String kind, List<String> whiteList)
    {
        final String url = jira.getProductInstance().getBaseUrl() + "/rest/webresources/1.0/deprecated";
        if (!jira.getTester().getDriver().getCurrentUrl().startsWith(jira.getProductInstance().getBaseUrl()))
        {
            jira.gotoHomePage();
        }
        @SuppressWarnings("unchecked")
        final List<Object> answer = (List<Object>) jira.getTester().getDriver().executeScript(FETCH_SCRIPT, url);
        Assert.assertEquals("Status of " + url, "200", answer.get(0));
        final JsonObject deprecated = new Gson().fromJson(String.valueOf(answer.get(1)), JsonObject.class);
        final List<String> offenders = new ArrayList<>();
        deprecated.getAsJsonArray(kind).forEach(key -> {
            if (!whiteList.contains(key.getAsString()))
            {
                offenders.add(key.getAsString());
            }
        });
        Assert.assertTrue("Web resources with deprecated " + kind + ": " + offenders, offenders.isEmpty());
    }
}
