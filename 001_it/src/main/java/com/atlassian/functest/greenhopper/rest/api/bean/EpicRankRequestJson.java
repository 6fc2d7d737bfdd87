package com.atlassian.functest.greenhopper.rest.api.bean;

/** The body of an epic rank: the epic goes before rankBeforeEpic or after rankAfterEpic, by the given rank field (or the default one). */
public class EpicRankRequestJson extends Bean
{
    /**
     * No getters: the fields matter only as serialised JSON and for Bean's equality.
     */
    private final String rankBeforeEpic;
    private final String rankAfterEpic;
    private final Long rankCustomFieldId;

    public EpicRankRequestJson(String rankBeforeEpic, String rankAfterEpic, Long rankCustomFieldId)
    {
        this.rankBeforeEpic = rankBeforeEpic;
        this.rankAfterEpic = rankAfterEpic;
        this.rankCustomFieldId = rankCustomFieldId;
    }
}
