package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

/**
 * The ways a board can group its work mode into swimlanes, with the value the board
 * configuration stores.
 */
public enum SwimlaneStrategy
{
    /**
     * Each value is the configuration string the board stores, not the constant's name.
     */
    NO_SWIMLANES("none"),
    STORIES("parentChild"),
    EPICS("epic");

    private final String value;

    SwimlaneStrategy(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
