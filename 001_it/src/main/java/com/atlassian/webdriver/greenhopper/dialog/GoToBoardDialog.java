package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;

/**
 * Lists the boards an issue is on (shown from the "View on board" link) and opens one.
 */
public class GoToBoardDialog extends AbstractGhDialog
{
    private static final By BOARD_LINK = By.cssSelector("a[data-board-id]");

    public GoToBoardDialog()
    {
        super("ghx-dialog-goto-board");
    }

    public List<Long> getIdsOfBoards()
    {
        final List<Long> ids = new ArrayList<>();
        for (PageElement link : getDialog().findAll(BOARD_LINK))
        {
            ids.add(Long.valueOf(link.getAttribute("data-board-id")));
        }
        return ids;
    }

    public boolean isWarningDisplayed()
    {
        return find(By.className("aui-message-warning")).isVisible();
    }

    public RapidBoardPage clickOnBoardLinkByIdAndExpectBoard(long boardId)
    {
        find(By.cssSelector("a[data-board-id='" + boardId + "']")).click();
        return pageBinder.bind(RapidBoardPage.class, boardId);
    }
}
