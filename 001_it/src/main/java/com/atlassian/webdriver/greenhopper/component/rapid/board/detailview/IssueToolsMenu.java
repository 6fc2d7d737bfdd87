/*
 * Picks entries from the details view's tools drop-down by matching the start of an item's text.
 * An enum gives labels for the common actions, and a string overload accepts any other label. The
 * menu must already be open, as AbstractDetailsView.openToolsMenu leaves it.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The tools drop-down (cog) of the details view.
 */
public class IssueToolsMenu extends AbstractComponent
{
    public enum Actions
    {
        /**
         * Each label is matched as a prefix of the item text, so "Add flag" also matches an item
         * whose text goes on after those words.
         */
        ADD_FLAG_AND_COMMENT("Add flag"),
        REMOVE_FLAG_AND_ADD_COMMENT("Remove flag"),
        WATCH_ISSUE("Watch issue"),
        UNWATCH_ISSUE("Stop watching"),
        MORE_ACTIONS("More actions"),
        REMOVE_FROM_SPRINT("Remove from Sprint");

        private final String label;

        Actions(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /** The open drop-down. */
    public PageElement getView()
    {
        return elementFinder.find(By.cssSelector(".aui-dropdown2.active, #ghx-detail-head .aui-list.active, .ajs-layer.active"));
    }

    public void selectOption(Actions action)
    {
        selectOption(action.getLabel());
    }

    /** Clicks the item whose text starts with the label. */
    public void selectOption(String label)
    {
        // getView finds the active drop-down again, trying three selector variants, before the
        // items are searched.
        waitUntil(() -> getView().isVisible());
        for (PageElement item : getView().findAll(By.cssSelector("a")))
        {
            // The first link in page order whose trimmed text starts with the label is clicked. A
            // short label can therefore match an earlier item that shares its beginning.
            if (item.getText().trim().startsWith(label))
            {
                item.click();
                return;
            }
        }
        // If no link matches, the method throws instead of returning silently.
        throw new IllegalStateException("No option '" + label + "' in the issue tools menu");
    }

    public void removeFromSprint()
    {
        selectOption(Actions.REMOVE_FROM_SPRINT);
    }
}
