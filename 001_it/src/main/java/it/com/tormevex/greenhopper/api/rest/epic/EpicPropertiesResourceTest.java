/*
 * Checks that the epic properties endpoint reports the ids of the epic issue type, the epic name
 * field, the epic status field and the done status. The expected values are the DefaultDataSet
 * constants. One test calls the endpoint as the client's default user and the other anonymously.
 * Neither test changes any data.
 */
package it.com.tormevex.greenhopper.api.rest.epic;

import com.atlassian.functest.greenhopper.rest.api.EpicPropertiesClient;
import com.atlassian.functest.greenhopper.rest.api.EpicPropertiesModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

@RestoreOnce("test-data.zip")
public class EpicPropertiesResourceTest extends AbstractGreenHopperRestTest {
    /**
     * prepare builds a new client before each test, so the anonymous() switch in one test cannot
     * affect the other.
     */
    EpicPropertiesClient propertiesClient;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        propertiesClient = new EpicPropertiesClient(getEnvironmentData());
    }

    @Test
    public void testReturnsCorrectValuesForEpicProperties() {
        Response<EpicPropertiesModel> response = propertiesClient.getProperties();

        // The status is checked before the body is read, so a failed call is reported here rather
        // than at the field reads.
        ResponseStatusCodeMatcher.assertOk(response);
        EpicPropertiesModel model = response.body;

        assertThat(model.epicTypeId, equalTo(DefaultDataSet.EPIC_ISSUE_TYPE_ID));
        assertThat(model.epicNameField.id, equalTo(DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID));
        assertThat(model.epicStatusField.id, equalTo(DefaultDataSet.EPIC_STATUS_CUSTOM_FIELD_ID));
        assertThat(model.epicDoneStatus.id, equalTo(DefaultDataSet.EPIC_DONE_STATUS_ID));
    }

    @Test
    public void testWorksForAnonymousUser() {
        // anonymous() drops the client's login. The assertions match the logged-in test, so the
        // endpoint must return the same configuration without a user.
        propertiesClient.anonymous();
        Response<EpicPropertiesModel> response = propertiesClient.getProperties();

        ResponseStatusCodeMatcher.assertOk(response);
        EpicPropertiesModel model = response.body;

        assertThat(model.epicTypeId, equalTo(DefaultDataSet.EPIC_ISSUE_TYPE_ID));
        assertThat(model.epicNameField.id, equalTo(DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID));
        assertThat(model.epicStatusField.id, equalTo(DefaultDataSet.EPIC_STATUS_CUSTOM_FIELD_ID));
        assertThat(model.epicDoneStatus.id, equalTo(DefaultDataSet.EPIC_DONE_STATUS_ID));
    }
}
