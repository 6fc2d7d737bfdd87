/*
 * A web test that creates a Scrum project with sample data through the welcome client, then reads
 * the project's description through the backdoor and checks the product wording. The client is
 * injected, not built in prepare, which only calls the superclass.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;

@Restore ("test-data.zip")
public class SampleProjectSoftwareBrandingTest extends AbstractGreenHopperWebTest
{
    @Inject
    private WelcomeClient welcomeClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
    }

    @Test
    public void createSampleScrumProjectWithSoftwareWording() throws Exception
    {
        // The same key is used to create the project and to look it up afterwards.
        final String PROJECT_KEY = "NPR";

        WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder()
                .withProjectName("New Scrum Project to test Software branding")
                .withKey(PROJECT_KEY)
                .withLead("admin")
                .withPreset("scrum")
                .withSampleData(true).build();

        // Creation must return OK before the description is read back by the same key.
        assertOk(welcomeClient.putCreateProject(createProjectRequest));

        String description = jira.backdoor().project().getProject(PROJECT_KEY).description;

        assertThat("Description contains Software branding", description, containsString("This is a sample Scrum project for JIRA Software"));
    }
}
