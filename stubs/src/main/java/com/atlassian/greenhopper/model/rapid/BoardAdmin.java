/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.model.rapid;

/** A user or group that administers a board. */
public class BoardAdmin
{
    public enum Type
    {
        USER, GROUP
    }

    private final String key;
    private final Type type;

    private BoardAdmin(String key, Type type)
    {
        this.key = key;
        this.type = type;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getKey()
    {
        return key;
    }

    public static class Builder
    {
        private String key;
        private Type type;

        public Builder key(String key)
        {
            this.key = key;
            return this;
        }

        public Builder type(Type type)
        {
            this.type = type;
            return this;
        }

        public BoardAdmin build()
        {
            return new BoardAdmin(key, type);
        }
    }
}
