/*
 * Integration test that reads the custom fields, issue types and issue link type managed by the
 * server through three REST clients, and compares their names with fixed expected values. The data
 * set is restored once for the whole class. prepare overrides the inherited set-up and calls it
 * first, then builds the clients and logs admin in through websudo, all before the test body sends
 * any request. A single test runs the three checks one after another.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.api.ManagedCustomFields;
import com.atlassian.functest.greenhopper.rest.api.ManagedCustomFieldsClient;
import com.atlassian.functest.greenhopper.rest.api.ManagedIssueLinkTypes;
import com.atlassian.functest.greenhopper.rest.api.ManagedIssueLinkTypesClient;
import com.atlassian.functest.greenhopper.rest.api.ManagedIssueTypes;
import com.atlassian.functest.greenhopper.rest.api.ManagedIssueTypesClient;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests that the custom fields and issue types have been created/found at startup.
 */
@RestoreOnce("test-data.zip")
public class ManagedValuesTest extends AbstractGreenHopperRestTest {
    private ManagedCustomFieldsClient managedCustomFieldsClient;
    private ManagedIssueTypesClient managedIssueTypesClient;
    private ManagedIssueLinkTypesClient managedIssueLinkTypesClient;

    /**
     * The inherited prepare runs first, so the base class's own set-up is done before the clients
     * and the websudo login below.
     */
    @Override
    @Before
    public void prepare() {
        super.prepare();
        managedCustomFieldsClient = new ManagedCustomFieldsClient(getEnvironmentData());
        managedIssueTypesClient = new ManagedIssueTypesClient(getEnvironmentData());
        managedIssueLinkTypesClient = new ManagedIssueLinkTypesClient(getEnvironmentData());

        // The websudo login for admin happens once per test, before any of the three getManaged
        // calls.
        backdoor().websudo().loginAs("admin");
    }

    /**
     * All checks share one test method, so the first failing assertion ends it and the later
     * groups go unchecked in that run.
     */
    @Test
    public void testValues() {
        testCustomFields();
        testIssueTypes();
        testIssueLinkTypes();
    }

    private void testCustomFields() {
        // assertOk checks the response status before returning the body. The explicit type
        // argument fixes the body type so that its field names can be read directly.
        ManagedCustomFields values = ResponseStatusCodeMatcher.<ManagedCustomFields>assertOk(managedCustomFieldsClient.getManagedCustomFields());

        Assert.assertThat(values.storyPointsField.name, Matchers.is("Story Points"));
        Assert.assertThat(values.epicNameField.name, Matchers.is("Epic Name"));
        Assert.assertThat(values.epicLinkField.name, Matchers.is("Epic Link"));

        // different JIRA versions use different spelling
        Assert.assertThat(values.epicColorField.name, Matchers.anyOf(Matchers.is("Epic Colour"),Matchers.is("Epic Color")));
        // Epic Status and Sprint are compared by exact name, with no spelling alternatives.
        Assert.assertThat(values.epicStatusField.name, Matchers.is("Epic Status"));
        Assert.assertThat(values.sprintField.name, Matchers.is("Sprint"));

    }

    private void testIssueTypes() {
        // Issue types expose their names through getName(), not through a public name field like
        // the custom fields.
        ManagedIssueTypes values = ResponseStatusCodeMatcher.<ManagedIssueTypes>assertOk(managedIssueTypesClient.getManagedIssueTypes());

        Assert.assertThat(values.storyIssueType.getName(), Matchers.is("Story"));
        Assert.assertThat(values.epicIssueType.getName(), Matchers.is("Epic"));
    }

    private void testIssueLinkTypes() {
        ManagedIssueLinkTypes values = ResponseStatusCodeMatcher.<ManagedIssueLinkTypes>assertOk(managedIssueLinkTypesClient.getManagedIssueLinkTypes());

        // Only the epic link type is checked, and its name is read through a name() accessor.
        Assert.assertThat(values.epicLinkType.name(), Matchers.is("Epic-Story Link"));
    }
}
