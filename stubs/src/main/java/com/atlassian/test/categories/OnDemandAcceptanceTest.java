/*
 * Replacement, written for this suite, of the test-categories marker for acceptance tests that
 * also run against the hosted product (outside code that no registry serves). Used with JUnit's
 * @Category.
 */
package com.atlassian.test.categories;

public interface OnDemandAcceptanceTest
{
}
