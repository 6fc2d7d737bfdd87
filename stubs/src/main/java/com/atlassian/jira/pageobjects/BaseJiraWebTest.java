/*
 * Replacement, written for this suite, of the host test framework's base of browser tests
 * (outside code that no registry serves): runs with ProductContextRunner on the tested product.
 */
package com.atlassian.jira.pageobjects;

import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.runner.ProductContextRunner;

import javax.inject.Inject;

import org.junit.runner.RunWith;

@RunWith(ProductContextRunner.class)
@TestedProductClass(JiraTestedProduct.class)
public abstract class BaseJiraWebTest
{
    @Inject
    protected static JiraTestedProduct jira;
}
