/*
 * Carries the changes of a partial epic update, sent by EpicClient.updateEpicPartially. The
 * builder collects any of name, summary, colour and done, and build copies them into a new update.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;

/** The body of an epic update; fields left null are not sent and so not changed. */
public class EpicUpdateJson extends Bean
{
    private String name;
    private String summary;
    private EpicJson.ColorJson color;
    /**
     * Boolean rather than boolean, so that null stays distinct from false.
     */
    private Boolean done;

    public EpicUpdateJson(String name, String summary, EpicJson.ColorJson color, Boolean done)
    {
        this.name = name;
        this.summary = summary;
        this.color = color;
        this.done = done;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getName()
    {
        return name;
    }

    public String getSummary()
    {
        return summary;
    }

    public EpicJson.ColorJson getColor()
    {
        return color;
    }

    public Boolean getDone()
    {
        return done;
    }

    public static class Builder
    {
        private String name;
        private String summary;
        private EpicJson.ColorJson color;
        private Boolean done;

        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        public Builder setSummary(String summary)
        {
            this.summary = summary;
            return this;
        }

        public Builder setColor(EpicJson.ColorJson color)
        {
            this.color = color;
            return this;
        }

        public Builder setDone(Boolean done)
        {
            this.done = done;
            return this;
        }

        /**
         * Each build makes a new update from the builder's current values, so one builder can give
         * several updates that share earlier settings; markAsDone sets only done.
         */
        public EpicUpdateJson build()
        {
            return new EpicUpdateJson(name, summary, color, done);
        }
    }
}
