package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

/** The host's status categories, by the ids it gives them. */
public enum StatusCategoryId
{
    /**
     * Ids do not follow declaration order: DONE is 3 and IN_PROGRESS is 4.
     */
    TO_DO(2L), IN_PROGRESS(4L), DONE(3L);

    private final Long id;

    StatusCategoryId(Long id)
    {
        this.id = id;
    }

    public Long getId()
    {
        return id;
    }
}
