package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;

/**
 * The entity properties of a board or sprint: GET {entity}/properties -> {"keys":[{"key","self"}]},
 * GET|PUT|DELETE {entity}/properties/{key}; PUT answers 201 for a new property and 200 for a
 * changed one.
 */
public abstract class AbstractPropertyClient<T extends AbstractPropertyClient<T>> extends AbstractAgileClient<T>
{
    protected AbstractPropertyClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The resource of the entity that holds the properties. */
    protected abstract WebResource entity(long entityId);

    private WebResource properties(long entityId)
    {
        return entity(entityId).path("properties");
    }

    public Response<EntityPropertyKeys> getKeys(long entityId)
    {
        return toResponse(() -> get(properties(entityId)), EntityPropertyKeys.class);
    }

    public Response<EntityProperty> get(long entityId, String propertyKey)
    {
        return toResponse(() -> get(properties(entityId).path(propertyKey)), EntityProperty.class);
    }

    /** The value is sent as its JSON text. */
    public Response<Void> put(long entityId, String propertyKey, Object value)
    {
        // The value is sent by its toString, not through Gson, so it must already be JSON text. A
        // JSON string needs its quotes, as "\"x\"".
        return toResponse(() -> put(properties(entityId).path(propertyKey), value.toString()));
    }

    public Response<Void> delete(long entityId, String propertyKey)
    {
        return toResponse(() -> delete(properties(entityId).path(propertyKey)));
    }

    /**
     * The value comes back as raw JSON text. A JSON string keeps its quotes, so "x" reads as
     * "\"x\"", while an object or number reads as its JSON.
     */
    public static class EntityProperty
    {
        public String key;
        /** The value as JSON text. */
        @JsonAdapter(RawJson.class)
        public String value;
    }

    public static class EntityPropertyKeys
    {
        public List<EntityPropertyKey> keys;

        public static class EntityPropertyKey
        {
            public String key;
            public String self;
        }
    }

    /** Keeps any JSON value as its text. */
    static class RawJson extends TypeAdapter<String>
    {
        @Override
        public void write(JsonWriter out, String value) throws IOException
        {
            // Writes the text into the output as it is, so it must already be valid JSON.
            out.jsonValue(value);
        }

        @Override
        public String read(JsonReader in) throws IOException
        {
            final JsonElement element = JsonParser.parseReader(in);
            // JSON null becomes Java null, not the text "null".
            return element.isJsonNull() ? null : element.toString();
        }
    }
}
