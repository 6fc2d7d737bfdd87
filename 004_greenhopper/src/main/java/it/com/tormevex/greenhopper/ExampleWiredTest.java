package it.com.tormevex.greenhopper;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * <p>Example atlassian plugins test to prove WIRED framework works.</p>
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class ExampleWiredTest {

    private RankService rankService;

    /**
     * The test runner supplies the RankService through this constructor, so the test has no
     * no-argument constructor.
     */
    public ExampleWiredTest(RankService rankService) {
        this.rankService = rankService;
    }

    @Test
    public void example() {

        // Let's ask the RankService for the default rank field and ensure we get one that we can assume is present
        ServiceOutcome<CustomField> defaultRankField = rankService.getDefaultRankField();
        // Check validity before get(), so a failed lookup is reported as its own assertion failure
        // rather than as a null value.
        Assert.assertTrue(defaultRankField.isValid());
        Assert.assertNotNull(defaultRankField.get());
    }

}
