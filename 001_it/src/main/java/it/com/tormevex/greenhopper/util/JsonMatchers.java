/*
 * Builds Hamcrest matchers over org.json objects in two steps. hasField keeps a field name in a
 * builder, and equalTo turns it into a TypeSafeMatcher. TypeSafeMatcher turns away null and
 * non-JSONObject values before matchesSafely runs.
 */
package it.com.tormevex.greenhopper.util;

import java.util.Objects;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.json.JSONObject;

/** Matchers of JSON objects, such as a webhook's payload. */
public final class JsonMatchers
{
    private JsonMatchers()
    {
    }

    /** Starts a matcher of the named field: hasField("webhookEvent").equalTo("board_created"). */
    public static FieldMatcherBuilder hasField(String field)
    {
        return new FieldMatcherBuilder(field);
    }

    public static final class FieldMatcherBuilder
    {
        private final String field;

        private FieldMatcherBuilder(String field)
        {
            this.field = field;
        }

        /** The object has the field, and its value equals the given one. */
        public Matcher<JSONObject> equalTo(final Object expected)
        {
            return new TypeSafeMatcher<JSONObject>()
            {
                @Override
                protected boolean matchesSafely(JSONObject object)
                {
                    // has() is checked first because JSONObject.get throws on a missing field.
                    // Objects.equals also compares types, so an Integer 1 does not equal a Long 1.
                    return object.has(field) && Objects.equals(expected, object.get(field));
                }

                @Override
                public void describeTo(Description description)
                {
                    description.appendText("a JSON object whose field ").appendValue(field).appendText(" is ").appendValue(expected);
                }

                @Override
                protected void describeMismatchSafely(JSONObject object, Description mismatch)
                {
                    // opt returns null for a missing field, so the message reads "was null in
                    // {...}" followed by the whole object.
                    mismatch.appendText("was ").appendValue(object.opt(field)).appendText(" in ").appendText(object.toString());
                }
            };
        }
    }
}
