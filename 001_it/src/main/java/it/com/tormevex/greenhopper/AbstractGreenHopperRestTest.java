/*
 * Base for REST tests run under ProductContextRunner: the runner injects the static
 * JiraTestedProduct and the class rules, and the method rules, environment data and a shared
 * Backdoor are derived from them. Before each test, prepare blocks until background indexing
 * finishes; subclasses then use the base URL, logging and error-count assertion helpers.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.jira.functest.framework.backdoor.IndexingControl;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.log.FuncTestLogger;
import com.atlassian.jira.testkit.client.log.FuncTestLoggerImpl;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.webdriver.greenhopper.util.rules.RestTestClassRules;
import com.atlassian.webdriver.greenhopper.util.rules.RestTestMethodRules;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.runner.ProductContextRunner;
import com.google.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the Java REST test infrastructure. This class takes care of setting up the environment
 * for accessing the JIRA instance under test.
 */
@TestedProductClass(JiraTestedProduct.class) @RunWith(ProductContextRunner.class)
public class AbstractGreenHopperRestTest {

    /**
     * The logger is named after the runtime class, so subclasses log under their own names.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    private String baseUrl;
    private FuncTestLogger logger = new FuncTestLoggerImpl();
    @Inject protected static JiraTestedProduct jira;
    private static Backdoor backdoor;

    /**
     * Built by the instance initializer from the static jira, so injection must happen before any
     * test instance is created.
     */
    @Rule
    public TestRule methodRules = RestTestMethodRules.createRules(jira);

    @Inject
    @ClassRule
    public static RestTestClassRules classRules;


    public AbstractGreenHopperRestTest() {

    }

    /**
     * Static and uncached, so it reads jira on every call and throws NullPointerException if jira
     * has not yet been injected.
     */
    public static JIRAEnvironmentData getEnvironmentData() {
        return jira.environmentData();
    }

    @Before
    public void prepare() {
        // wait for background indexing to finish before each test
        IndexingControl indexingControl = new IndexingControl(getEnvironmentData());
        IndexingControl.IndexingProgress inBackgroundProgress = indexingControl.getInBackgroundProgress();
        inBackgroundProgress.waitForCompletion();
    }

    protected String getBaseUrl() {
        if (baseUrl == null) {
            baseUrl = getEnvironmentData().getBaseUrl().toExternalForm();
        }
        return baseUrl;
    }

    /**
     * Cached in a static field, so one Backdoor is shared by every test of every subclass in the
     * JVM.
     */
    public static Backdoor backdoor() {
        if (backdoor == null) {
            backdoor = new Backdoor(getEnvironmentData());
        }

        return backdoor;
    }
    
    /**
     * msgFormat follows String.format rules, so log("board %d", 5) writes "board 5".
     */
    protected void log(String msgFormat, Object... params) {
        logger.log(String.format(msgFormat, params));
    }

    /**
     * Asserts only that the entity lists exactly one error.
     */
    protected void assertOneErrorOfType(final Response response, final String errorKey) {
        Assert.assertThat(response.entity.errors.size(), Matchers.is(1));
    }
}
