package com.atlassian.functest.greenhopper;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.ClientResponse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The test class (or test) runs only against a host whose version lies in this range; otherwise it is skipped. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RunWithJiraVersion
{
    /** Lowest version that runs, inclusive; empty for none. */
    String minVersion() default "";

    /** Highest version that runs; empty for none. */
    String maxVersion() default "";

    // Whether maxVersion itself runs. A longer version ranks higher, so with max "7.2" a host at
    // "7.2.0" is skipped either way.
    boolean maxInclusive() default true;

    /** The check of the host's version against the annotation, through {@link JiraVersionMatcher}. */
    final class Gate
    {
        private Gate()
        {
        }

        public static boolean isSatisfied(RunWithJiraVersion range, String hostVersion)
        {
            // No annotation always passes. Everything from the first character that is not a digit
            // or a dot is cut, so "7.2.0-SNAPSHOT" compares as "7.2.0", the same as the release.
            return range == null || JiraVersionMatcher.isJiraVersionSatisfied(hostVersion.replaceAll("[^0-9.].*$", ""),
                    range.minVersion(), range.maxVersion(), range.maxInclusive());
        }

        /** Asks the host: GET {base}/rest/api/2/serverInfo -> {"version":"7.2.0",...}. */
        public static String hostVersion(JIRAEnvironmentData environmentData)
        {
            final Response<ServerInfo> answer = new ServerInfoClient(environmentData).get();
            // Fails at once when the body or its version is missing, rather than handing null to
            // the matcher.
            if (answer.body == null || answer.body.version == null)
            {
                throw new IllegalStateException("The host gave no version: " + answer);
            }
            return answer.body.version;
        }

        static class ServerInfo
        {
            /**
             * The only field read from the reply; Gson ignores the other keys.
             */
            String version;
        }

        static class ServerInfoClient extends RestApiClient<ServerInfoClient>
        {
            ServerInfoClient(JIRAEnvironmentData environmentData)
            {
                super(environmentData);
            }

            Response<ServerInfo> get()
            {
                return toResponse(() -> createResource().path("serverInfo").get(ClientResponse.class), ServerInfo.class);
            }
        }
    }
}
