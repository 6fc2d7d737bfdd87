/*
 * Collects query parameters for paged reads and adds them to a Jersey resource. Each factory
 * starts from an empty set, and EpicClient and SprintClient pass the result to applyTo before
 * sending a GET.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.sun.jersey.api.client.WebResource;

import java.util.LinkedHashMap;
import java.util.Map;

/** The query parameters of a paged public-API call: startAt, maxResults and any filter. */
public class PageQueryParams
{
    /**
     * Insertion order is kept, so parameters reach the URL in the order they were put; a repeated
     * name keeps one value, the last one put.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    private PageQueryParams()
    {
    }

    /** No parameter: the host's default page. */
    public static PageQueryParams all()
    {
        return new PageQueryParams();
    }

    public static PageQueryParams pagination(int startAt, int maxResults)
    {
        final PageQueryParams page = new PageQueryParams();
        page.params.put("startAt", String.valueOf(startAt));
        page.params.put("maxResults", String.valueOf(maxResults));
        return page;
    }

    public static PageQueryParams param(String name, String value)
    {
        final PageQueryParams page = new PageQueryParams();
        page.params.put(name, value);
        return page;
    }

    public static PageQueryParams params(Map<String, ?> values)
    {
        final PageQueryParams page = new PageQueryParams();
        // Each value becomes text by String.valueOf, so 50 gives "50" and null gives "null".
        values.forEach((name, value) -> page.params.put(name, String.valueOf(value)));
        return page;
    }

    /** The resource with these parameters added to its query. */
    public WebResource applyTo(WebResource resource)
    {
        WebResource result = resource;
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            // queryParam returns a new resource rather than changing the given one, so reassigning
            // carries each added parameter forward.
            result = result.queryParam(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
