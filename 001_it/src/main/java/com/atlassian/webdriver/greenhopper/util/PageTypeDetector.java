package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * Tells which of the boards plug-in's pages the browser shows now, so a test can reuse it.
 */
public class PageTypeDetector
{
    public static final String BOARD_NAME_ID = "ghx-board-name";

    @Inject
    private PageElementFinder elementFinder;

    public boolean isPlanMode()
    {
        // Not timed: this answers at once, so a page still loading reads false.
        return elementFinder.find(By.id(RapidBoardPage.PLAN_MODE_ID)).isVisible();
    }

    public boolean isWorkMode()
    {
        return elementFinder.find(By.id(RapidBoardPage.WORK_MODE_ID)).isVisible();
    }

    /** Timed, as the report mode loads its charts after the board. */
    public TimedCondition isReportMode()
    {
        return elementFinder.find(By.id(RapidBoardPage.REPORT_MODE_ID)).timed().isVisible();
    }

    /** The board page shows the board of that name. */
    public boolean isOnBoard(String boardName)
    {
        final PageElement name = elementFinder.find(By.id(BOARD_NAME_ID));
        // A missing name element or a null name gives false. The shown name is trimmed before it
        // is compared.
        return name.isPresent() && boardName != null && boardName.equals(name.getText().trim());
    }

    /** The board's configuration page. */
    public boolean isConfiguration()
    {
        // Presence alone counts here, not visibility.
        return elementFinder.find(By.id("ghx-config")).isPresent();
    }

    /** The page listing all boards. */
    public boolean isManageBoardsPage()
    {
        return elementFinder.find(By.id("ghx-manage-views")).isPresent();
    }
}
