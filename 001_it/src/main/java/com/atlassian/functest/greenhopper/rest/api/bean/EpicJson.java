/*
 * Decodes an epic from the public API, with its colour as a nested key object; Bean equality
 * compares every field, the nested colour included.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;


/** An epic of the public API: {"id","key","self","name","summary","color":{"key"},"done"}. */
public class EpicJson extends Bean
{
    private Long id;
    private String key;
    private String self;
    private String name;
    private String summary;
    private ColorJson color;
    private Boolean done;

    public Long getId()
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

    public String getName()
    {
        return name;
    }

    public String getSummary()
    {
        return summary;
    }

    public ColorJson getColor()
    {
        return color;
    }

    /**
     * Boolean rather than boolean, so an absent done stays null instead of reading as false;
     * unboxing that null in a condition throws.
     */
    public Boolean isDone()
    {
        return done;
    }

    /** An epic's colour, by key such as "color_4". */
    public static class ColorJson extends Bean
    {
        private String key;

        /**
         * The empty constructor leaves key null for decoding; the keyed one makes a colour to send
         * in an EpicUpdateJson.
         */
        public ColorJson()
        {
        }

        public ColorJson(String key)
        {
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }
    }
}
