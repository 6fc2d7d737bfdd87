/*
 * Turns an issue answer of the agile API into an IssueJson through a hand-written Gson
 * deserializer, which Gson uses because of the @JsonAdapter annotation. The deserializer reads id,
 * key and self as text. It keeps every other top-level member, except expand and fields, in the
 * expanded map. It then walks the fields object, putting the four agile members into typed fields
 * and everything else into jiraFields. Both maps are LinkedHashMaps, so they keep the member order
 * of the JSON.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An issue as the public agile API gives it: the host's own issue fields plus the agile ones
 * (sprint, closedSprints, epic, flagged); expand sections such as "names" or "changelog" are
 * kept by name.
 */
@JsonAdapter(IssueJson.Adapter.class)
public class IssueJson extends Bean
{
    /**
     * Top-level members that never land in expanded: id, key and self become fields, fields is
     * parsed on its own, and expand is read by neither path, so it is dropped.
     */
    private static final Set<String> BASE_KEYS = Set.of("id", "key", "self", "expand", "fields");

    private String id;
    private String key;
    private String self;
    private Fields fields;
    /**
     * Filled only by the adapter; for {"id":"1","key":"P-1","names":{...}} it ends up with one
     * entry, names.
     */
    private Map<String, Object> expanded = new LinkedHashMap<>();

    public String getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getSelf()
    {
        return self;
    }

    public Fields getFields()
    {
        return fields;
    }

    /** The expanded sections the answer holds, by name. */
    public Map<String, Object> getExpanded()
    {
        return expanded;
    }

    public static class Fields extends Bean
    {
        private SprintJson sprint;
        private List<SprintJson> closedSprints;
        private EpicJson epic;
        private Boolean flagged;
        /**
         * Every fields member other than sprint, closedSprints, epic and flagged, in JSON order,
         * as Gson's generic values (maps, lists, strings, doubles, booleans).
         */
        private Map<String, Object> jiraFields = new LinkedHashMap<>();

        public SprintJson getSprint()
        {
            return sprint;
        }

        public List<SprintJson> getClosedSprints()
        {
            return closedSprints;
        }

        public EpicJson getEpic()
        {
            return epic;
        }

        public Boolean isFlagged()
        {
            return flagged;
        }

        /** The host's own fields (all but the agile ones), by field id. */
        public Map<String, Object> getJiraFields()
        {
            return jiraFields;
        }
    }

    /** Splits the flat JSON into the agile fields and the rest. */
    static class Adapter implements JsonDeserializer<IssueJson>
    {
        /**
         * The generic list type has to be given through a TypeToken; deserializing against a raw
         * List would leave the elements as maps instead of SprintJson.
         */
        private static final Type SPRINTS = new TypeToken<List<SprintJson>>() {}.getType();

        @Override
        public IssueJson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            final JsonObject object = json.getAsJsonObject();
            final IssueJson issue = new IssueJson();
            // A missing member leaves the field null; a present one is read with getAsString.
            issue.id = object.has("id") ? object.get("id").getAsString() : null;
            issue.key = object.has("key") ? object.get("key").getAsString() : null;
            issue.self = object.has("self") ? object.get("self").getAsString() : null;
            for (Map.Entry<String, JsonElement> entry : object.entrySet())
            {
                if (!BASE_KEYS.contains(entry.getKey()))
                {
                    issue.expanded.put(entry.getKey(), context.deserialize(entry.getValue(), Object.class));
                }
            }
            // If fields is absent or is not an object, getFields() returns null rather than an
            // empty Fields.
            if (object.has("fields") && object.get("fields").isJsonObject())
            {
                final Fields fields = new Fields();
                for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("fields").entrySet())
                {
                    final JsonElement value = entry.getValue();
                    switch (entry.getKey())
                    {
                        case "sprint":
                            fields.sprint = context.deserialize(value, SprintJson.class);
                            break;
                        case "closedSprints":
                            fields.closedSprints = context.deserialize(value, SPRINTS);
                            break;
                        case "epic":
                            fields.epic = context.deserialize(value, EpicJson.class);
                            break;
                        case "flagged":
                            // A JSON null gives null, and so does a missing member; only an actual
                            // value yields TRUE or FALSE.
                            fields.flagged = value.isJsonNull() ? null : value.getAsBoolean();
                            break;
                        default:
                            // Example: {"summary":"x","customfield_10002":8} maps summary to "x"
                            // and customfield_10002 to the Double 8.0.
                            fields.jiraFields.put(entry.getKey(), context.deserialize(value, Object.class));
                    }
                }
                issue.fields = fields;
            }
            return issue;
        }
    }
}
