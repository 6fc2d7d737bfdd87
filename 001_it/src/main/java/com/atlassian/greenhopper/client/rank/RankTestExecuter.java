package com.atlassian.greenhopper.client.rank;

/**
 * The rank service's checks, each run in the host (see RemoteTestExecuterFactoryBean and
 * spring-test.xml).
 */
public interface RankTestExecuter
{
    /**
     * Method names go to the host as they are. Renaming one needs the same rename in the host test
     * class.
     */
    void testIsRankField();

    void testRankLast() throws Exception;

    void testRankFirst() throws Exception;

    void testRankAfter() throws Exception;

    void testRankBefore() throws Exception;

    void testCompareIssues() throws Exception;
}
