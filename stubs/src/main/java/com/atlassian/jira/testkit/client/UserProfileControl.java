/*
 * Replacement, written for this suite, of the test-kit client's user-profile control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * GET userProfile/{user}/locale -> {"locale":"en_US"}; PUT userProfile/{user}/locale {"locale":"de_DE"}; PUT userProfile/{user}/timeZone {"timeZone":"Etc/GMT-5"}.
 */
public class UserProfileControl extends BackdoorControl<UserProfileControl>
{
    public UserProfileControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public String getUserLanguage(String username)
    {
        final Profile profile = call(() -> createResource().path("userProfile").path(username).path("locale").get(ClientResponse.class), Profile.class);
        return profile.locale;
    }

    public void changeUserLanguage(String username, String locale)
    {
        call(() -> createResource().path("userProfile").path(username).path("locale").type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(Collections.singletonMap("locale", locale))));
    }

    public void changeUserTimezone(String username, String timeZoneId)
    {
        call(() -> createResource().path("userProfile").path(username).path("timeZone").type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(Collections.singletonMap("timeZone", timeZoneId))));
    }

    static class Profile
    {
        String locale;
    }
}
