/*
 * Supplies Hamcrest matchers for entity properties returned by the property REST clients. One
 * matches a whole property by key and JSON value; the other matches an entry in a list of property
 * keys.
 */
package it.com.tormevex.greenhopper.util;

import com.atlassian.functest.greenhopper.rest.api.AbstractPropertyClient;
import com.atlassian.functest.greenhopper.rest.api.AbstractPropertyClient.EntityPropertyKeys.EntityPropertyKey;
import com.atlassian.jira.util.json.JSONObject;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class EntityPropertyMatchers {

    /**
     * Matches only when the key is equal and the property's value, turned into a JSONObject, is
     * equal to the expected object by JSONObject's equals.
     */
    public static Matcher<AbstractPropertyClient.EntityProperty> propertyMatcher(final String propertyKey, final JSONObject value) {
        return new TypeSafeMatcher<AbstractPropertyClient.EntityProperty>() {
            @Override
            protected boolean matchesSafely(final AbstractPropertyClient.EntityProperty entityProperty) {
                return entityProperty.key.equals(propertyKey) && new JSONObject(entityProperty.value).equals(value);
            }

            @Override
            public void describeTo(final Description description) {
                description
                        .appendText("Expected property with property-key")
                        .appendValue(propertyKey)
                        .appendText("and value")
                        .appendValue(value);
            }
        };
    }

    /**
     * Matches only when the key is equal and the entry's self string ends with that key; for
     * example, key foo needs a self value whose last characters are foo.
     */
    public static Matcher<EntityPropertyKey> propertyKey(final String propertyKey) {
        return new TypeSafeMatcher<EntityPropertyKey>() {
            @Override
            protected boolean matchesSafely(final EntityPropertyKey issuePropertyKey) {
                return issuePropertyKey.key.equals(propertyKey) && issuePropertyKey.self.endsWith(propertyKey);
            }

            @Override
            public void describeTo(final Description description) {
                description
                        .appendText("List does not contain property with key")
                        .appendValue(propertyKey);
            }
        };
    }
}
