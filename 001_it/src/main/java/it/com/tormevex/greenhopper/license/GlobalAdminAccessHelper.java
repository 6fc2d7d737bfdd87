/*
 * Test helper, injected into admin-access tests, that opens admin pages and checks what they show.
 * The goTo methods build absolute URLs from the tested instance's base URL and load them through
 * the product's tester. The assert methods wait on an element through Poller, which keeps
 * re-checking until the condition holds and fails the test on timeout. Callers pair them: navigate
 * first, then assert against the page that loaded.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.google.inject.Inject;

import org.openqa.selenium.By;

public class GlobalAdminAccessHelper
{
    /**
     * The product supplies both the tester used for navigation and the base URL; the finder
     * resolves elements on whatever page is currently loaded.
     */
    private final JiraTestedProduct jiraTestedProduct;
    private final PageElementFinder pageElementFinder;

    @Inject
    public GlobalAdminAccessHelper(final JiraTestedProduct jiraTestedProduct, final PageElementFinder pageElementFinder)
    {
        this.jiraTestedProduct = jiraTestedProduct;
        this.pageElementFinder = pageElementFinder;
    }

    /**
     * Passes once an element with class error404 is visible, and fails if none appears before the
     * timeout.
     */
    public void assert404() {
        Poller.waitUntilTrue(pageElementFinder.find(By.className("error404")).timed().isVisible());
    }

    public void assertLoginForm() {
        Poller.waitUntilTrue(pageElementFinder.find(By.id("login-form")).timed().isVisible());
    }

    /**
     * Uses presence rather than visibility, so the labs container counts even when it is in the
     * page but hidden.
     */
    public void assertAgileLabsAdminPage() {
        Poller.waitUntilTrue(pageElementFinder.find(By.id("gh-labs-features")).timed().isPresent());
    }

    public void assertAgileLabsNavigationItemIsVisible(){
        Poller.waitUntilTrue(agileLabsNavigationItemIsVisible());
    }

    /**
     * Passes as soon as the condition reads false; an item that is missing from the page also
     * reads as not visible.
     */
    public void assertAgileLabsNavigationItemIsNotVisible(){
        Poller.waitUntilFalse(agileLabsNavigationItemIsVisible());
    }

    public void assertLexoRankNavigationItemIsVisible(){
        Poller.waitUntilTrue(lexoRankNavigationItemIsVisible());
    }

    public void assertLexoRankAdminPage() {
        Poller.waitUntilTrue(pageElementFinder.find(By.id("gh-lexorank-management")).timed().isVisible());
    }

    public void assertLexoRankInfoMessageIsVisible(){
        Poller.waitUntilTrue(pageElementFinder.find(By.id("gh-lexorank-management-license-info")).timed().isVisible());
    }

    /**
     * Every goTo method joins the base URL with a path starting with '/', so the base URL is
     * expected to carry no trailing slash.
     */
    public void goToApplicationAccessPage()
    {
        jiraTestedProduct.getTester().gotoUrl(getJiraBaseUrl() + "/secure/admin/ApplicationAccess.jspa");
    }

    public void goToSystemPropertiesPage(){
        jiraTestedProduct.getTester().gotoUrl(getJiraBaseUrl() + "/secure/admin/ViewApplicationProperties.jspa");
    }

    public void goToAddonAdminPage()
    {
        jiraTestedProduct.getTester().gotoUrl(getJiraBaseUrl() + "/plugins/servlet/upm/marketplace/featured");
    }

    public void goToAgileLabsPage()
    {
        jiraTestedProduct.getTester().gotoUrl(getJiraBaseUrl() + "/secure/GHLabs.jspa?decorator=admin");
    }

    public void goToLexoRankAdminPage()
    {
        jiraTestedProduct.getTester().gotoUrl(getJiraBaseUrl() + "/secure/GHLexoRankManage.jspa?decorator=admin");
    }

    private String getJiraBaseUrl()
    {
        return jiraTestedProduct.getProductInstance().getBaseUrl();
    }

    /**
     * Returns a new timed condition on each call, so the element is looked up again whenever the
     * poller evaluates it.
     */
    private TimedCondition agileLabsNavigationItemIsVisible()
    {
        return pageElementFinder.find(By.id("greenhopper-admin-labs")).timed().isVisible();
    }

    private TimedCondition lexoRankNavigationItemIsVisible()
    {
        return pageElementFinder.find(By.id("greenhopper-lexorank-manage")).timed().isVisible();
    }
}
