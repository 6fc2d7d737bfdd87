package com.atlassian.functest.greenhopper;

import org.apache.commons.lang.StringUtils;

/**
 * Decides whether a host version lies in a version range. Versions compare part by part as
 * numbers, and a missing part ranks below any number, so "5.0" is below "5.0.1".
 */
public final class JiraVersionMatcher
{
    private JiraVersionMatcher()
    {
    }

    /**
     * @param version the host's version
     * @param minVersion the lowest version that passes, inclusive
     * @param maxVersion the highest version that passes; empty for no upper bound
     * @param maxInclusive whether the max itself passes
     */
    public static boolean isJiraVersionSatisfied(String version, String minVersion, String maxVersion, boolean maxInclusive)
    {
        // A blank min means no lower bound; the version is still checked against max below.
        if (StringUtils.isNotBlank(minVersion) && compare(version, minVersion) < 0)
        {
            return false;
        }
        if (StringUtils.isBlank(maxVersion))
        {
            return true;
        }
        final int toMax = compare(version, maxVersion);
        // With max "7.2", a host at "7.2.0" ranks above it, so it fails even when maxInclusive is
        // true.
        return maxInclusive ? toMax <= 0 : toMax < 0;
    }

    /**
     * Returns below, equal or above zero. For example, "7.2" against "7.2.0" gives -1, because the
     * left side runs out of parts first.
     */
    static int compare(String left, String right)
    {
        final String[] leftParts = left.trim().split("\\.");
        final String[] rightParts = right.trim().split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++)
        {
            if (i >= leftParts.length)
            {
                return -1;
            }
            if (i >= rightParts.length)
            {
                return 1;
            }
            // Each part must be a plain integer, or parseInt throws NumberFormatException. Leading
            // zeros don't count, so "07" equals "7".
            final int byPart = Integer.compare(Integer.parseInt(leftParts[i]), Integer.parseInt(rightParts[i]));
            if (byPart != 0)
            {
                return byPart;
            }
        }
        return 0;
    }
}
