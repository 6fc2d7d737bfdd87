/*
 * Hamcrest matcher over a REST response that compares only its status code, with shared constants
 * for the common codes. The static assert helpers run MatcherAssert.assertThat with one of those
 * constants, which throws AssertionError on a mismatch, and only then return the response body. A
 * test thus checks the status and reads the parsed body in one step.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.jira.testkit.client.restclient.Response;

import org.hamcrest.Description;
import org.hamcrest.MatcherAssert;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a REST answer by its HTTP status code; the assertX helpers fail the test on any other
 * status and give back the parsed body.
 */
public class ResponseStatusCodeMatcher extends TypeSafeMatcher<Response>
{
    /**
     * These instances hold only final fields, so one constant serves every test; the name only
     * feeds the description text.
     */
    public static final ResponseStatusCodeMatcher OK = new ResponseStatusCodeMatcher(200, "OK");
    public static final ResponseStatusCodeMatcher CREATED = new ResponseStatusCodeMatcher(201, "CREATED");
    public static final ResponseStatusCodeMatcher NO_CONTENT = new ResponseStatusCodeMatcher(204, "NO CONTENT");
    public static final ResponseStatusCodeMatcher BAD_REQUEST = new ResponseStatusCodeMatcher(400, "BAD REQUEST");
    public static final ResponseStatusCodeMatcher UNAUTHORIZED = new ResponseStatusCodeMatcher(401, "UNAUTHORIZED");
    public static final ResponseStatusCodeMatcher FORBIDDEN = new ResponseStatusCodeMatcher(403, "FORBIDDEN");
    public static final ResponseStatusCodeMatcher NOT_FOUND = new ResponseStatusCodeMatcher(404, "NOT FOUND");
    public static final ResponseStatusCodeMatcher INTERNAL_SERVER_ERROR = new ResponseStatusCodeMatcher(500, "INTERNAL SERVER ERROR");

    private final int statusCode;
    private final String name;

    public ResponseStatusCodeMatcher(int statusCode, String name)
    {
        this.statusCode = statusCode;
        this.name = name;
    }

    @Override
    protected boolean matchesSafely(Response response)
    {
        return response.statusCode == statusCode;
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a response with status " + statusCode + " " + name);
    }

    @Override
    protected void describeMismatchSafely(Response response, Description mismatch)
    {
        // Prints the whole response value rather than only its code, so the failure shows what
        // actually came back.
        mismatch.appendText("was ").appendValue(response);
    }

    /**
     * The body is returned only after the assertion passes; on a wrong status the AssertionError
     * propagates and nothing is returned.
     */
    private static <T> T check(Response<T> response, ResponseStatusCodeMatcher matcher)
    {
        MatcherAssert.assertThat(response, matcher);
        return response.body;
    }

    public static <T> T assertOk(Response<T> response)
    {
        return check(response, OK);
    }

    public static <T> T assertCreated(Response<T> response)
    {
        return check(response, CREATED);
    }

    public static <T> T assertNoContent(Response<T> response)
    {
        return check(response, NO_CONTENT);
    }

    public static <T> T assertBadRequest(Response<T> response)
    {
        return check(response, BAD_REQUEST);
    }

    public static <T> T assertUnauthorized(Response<T> response)
    {
        return check(response, UNAUTHORIZED);
    }

    public static <T> T assertForbidden(Response<T> response)
    {
        return check(response, FORBIDDEN);
    }

    public static <T> T assertNotFound(Response<T> response)
    {
        return check(response, NOT_FOUND);
    }

    /** Fails on a 400 answer only; any other status passes. */
    public static <T> T assertNotBad(Response<T> response)
    {
        // Negating BAD_REQUEST lets 200, 404 or 500 all pass, and the body is returned whatever it
        // holds.
        MatcherAssert.assertThat(response, org.hamcrest.Matchers.not(BAD_REQUEST));
        return response.body;
    }
}
