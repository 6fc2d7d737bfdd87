/*
 * Hamcrest matcher that parses a URL string and accepts it only when its path ends in
 * /RapidBoard.jspa and its query names the expected board, project key, reporting view and report.
 * isAgileReport is the factory tests call, and describeTo words the expectation for failure
 * messages.
 */
package com.atlassian.greenhopper.matchers;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/** A board's report page URL: RapidBoard.jspa?rapidView={board}&projectKey={key}&view=reporting&chart={report}. */
public class AgileReportUrlMatcher extends TypeSafeMatcher<String>
{
    private final String projectKey;
    private final Long boardId;
    private final String reportId;

    public AgileReportUrlMatcher(String projectKey, Long boardId, String reportId)
    {
        this.projectKey = projectKey;
        this.boardId = boardId;
        this.reportId = reportId;
    }

    public static Matcher<String> isAgileReport(String projectKey, Long boardId, String reportId)
    {
        return new AgileReportUrlMatcher(projectKey, boardId, reportId);
    }

    @Override
    protected boolean matchesSafely(String url)
    {
        // Trimming first keeps surrounding whitespace from making URI.create throw; text that is
        // still not a valid URI throws IllegalArgumentException instead of failing the match.
        final URI uri = URI.create(url.trim());
        if (uri.getPath() == null || !uri.getPath().endsWith("/RapidBoard.jspa"))
        {
            return false;
        }
        final Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null)
        {
            for (String pair : uri.getQuery().split("&"))
            {
                final int equals = pair.indexOf('=');
                // A pair without '=' maps to an empty value, a repeated name keeps its last value,
                // and values stay undecoded, so chart=a%20b compares as "a%20b".
                query.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
            }
        }
        // The board id is compared as text, so 42L needs rapidView=42; a null boardId would expect
        // the text "null".
        return String.valueOf(boardId).equals(query.get("rapidView")) && projectKey.equals(query.get("projectKey"))
                && "reporting".equals(query.get("view")) && reportId.equals(query.get("chart"));
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("the URL of report ").appendValue(reportId).appendText(" of board ").appendValue(boardId)
                .appendText(" in project ").appendValue(projectKey);
    }
}
