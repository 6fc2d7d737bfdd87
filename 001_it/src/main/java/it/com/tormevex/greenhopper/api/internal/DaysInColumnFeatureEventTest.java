/*
 * Switches the global days-in-column setting on or off through the features REST client, then
 * checks that an analytics event was published with the feature key and its new state. Each test
 * runs on restored data with analytics enabled.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAnalytics;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Before;
import org.junit.Test;

@Restore("test-data.zip")
public class DaysInColumnFeatureEventTest extends AbstractGreenHopperWebTest {
    @Inject
    private FeaturesClient featuresClient;

    @Override
    @Before
    public void prepare() {
        super.prepare();
    }

    @Test
    @EnableAnalytics
    public void shouldPublishEventOnToggleEnabledGlobalDaysInColumn() {
        // Execute
        featuresClient.postDaysInColumnToggle(true);

        // The expected event names the days-in-column feature, and newState must match the true
        // value posted above.
        assertAnalyticsEvent(
                "jira-software.config.features.config-changed",
                ImmutableMap.of(
                        "jiraSoftwareFeature",
                        "gh.configuration.days.in.column",
                        "newState",
                        true));
    }

    @Test
    @EnableAnalytics
    public void shouldPublishEventToggleDisabledGlobalDaysInColumn() {
        // Execute
        featuresClient.postDaysInColumnToggle(false);

        // Same event as the enable case, but newState must be false to match the value posted.
        assertAnalyticsEvent(
                "jira-software.config.features.config-changed",
                ImmutableMap.of(
                        "jiraSoftwareFeature",
                        "gh.configuration.days.in.column",
                        "newState",
                        false));
    }
}
