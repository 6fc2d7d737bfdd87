/*
 * Written for this suite: a JUnit run listener that starts the host's plain stand-in when a test
 * run starts and stops it when the run ends. With -Dstandin=false it starts nothing, so the run
 * goes to the host at host.base.url.
 */
package standin;

import java.io.IOException;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

@RunListener.ThreadSafe
public class StandInRunListener extends RunListener
{
    private HostStandIn standIn;

    @Override
    public void testRunStarted(Description description) throws IOException
    {
        if (Boolean.parseBoolean(System.getProperty("standin", "true")))
        {
            standIn = new HostStandIn().start();
        }
    }

    @Override
    public void testRunFinished(Result result)
    {
        if (standIn != null)
        {
            standIn.stop();
            standIn = null;
        }
    }
}
