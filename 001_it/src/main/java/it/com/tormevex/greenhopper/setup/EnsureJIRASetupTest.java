package it.com.tormevex.greenhopper.setup;

import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Assert;
import org.junit.Test;

/**
 * Restores the shared test data for the tests that run after this one. The test body itself checks
 * nothing.
 */
@Restore (value = "test-data.zip")
public class EnsureJIRASetupTest extends AbstractGreenHopperWebTest
{
    /**
     * This is a dummy test so that the test data gets restored.
     */
    @Test
    public void dummyTestToRestoreData()
    {
        Assert.assertTrue("Is true really really true?", true);
    }
}
