/*
 * Replacement, written for this suite, of the test-kit client's REST answer (outside code that no
 * registry serves): the status code, the parsed errors of a failed call and the parsed body of a
 * successful one.
 */
package com.atlassian.jira.testkit.client.restclient;

public class Response<T>
{
    public final int statusCode;
    public final Errors entity;
    public final T body;

    public Response(int statusCode, Errors entity)
    {
        this(statusCode, entity, null);
    }

    public Response(int statusCode, Errors entity, T body)
    {
        this.statusCode = statusCode;
        this.entity = entity;
        this.body = body;
    }

    @Override
    public String toString()
    {
        return "Response{statusCode=" + statusCode + ", errorMessages=" + (entity == null ? null : entity.errorMessages)
                + ", errors=" + (entity == null ? null : entity.errors) + ", body=" + body + "}";
    }
}
