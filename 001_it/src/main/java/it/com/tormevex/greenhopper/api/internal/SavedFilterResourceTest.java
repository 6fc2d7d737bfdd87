/*
 * Tests saved-filter search by calling getModel with progressively narrower query strings. Each
 * response must echo the query, and the filter counts are compared across calls: an empty query
 * lists filters, "a" lists fewer, and "aaaaaa" lists none. A malformed pattern still returns OK
 * but carries errors instead of filters.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.SavedFilterClient;
import com.atlassian.functest.greenhopper.rest.internal.model.SavedFilterListModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Restore ("test-data.zip")
public class SavedFilterResourceTest  extends AbstractGreenHopperRestTest
{
    private SavedFilterClient savedFilterClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        savedFilterClient = new SavedFilterClient(getEnvironmentData());
    }

    @Test
    public void testSearch() throws Exception
    {
        // An empty query returns at least one filter, and that count becomes the baseline for the
        // later queries.
        String query = "";
        Response<SavedFilterListModel> model = savedFilterClient.getModel(query);
        assertOk(model);
        assertEquals(query, model.body.query);
        int allCount = model.body.filters.size();
        assertTrue(allCount > 0);
        assertThat(model.body.errors, nullValue());

        query = "a";
        model = savedFilterClient.getModel(query);
        assertOk(model);
        assertEquals(query, model.body.query);
        int aCount = model.body.filters.size();
        // The count must be strictly lower, so the restored data has to hold at least one filter
        // that the query "a" does not match.
        assertTrue(allCount > aCount);
        assertThat(model.body.errors, nullValue());

        query = "aaaaaa";
        model = savedFilterClient.getModel(query);
        assertOk(model);
        assertEquals(query, model.body.query);
        int aaaaaaCount = model.body.filters.size();
        // No filter matches this query, yet the errors field must stay null.
        assertTrue(aaaaaaCount == 0);
        assertThat(model.body.errors, nullValue());

        // This pattern is reported as an error, not as an HTTP failure: the filter list is null,
        // errors are set, and the first error key is expected to be searchName.
        query = "*[*";
        model = savedFilterClient.getModel(query);
        assertOk(model);
        assertThat(model.body.filters, nullValue());
        assertThat(model.body.errors, notNullValue());
        assertEquals("searchName", model.body.errors.errors.keySet().iterator().next());
    }
}
