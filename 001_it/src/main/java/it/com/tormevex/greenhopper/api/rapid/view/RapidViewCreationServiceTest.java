/*
 * Exposes rapid view creation and configuration checks as JUnit tests, each forwarding to the
 * same-named method on an injected executer that holds the actual steps and assertions. The data
 * in test-data.zip is restored for the class, and prepare adds nothing beyond the superclass
 * setup. The tests cover creating views, status mappings, quick filters, swimlanes and the
 * statistics field, including cases with a missing name, user, filter or view, duplicates, and
 * broken JQL.
 */
package it.com.tormevex.greenhopper.api.rapid.view;

import com.atlassian.greenhopper.client.rapid.view.RapidViewCreationServiceTestExecuter;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;

import it.com.tormevex.greenhopper.AbstractRemoteExecutorTest;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Names the archive the Jira instance is restored from before these tests run.
 */
@RestoreOnce("test-data.zip")
public class RapidViewCreationServiceTest extends AbstractRemoteExecutorTest
{
    @Autowired
    private RapidViewCreationServiceTestExecuter delegate;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
    }

    @Test
    public void testCreateRapidView() throws Exception
    {
        delegate.testCreateRapidView();
    }

    @Test
    public void testCreateRapidViewNoName() throws Exception
    {
        // The No* variants delegate checks for a missing name, user, filter or view; which failure
        // counts as correct is decided by the delegate.
        delegate.testCreateRapidViewNoName();
    }

    @Test
    public void testCreateRapidViewNoUser() throws Exception
    {
        delegate.testCreateRapidViewNoUser();
    }

    @Test
    public void testCreateRapidViewNoFilter() throws Exception
    {
        delegate.testCreateRapidViewNoFilter();
    }

    @Test
    public void testSetStatusMappings() throws Exception
    {
        delegate.testSetStatusMappings();
    }

    @Test
    public void testSetStatusMappingsDuplicateStatuses() throws Exception
    {
        delegate.testSetStatusMappingsDuplicateStatuses();
    }

    @Test
    public void testSetQuickfilters() throws Exception
    {
        delegate.testSetQuickfilters();
    }

    @Test
    public void testSetQuickfiltersNoUser() throws Exception
    {
        delegate.testSetQuickfiltersNoUser();
    }

    @Test
    public void testSetQuickfiltersNoView() throws Exception
    {
        delegate.testSetQuickfiltersNoView();
    }

    @Test
    public void testSetSwimlanes() throws Exception
    {
        delegate.testSetSwimlanes();
    }

    @Test
    public void testSetSwimlanesNoUser() throws Exception
    {
        delegate.testSetSwimlanesNoUser();
    }

    @Test
    public void testSetSwimlanesNoView() throws Exception
    {
        delegate.testSetSwimlanesNoView();
    }

    @Test
    public void testSetSwimlanesDuplicateDefaultLane() throws Exception
    {
        delegate.testSetSwimlanesDuplicateDefaultLane();
    }

    @Test
    public void testSetStatisticsField() throws Exception
    {
        delegate.testSetStatisticsField();
    }

    @Test
    public void testSetQuickfiltersBrokenJql() throws Exception
    {
        // The broken JQL checks for quick filters and swimlanes go through the delegate like every
        // other case here.
        delegate.testSetQuickfiltersBrokenJql();
    }

    @Test
    public void testSetSwimlanesBrokenJql() throws Exception
    {
        delegate.testSetSwimlanesBrokenJql();
    }
}
