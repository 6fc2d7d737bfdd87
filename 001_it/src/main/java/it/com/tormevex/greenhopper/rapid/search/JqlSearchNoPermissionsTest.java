/*
 * Reruns the epic-link and sprint JQL tests of JqlSearchTest as user "test" instead of the
 * parent's user.
 */
package it.com.tormevex.greenhopper.rapid.search;

import com.atlassian.integrationtesting.runner.restore.Restore;

@Restore(value = "test-data.zip")
public class JqlSearchNoPermissionsTest extends JqlSearchTest
{
    /**
     * The parent's tests use this name for their searches; each override below only delegates.
     */
    @Override
    protected String getUserName()
    {
        return "test";
    }

    @Override
    public void testEpicLinkJql()
    {
        super.testEpicLinkJql();
    }

    @Override
    public void testSprintSearchJql()
    {
        super.testSprintSearchJql();
    }

    @Override
    public void testFutureSprintsJql()
    {
        super.testFutureSprintsJql();
    }

    @Override
    public void testOpenSprintsJql()
    {
        super.testOpenSprintsJql();
    }

    @Override
    public void testClosedSprintsJql()
    {
        super.testClosedSprintsJql();
    }

}
