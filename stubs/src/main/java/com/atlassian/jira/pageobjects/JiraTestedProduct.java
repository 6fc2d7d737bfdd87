/*
 * Replacement, written for this suite, of the host's tested product (outside code that no
 * registry serves): the host at the base URL of "host.base.url" (TestKitLocalEnvironmentData),
 * its backdoor, the lazily started browser, the page binder and the Guice injection context that
 * fills the tests' and page objects' @Inject fields. Only the members the suite calls.
 */
package com.atlassian.jira.pageobjects;

import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.pageobjects.framework.util.TimedQueryFactory;
import com.atlassian.jira.pageobjects.navigator.AdvancedSearch;
import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.jira.pageobjects.pages.DashboardPage;
import com.atlassian.jira.pageobjects.pages.JiraLoginPage;
import com.atlassian.jira.pageobjects.pages.admin.AdminHomePage;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.jira.pageobjects.util.UserCredentials;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.binder.InjectPageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.WebDriverElementFinder;
import com.atlassian.pageobjects.elements.timeout.PropertiesBasedTimeouts;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.pageobjects.inject.ConfigurableInjectionContext;
import com.atlassian.pageobjects.inject.GuiceInjectionContext;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.pageobjects.WebDriverTester;
import com.google.inject.AbstractModule;

import org.openqa.selenium.WebDriver;

/**
 * Builds one browser driver, backdoor and environment data per instance and hands them out both
 * through getters and through the Guice context, where each is bound as that same object;
 * TimedQueryFactory alone is built by Guice, from the bound Timeouts. The element finder asks
 * getInstance for Timeouts on each use rather than at construction, so it works although the
 * injection field is assigned after it. Every page method goes through the page binder.
 */
public class JiraTestedProduct implements ConfigurableInjectionContext
{
    public static final String TIMEOUTS_FILE = "pageobjects-timeouts.properties";

    private final TestKitLocalEnvironmentData environmentData = new TestKitLocalEnvironmentData();
    private final Backdoor backdoor = new Backdoor(environmentData);
    private final AtlassianWebDriver driver = new AtlassianWebDriver();
    private final WebDriverTester tester = new WebDriverTester(driver);
    private final ProductInstance productInstance = new ProductInstance()
    {
        @Override
        public String getBaseUrl()
        {
            return environmentData.getBaseUrl().toExternalForm();
        }
    };
    private final GuiceInjectionContext injection;
    private final InjectPageBinder pageBinder;
    private final PageElementFinder elementFinder;

    public JiraTestedProduct()
    {
        final Timeouts defaultTimeouts = PropertiesBasedTimeouts.fromClassPath(TIMEOUTS_FILE);
        pageBinder = new InjectPageBinder(this, driver, productInstance);
        elementFinder = new WebDriverElementFinder(driver, () -> getInstance(Timeouts.class));
        injection = new GuiceInjectionContext(new AbstractModule()
        {
            @Override
            protected void configure()
            {
                bind(JiraTestedProduct.class).toInstance(JiraTestedProduct.this);
                bind(com.atlassian.jira.testkit.client.JIRAEnvironmentData.class).toInstance(environmentData);
                bind(JIRAEnvironmentData.class).toInstance(environmentData);
                bind(com.atlassian.jira.testkit.client.Backdoor.class).toInstance(backdoor);
                bind(Backdoor.class).toInstance(backdoor);
                bind(AtlassianWebDriver.class).toInstance(driver);
                bind(WebDriver.class).toInstance(driver);
                bind(WebDriverTester.class).toInstance(tester);
                bind(ProductInstance.class).toInstance(productInstance);
                bind(PageBinder.class).toInstance(pageBinder);
                bind(PageElementFinder.class).toInstance(elementFinder);
                bind(Timeouts.class).toInstance(defaultTimeouts);
                bind(TimedQueryFactory.class);
            }
        });
    }

    public JIRAEnvironmentData environmentData()
    {
        return environmentData;
    }

    public Backdoor backdoor()
    {
        return backdoor;
    }

    public PageBinder getPageBinder()
    {
        return pageBinder;
    }

    public WebDriverTester getTester()
    {
        return tester;
    }

    public ProductInstance getProductInstance()
    {
        return productInstance;
    }

    public UserCredentials getAdminCredentials()
    {
        return new UserCredentials(environmentData.getAdminUsername(), environmentData.getAdminPassword());
    }

    /** Opens the page's URL and binds it. */
    public <P> P visit(Class<P> pageClass, Object... args)
    {
        return pageBinder.navigateToAndBind(pageClass, args);
    }

    public <P> P goTo(Class<P> pageClass, Object... args)
    {
        return pageBinder.navigateToAndBind(pageClass, args);
    }

    /** Opens the page's URL and leaves the binding to the caller. */
    public <P> DelayedBinder<P> visitDelayed(Class<P> pageClass, Object... args)
    {
        final P page = pageBinder.inject(pageClass, args);
        driver.get(pageBinder.absoluteUrl(page));
        return pageBinder.delayedBind(pageClass, args);
    }

    /** Whether the browser shows the page now (no waiting). */
    public boolean isAt(Class<?> pageClass, Object... args)
    {
        final Object page = pageBinder.inject(pageClass, args);
        if (page instanceof AbstractJiraPage)
        {
            return ((AbstractJiraPage) page).isAt().now();
        }
        return pageBinder.delayedBind(pageClass, args).canBind();
    }

    public DashboardPage gotoHomePage()
    {
        return visit(DashboardPage.class);
    }

    public JiraLoginPage gotoLoginPage()
    {
        return visit(JiraLoginPage.class);
    }

    public AdminHomePage goToAdminHomePage()
    {
        return visit(AdminHomePage.class);
    }

    public ViewIssuePage goToViewIssue(String issueKey)
    {
        return visit(ViewIssuePage.class, issueKey);
    }

    public AdvancedSearch goToIssueNavigator()
    {
        return visit(AdvancedSearch.class);
    }

    /** Ends any session, then logs in through the login page. */
    public void quickLogin(String username, String password)
    {
        logout();
        gotoLoginPage().login(username, password);
    }

    public void quickLoginAsAdmin()
    {
        quickLogin(environmentData.getAdminUsername(), environmentData.getAdminPassword());
    }

    public void quickLoginAsSysadmin()
    {
        quickLoginAsAdmin();
    }

    /** Asks the host to end the session ({base}/logout) and drops the host's cookies. */
    public void logout()
    {
        driver.get(productInstance.getBaseUrl() + "/logout");
        driver.manage().deleteAllCookies();
    }

    @Override
    public <T> T getInstance(Class<T> type)
    {
        return injection.getInstance(type);
    }

    @Override
    public void injectStatic(Class<?> targetClass)
    {
        injection.injectStatic(targetClass);
    }

    @Override
    public void injectMembers(Object target)
    {
        injection.injectMembers(target);
    }

    @Override
    public InjectionConfiguration configure()
    {
        return injection.configure();
    }
}
