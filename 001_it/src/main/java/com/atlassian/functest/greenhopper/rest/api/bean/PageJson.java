package com.atlassian.functest.greenhopper.rest.api.bean;

import java.util.List;

/** One page of a paged public-API answer; total is absent where the host does not count. */
public class PageJson<T> extends Bean
{
    private Long startAt;
    private Integer maxResults;
    private Long total;
    /**
     * Boxed like the others, so a key the answer omits stays null rather than false or zero.
     */
    private Boolean isLast;
    private List<T> values;

    public Long getStartAt()
    {
        return startAt;
    }

    public Integer getMaxResults()
    {
        return maxResults;
    }

    public Long getTotal()
    {
        return total;
    }

    public Boolean isLast()
    {
        return isLast;
    }

    public List<T> getValues()
    {
        return values;
    }
}
