/*
 * Fixes through JUnit 3 assertions how JiraVersionMatcher.isJiraVersionSatisfied(version, min,
 * max, flag) must behave. A version passes when it is at or above the minimum. An empty maximum
 * leaves the range open above, and the boolean decides whether a version equal to the maximum
 * still passes. The cases require part-by-part ordering: a missing trailing part ranks below any
 * patch of the same line ("5.0" is below "5.0.1"), and a higher minor beats any patch ("5.1" is
 * above "5.0.6").
 */
package com.atlassian.functest.greenhopper;

import junit.framework.TestCase;

import static com.atlassian.functest.greenhopper.JiraVersionMatcher.isJiraVersionSatisfied;

/**
 * Test for {@link com.atlassian.functest.greenhopper.JiraVersionMatcher}.
 */
public class JiraVersionMatcherTest extends TestCase
{
    /**
     * One method walks the minimum upward from "5.0" to "6.0" while reusing the same locals. Each
     * block's expectations depend on the minimum assigned just before it, so reordering the
     * reassignments changes which assertions should hold.
     */
    public void testIsJiraVersionSatisfied()
    {
        String minJiraVersion = "5.0";
        // The maximum stays "6.0" for the whole method; only the minimum is reassigned between
        // blocks.
        String maxJiraVersion = "6.0";
        // An empty string as the maximum means no upper bound, so only the minimum check decides
        // the result.
        assertTrue(isJiraVersionSatisfied("5.0", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0", minJiraVersion, maxJiraVersion, true));
        assertTrue(isJiraVersionSatisfied("5.0.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.1", minJiraVersion, maxJiraVersion, true));
        assertTrue(isJiraVersionSatisfied("5.0.2", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.3", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.4", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.5", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.6", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.2", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, maxJiraVersion, true));
        // With the flag true, "6.0" equal to the maximum is accepted; the same inputs with the
        // flag false are rejected further down.
        assertTrue(isJiraVersionSatisfied("6.0", minJiraVersion, maxJiraVersion, true));
        // A version strictly inside the range passes whatever the flag, so the flag only matters
        // at the upper edge.
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, maxJiraVersion, false));

        minJiraVersion = "5.0.1";
        // Raising the minimum by one patch level makes "5.0" fail: the absent third part counts as
        // lower than 1, not as a match.
        assertFalse(isJiraVersionSatisfied("5.0", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0", minJiraVersion, maxJiraVersion, true));
        assertTrue(isJiraVersionSatisfied("5.0.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.2", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.2", minJiraVersion, maxJiraVersion, true));
        assertTrue(isJiraVersionSatisfied("5.0.3", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.4", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.5", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.6", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1", minJiraVersion, maxJiraVersion, true));
        assertTrue(isJiraVersionSatisfied("5.1.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.2", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, "", true));

        minJiraVersion = "5.0.2";
        assertFalse(isJiraVersionSatisfied("5.0", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.2", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.3", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.4", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.5", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.0.6", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.2", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, "", true));
        // Literal bounds instead of the locals check patch-to-patch ordering against a minimum
        // other than the block's.
        assertTrue(isJiraVersionSatisfied("5.0.6", "5.0.4", "", true));

        minJiraVersion = "5.1";
        // With minimum "5.1", every 5.0.x release fails however high its patch number, because the
        // minor part outranks the patch part.
        assertFalse(isJiraVersionSatisfied("5.0", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0.1", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0.2", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0.3", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0.4", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0.5", minJiraVersion, "", true));
        assertFalse(isJiraVersionSatisfied("5.0.6", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.1", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.2", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, "", true));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, "", false));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, maxJiraVersion, true));
        assertTrue(isJiraVersionSatisfied("5.1.3", minJiraVersion, maxJiraVersion, false));
        assertTrue(isJiraVersionSatisfied("6.0", minJiraVersion, maxJiraVersion, true));
        // Same inputs as the line above but with the flag false: "6.0" equals the maximum, which
        // is then excluded, so the result flips.
        assertFalse(isJiraVersionSatisfied("6.0", minJiraVersion, maxJiraVersion, false));

        minJiraVersion = "6.0";
        // The minimum now equals the maximum, leaving "6.0" as the only version that can pass, and
        // only when the flag makes the maximum inclusive.
        assertFalse(isJiraVersionSatisfied("5.1.3", minJiraVersion, maxJiraVersion, true));
        assertTrue(isJiraVersionSatisfied("6.0", minJiraVersion, maxJiraVersion, true));
        assertFalse(isJiraVersionSatisfied("6.0", minJiraVersion, maxJiraVersion, false));
    }
}
