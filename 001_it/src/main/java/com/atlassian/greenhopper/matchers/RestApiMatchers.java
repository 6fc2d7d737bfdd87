/*
 * Factories for Hamcrest matchers over the public REST beans and raw responses: boards, sprints,
 * epics, issues, pages, ECMAScript date text, error answers and workflow transitions. Each factory
 * returns a new anonymous matcher that captures its arguments, mostly comparing them with
 * Objects.equals so that nulls compare as plain values. Some build on others: the SprintJson
 * overload delegates to the id-and-name one, and the done-aware epic matcher joins the id-and-name
 * matcher with a done check through allOf.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.functest.greenhopper.rest.api.bean.BoardJson;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkTransitionsResponse;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.issue.IssueBean;
import com.atlassian.jira.testkit.client.restclient.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.hamcrest.TypeSafeMatcher;

/** Matchers of the public API's beans and answers. */
public final class RestApiMatchers
{
    /** ECMAScript's date-time text: 2015-04-01T12:00:00.000+02:00 (or Z, or +0200). */
    private static final Pattern ECMA_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}(Z|[+-]\\d{2}:?\\d{2})");

    private RestApiMatchers()
    {
    }

    /**
     * All three fields must match; a null argument matches only a board whose value is null too,
     * so it does not act as a wildcard.
     */
    public static Matcher<BoardJson> isBoard(final Long id, final String name, final String type)
    {
        return new TypeSafeMatcher<BoardJson>()
        {
            @Override
            protected boolean matchesSafely(BoardJson board)
            {
                return Objects.equals(id, board.getId()) && Objects.equals(name, board.getName()) && Objects.equals(type, board.getType());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("a board with id ").appendValue(id).appendText(", name ").appendValue(name)
                        .appendText(" and type ").appendValue(type);
            }
        };
    }

    /**
     * Only id and name are checked; any other sprint field is ignored.
     */
    public static Matcher<SprintJson> isSprint(final Long id, final String name)
    {
        return new TypeSafeMatcher<SprintJson>()
        {
            @Override
            protected boolean matchesSafely(SprintJson sprint)
            {
                return Objects.equals(id, sprint.getId()) && Objects.equals(name, sprint.getName());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("a sprint with id ").appendValue(id).appendText(" and name ").appendValue(name);
            }
        };
    }

    /**
     * Takes the id and name from the expected bean once, when the matcher is built, so later
     * changes to that bean are not seen.
     */
    public static Matcher<SprintJson> isSprint(SprintJson expected)
    {
        return isSprint(expected.getId(), expected.getName());
    }

    public static Matcher<EpicJson> isEpic(final Long id, final String name)
    {
        return new TypeSafeMatcher<EpicJson>()
        {
            @Override
            protected boolean matchesSafely(EpicJson epic)
            {
                return Objects.equals(id, epic.getId()) && Objects.equals(name, epic.getName());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("an epic with id ").appendValue(id).appendText(" and name ").appendValue(name);
            }
        };
    }

    /**
     * allOf makes a failure message list both the identity expectation and the done flag;
     * Boolean.valueOf(done).equals means a null done value from the epic never matches.
     */
    public static Matcher<EpicJson> isEpic(final Long id, final String name, final boolean done)
    {
        return Matchers.allOf(isEpic(id, name), new TypeSafeMatcher<EpicJson>()
        {
            @Override
            protected boolean matchesSafely(EpicJson epic)
            {
                return Boolean.valueOf(done).equals(epic.isDone());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("done ").appendValue(done);
            }
        });
    }

    /** The epic the host made for this create answer: same id and key. */
    public static Matcher<EpicJson> isEpic(final IssueCreateResponse created)
    {
        return new TypeSafeMatcher<EpicJson>()
        {
            @Override
            protected boolean matchesSafely(EpicJson epic)
            {
                // The create answer carries the id as text, so the epic's id is turned into a
                // string first, e.g. id 10042 matches created.id "10042"; an epic with a null id
                // fails.
                return epic.getId() != null && epic.getId().toString().equals(created.id) && Objects.equals(created.key, epic.getKey());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("an epic with id ").appendValue(created.id).appendText(" and key ").appendValue(created.key);
            }
        };
    }

    /** The issue the host made for this create answer: same id and key. */
    public static Matcher<IssueBean> isIssue(final IssueCreateResponse created)
    {
        return new TypeSafeMatcher<IssueBean>()
        {
            @Override
            protected boolean matchesSafely(IssueBean issue)
            {
                return Objects.equals(created.id, issue.getId()) && Objects.equals(created.key, issue.getKey());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("an issue with id ").appendValue(created.id).appendText(" and key ").appendValue(created.key);
            }
        };
    }

    public static Matcher<IssueBean> isIssue(final String key)
    {
        return new TypeSafeMatcher<IssueBean>()
        {
            @Override
            protected boolean matchesSafely(IssueBean issue)
            {
                return Objects.equals(key, issue.getKey());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("an issue with key ").appendValue(key);
            }
        };
    }

    /** A page: startAt, total (null: not checked), maxResults, isLast and its values. */
    public static <T> Matcher<PageJson<T>> isPage(final Long startAt, final Long total, final int maxResults, final boolean isLast,
            final Matcher<? super List<T>> values)
    {
        return new TypeSafeDiagnosingMatcher<PageJson<T>>()
        {
            @Override
            protected boolean matchesSafely(PageJson<T> page, Description mismatch)
            {
                // Collects every differing property instead of stopping at the first, so one
                // failure message shows them all, e.g. "had startAt 50, isLast false".
                final List<String> wrong = new ArrayList<>();
                if (!Objects.equals(startAt, page.getStartAt()))
                {
                    wrong.add("startAt " + page.getStartAt());
                }
                // A null expected total skips this check entirely, whereas a null startAt still
                // requires the page's startAt to be null.
                if (total != null && !Objects.equals(total, page.getTotal()))
                {
                    wrong.add("total " + page.getTotal());
                }
                if (!Objects.equals(maxResults, page.getMaxResults()))
                {
                    wrong.add("maxResults " + page.getMaxResults());
                }
                // A null isLast from the page counts as a difference.
                if (!Objects.equals(isLast, page.isLast()))
                {
                    wrong.add("isLast " + page.isLast());
                }
                // The values are printed as they are; the inner matcher's own mismatch description
                // is not used.
                if (!values.matches(page.getValues()))
                {
                    wrong.add("values " + page.getValues());
                }
                // Written on every call; Hamcrest shows it only after a failed match, when
                // describeMismatch calls this method again with a real description.
                mismatch.appendText("had " + String.join(", ", wrong));
                return wrong.isEmpty();
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("a page with startAt ").appendValue(startAt).appendText(", total ").appendValue(total)
                        .appendText(", maxResults ").appendValue(maxResults).appendText(", isLast ").appendValue(isLast)
                        .appendText(" and values ").appendDescriptionOf(values);
            }
        };
    }

    /** The first page, the last one, and nothing on it. */
    public static <T> Matcher<PageJson<T>> isEmptyPage(Class<T> valueType)
    {
        return new TypeSafeMatcher<PageJson<T>>()
        {
            @Override
            protected boolean matchesSafely(PageJson<T> page)
            {
                // Requires startAt 0, isLast true and a non-null, empty values list; total and
                // maxResults are not checked, and valueType only feeds the description.
                return Objects.equals(0L, page.getStartAt()) && Boolean.TRUE.equals(page.isLast())
                        && page.getValues() != null && page.getValues().isEmpty();
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("an empty page of " + valueType.getSimpleName());
            }
        };
    }

    /** Date-time text in ECMAScript's format. */
    public static Matcher<Object> isDateInEcmaFormat()
    {
        return new TypeSafeMatcher<Object>()
        {
            @Override
            protected boolean matchesSafely(Object date)
            {
                // Any object is tested through its toString, and matches() needs the whole text to
                // fit, so text lacking the three millisecond digits, or with a space in place of
                // T, fails.
                return ECMA_DATE.matcher(date.toString()).matches();
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("a date like 2015-04-01T12:00:00.000+02:00");
            }
        };
    }

    /** A failed answer one of whose error messages (or field errors) matches. */
    public static Matcher<Response> containsErrorThat(final Matcher<String> error)
    {
        return new TypeSafeMatcher<Response>()
        {
            @Override
            protected boolean matchesSafely(Response response)
            {
                // An answer without an error entity fails the match.
                if (response.entity == null)
                {
                    return false;
                }
                // General messages and the values of field errors are searched together, so a
                // field error {name: "required"} matches containsString("required").
                final List<String> messages = new ArrayList<>(response.entity.errorMessages);
                messages.addAll(response.entity.errors.values());
                return messages.stream().anyMatch(error::matches);
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("an answer with an error that is ").appendDescriptionOf(error);
            }
        };
    }

    /** A workflow transition equal, field by field, to the expected one. */
    public static Matcher<WorkTransitionsResponse.WorkTransitionEntry> isWorkTransitionEntry(final WorkTransitionsResponse.WorkTransitionEntry expected)
    {
        return new TypeSafeMatcher<WorkTransitionsResponse.WorkTransitionEntry>()
        {
            @Override
            protected boolean matchesSafely(WorkTransitionsResponse.WorkTransitionEntry entry)
            {
                // Compares every field by reflection, including superclass fields, so a field
                // added to the entry class is compared too; EqualsBuilder leaves transient fields
                // out by default.
                return EqualsBuilder.reflectionEquals(expected, entry);
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendValue(expected);
            }
        };
    }
}
