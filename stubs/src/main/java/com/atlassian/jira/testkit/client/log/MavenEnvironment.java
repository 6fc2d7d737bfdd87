/*
 * Replacement, written for this suite, of the test-kit client's view of the Maven build (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.log;

import java.io.File;

public final class MavenEnvironment
{
    private MavenEnvironment()
    {
    }

    /**
     * The build's output folder: the system property "project.build.directory" when the build sets
     * it, else "target" under the module folder Maven runs the tests in ("basedir", or the working folder).
     */
    public static String getMavenAwareOutputDir()
    {
        final String buildDirectory = System.getProperty("project.build.directory");
        if (buildDirectory != null && !buildDirectory.isEmpty())
        {
            return buildDirectory;
        }
        return new File(System.getProperty("basedir", System.getProperty("user.dir")), "target").getAbsolutePath();
    }
}
