/*
 * Adds Spring test-context setup to a REST test base: before each test it runs the parent's setup,
 * then has a lazily created TestContextManager prepare this instance from the spring-test.xml
 * context.
 */
package it.com.tormevex.greenhopper;

import org.junit.Before;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestContextManager;

@ContextConfiguration (locations = { "classpath:spring-test.xml" })
public abstract class AbstractRemoteExecutorTest extends AbstractGreenHopperRestTest
{
    private TestContextManager testContextManager;

    @Before
    @Override
    public void prepare() {
        super.prepare();
        if (testContextManager == null)
        {
            testContextManager = new TestContextManager(getClass());
        }
        try
        {
            // Spring processes this instance with the context from @ContextConfiguration, resolved
            // for the runtime subclass.
            testContextManager.prepareTestInstance(this);
        }
        catch (Exception e)
        {
            // Wrapped so the overriding prepare needs no throws clause, and the test fails with
            // the original cause attached.
            throw new RuntimeException(e);
        }
    }
}
