/*
 * Saves quick edit settings and reads them back, checking that the issue type, the quick form flag
 * and the field count return as stored.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.UserDataClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.QuickEditSettings;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the Quick Edit UserDataResource resource
 */
@Restore ("test-data.zip")
public class UserDataResourceTest extends AbstractGreenHopperRestTest
{
    private UserDataClient userDataClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        userDataClient = new UserDataClient(getEnvironmentData());
    }

    @Test
    public void testSettingQuickCreateSettings()
    {
        //Arrange
        List<String> fields = new ArrayList<String>();
        fields.add("field1");
        fields.add("field2");
        fields.add("field3");

        //Act
        Response<QuickEditSettings> response = userDataClient.putQuickEditSettings(String.valueOf(6L), fields, true);

        ResponseStatusCodeMatcher.assertOk(response);

        //Assert
        Response<QuickEditSettings> defaults = userDataClient.getQuickEditSettings();

        ResponseStatusCodeMatcher.assertOk(defaults);

        QuickEditSettings settings = defaults.body;

        Assert.assertThat(settings.issueTypeId, Is.is(String.valueOf(6L)));
        Assert.assertThat(settings.useQuickForm, Is.is(true));
        // Only the number of fields is checked, not their names or order.
        Assert.assertThat(settings.fields.size(), Is.is(3));
    }
}
