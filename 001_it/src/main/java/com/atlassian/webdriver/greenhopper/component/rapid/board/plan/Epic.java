package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

/**
 * An epic of the epics panel, found by its issue key.
 */
public class Epic extends AbstractPanelItem
{
    private final String epicKey;

    public Epic(String epicKey)
    {
        this.epicKey = epicKey;
    }

    @Override
    protected String selector()
    {
        // Scoped to the epic column. The key is escaped for the attribute selector.
        return "#ghx-epic-column .js-epic-container[data-epic-key=" + cssValue(epicKey) + "]";
    }
}
