/*
 * Runs rank service tests by handing each JUnit test to the injected RankTestExecuter method of
 * the same name, after the test-data archive is restored. The class implements the same interface,
 * so each of its test methods mirrors one method of that interface and adds nothing of its own.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.greenhopper.client.rank.RankTestExecuter;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractRemoteExecutorTest;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

@Restore ("test-data.zip")
public class RankServiceTest extends AbstractRemoteExecutorTest implements RankTestExecuter {

    @Autowired
    private RankTestExecuter rankTestSupport;

    @Test
    @Override
    public void testIsRankField() {
        rankTestSupport.testIsRankField();
    }

    @Test
    @Override
    public void testRankLast() throws Exception {
        rankTestSupport.testRankLast();
    }

    @Test
    @Override
    public void testRankFirst() throws Exception {
        rankTestSupport.testRankFirst();
    }

    @Test
    @Override
    public void testRankAfter() throws Exception {
        rankTestSupport.testRankAfter();
    }

    @Test
    @Override
    public void testRankBefore() throws Exception {
        rankTestSupport.testRankBefore();
    }

    @Test
    @Override
    public void testCompareIssues() throws Exception {
        rankTestSupport.testCompareIssues();
    }
}
