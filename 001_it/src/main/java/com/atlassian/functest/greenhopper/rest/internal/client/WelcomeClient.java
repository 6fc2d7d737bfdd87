/*
 * Creates a project together with its board in one PUT, sending a CreateProjectRequest that the
 * nested builder fills field by field. createProjectRequestBuilder hands out a fresh builder, and
 * each builder holds its own request.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Creates a project with its board from a preset: {base}/rest/greenhopper/1.0/welcome/createProject. */
public class WelcomeClient extends GreenHopperRestClient<WelcomeClient>
{
    @Inject
    public WelcomeClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public CreateProjectRequestBuilder createProjectRequestBuilder()
    {
        return new CreateProjectRequestBuilder();
    }

    public Response<CreatedProjectAndBoard> putCreateProject(CreateProjectRequest request)
    {
        return put(gh().path("welcome").path("createProject"), request, CreatedProjectAndBoard.class);
    }

    public static class CreateProjectRequest
    {
        /**
         * Fields that a builder never sets stay null, and sampleData stays false.
         */
        public String projectName;
        public String projectKey;
        public String projectLead;
        public String preset;
        public boolean sampleData;
    }

    public static class CreateProjectRequestBuilder
    {
        /**
         * The builder wraps one request object from the start and changes it in place, instead of
         * copying values at build time.
         */
        private final CreateProjectRequest request = new CreateProjectRequest();

        public CreateProjectRequestBuilder withProjectName(String projectName)
        {
            request.projectName = projectName;
            return this;
        }

        public CreateProjectRequestBuilder withKey(String projectKey)
        {
            request.projectKey = projectKey;
            return this;
        }

        public CreateProjectRequestBuilder withLead(String projectLead)
        {
            request.projectLead = projectLead;
            return this;
        }

        public CreateProjectRequestBuilder withPreset(String preset)
        {
            request.preset = preset;
            return this;
        }

        public CreateProjectRequestBuilder withSampleData(boolean sampleData)
        {
            request.sampleData = sampleData;
            return this;
        }

        public CreateProjectRequest build()
        {
            // The same instance is returned on every call, so a with call made after build still
            // changes the request already handed out.
            return request;
        }
    }
}
