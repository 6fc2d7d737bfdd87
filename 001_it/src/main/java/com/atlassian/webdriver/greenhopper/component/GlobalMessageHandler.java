package com.atlassian.webdriver.greenhopper.component;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The success messages (flags) the board shows after an action.
 */
public class GlobalMessageHandler extends AbstractComponent
{
    /**
     * The selector covers both places where a flag's success message can sit.
     */
    private static final By SUCCESS = By.cssSelector(".aui-flag[aria-hidden='false'] .aui-message-success, #aui-flag-container .aui-message-success");

    private PageElement findSuccess(String text)
    {
        final List<PageElement> messages = elementFinder.findAll(SUCCESS);
        // Matching is by substring. The result is null when no visible message contains the text.
        return messages.stream().filter(m -> m.isVisible() && m.getText().contains(text)).findFirst().orElse(null);
    }

    /** Waits for a success message that contains the text. */
    public void waitForSuccessMessage(String text)
    {
        Poller.waitUntilTrue("No success message with: " + text, condition(() -> findSuccess(text) != null));
    }

    public void waitForSuccessMessageAndDismiss(String text)
    {
        waitForSuccessMessageAndDismiss("No success message with: " + text, text);
    }

    /** Waits for a success message that contains the text, then closes it. */
    public void waitForSuccessMessageAndDismiss(String failureMessage, String text)
    {
        Poller.waitUntilTrue(failureMessage, condition(() -> findSuccess(text) != null));
        // The message is looked up again after the wait rather than reusing an earlier element.
        final PageElement close = findSuccess(text).find(By.cssSelector(".icon-close, .aui-close-button"));
        // When there is no close button, the message is left as it is and nothing more is waited
        // for.
        if (close.isPresent())
        {
            close.click();
            // Waits until no visible message contains the text.
            waitUntil(() -> findSuccess(text) == null);
        }
    }
}
