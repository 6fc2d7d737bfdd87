/*
 * Replacement, written for this suite, of the test-kit client's i18n control: the host's text for a message key in a locale (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

/**
 * GET i18n?key=k&locale=en_US[&param=p] -> {"text":"..."} (the locale as a Java locale name such as en_US, or a language name such as English_US).
 */
public class I18nControl extends BackdoorControl<I18nControl>
{
    public I18nControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public String getText(String key, String locale)
    {
        return getText(key, null, locale);
    }

    /** The text with its first parameter filled in. */
    public String getText(String key, String param, String locale)
    {
        WebResource resource = createResource().path("i18n").queryParam("key", key).queryParam("locale", locale);
        if (param != null)
        {
            resource = resource.queryParam("param", param);
        }
        final WebResource target = resource;
        final Text text = call(() -> target.get(ClientResponse.class), Text.class);
        return text.text;
    }

    static class Text
    {
        String text;
    }
}
