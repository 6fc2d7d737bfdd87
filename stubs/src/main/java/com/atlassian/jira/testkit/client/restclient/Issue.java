/*
 * Replacement, written for this suite, of the test-kit client's issue of the core REST API, with its fields kept as JSON so any field can be read (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.RestApiClient;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

@JsonAdapter(Issue.Deserializer.class)
public class Issue
{
    public String expand;
    public String id;
    public String self;
    public String key;
    public Fields fields;
    public Map<String, Object> renderedFields;
    public Map<String, String> names;

    public String getKey()
    {
        return key;
    }

    public String getId()
    {
        return id;
    }

    /** What GET issue/{key}?expand=... asks the host to add. */
    public enum Expand
    {
        renderedFields, names, schema, transitions, operations, editmeta, changelog
    }

    public static class Fields
    {
        public String summary;
        public String description;
        public String created;
        public String updated;
        public String duedate;
        public String resolutiondate;
        public Named resolution;
        public Named priority;
        public Named issuetype;
        public Named project;
        public Status status;
        public User assignee;
        public User reporter;
        public List<String> labels;
        public List<Version> fixVersions;
        public TimeTracking timetracking;
        public Comments comment;
        public Watches watches;
        public Votes votes;
        // Every field as the host sent it, for the fields that have no member here.
        transient JsonObject json;

        /** The field's value as plain Java (String, Double, Boolean, List or Map), typed as the caller expects. */
        @SuppressWarnings("unchecked")
        public <T> T get(String fieldId)
        {
            final JsonElement element = json == null ? null : json.get(fieldId);
            return element == null || element.isJsonNull() ? null : (T) RestApiClient.GSON.fromJson(element, Object.class);
        }

        public <T> T get(String fieldId, Class<T> type)
        {
            final JsonElement element = json == null ? null : json.get(fieldId);
            return element == null || element.isJsonNull() ? null : RestApiClient.GSON.fromJson(element, type);
        }
    }

    public static class Deserializer implements JsonDeserializer<Issue>
    {
        @Override
        public Issue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            final JsonObject object = json.getAsJsonObject();
            final Issue issue = new Issue();
            issue.expand = text(object, "expand");
            issue.id = text(object, "id");
            issue.self = text(object, "self");
            issue.key = text(object, "key");
            if (object.has("fields") && object.get("fields").isJsonObject())
            {
                // The named members come from the shared mapping; the raw object keeps every field.
                issue.fields = context.deserialize(object.get("fields"), Fields.class);
                issue.fields.json = object.getAsJsonObject("fields");
            }
            issue.renderedFields = context.deserialize(object.get("renderedFields"), new TypeToken<Map<String, Object>>() {}.getType());
            issue.names = context.deserialize(object.get("names"), new TypeToken<Map<String, String>>() {}.getType());
            return issue;
        }

        private static String text(JsonObject object, String name)
        {
            final JsonElement element = object.get(name);
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }
    }

    public static class Named
    {
        public String self;
        public String id;
        public String name;

        public String name()
        {
            return name;
        }
    }

    public static class User
    {
        public String self;
        public String name;
        public String key;
        public String displayName;
        public String emailAddress;
    }

    public static class TimeTracking
    {
        public String originalEstimate;
        public String remainingEstimate;
        public String timeSpent;
        public Long originalEstimateSeconds;
        public Long remainingEstimateSeconds;
        public Long timeSpentSeconds;
    }

    public static class Comments
    {
        public List<Comment> comments;
        public int total;

        public List<Comment> getComments()
        {
            return comments == null ? java.util.Collections.emptyList() : comments;
        }
    }

    public static class Votes
    {
        public int votes;
        public boolean hasVoted;
    }
}
