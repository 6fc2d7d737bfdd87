/*
 * Drives the card print view. Binding waits until the print container is visible. Tests can then
 * read which size button is pressed, press another size and count the cards laid out. Sizes link
 * to the buttons through their data-size attribute: reading upper-cases the attribute to find the
 * enum constant, and pressing lower-cases the constant to build the selector.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import java.util.Locale;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The print view of a board's cards, with a choice of card size that the board remembers.
 */
public class CardPrintingPage
{
    private static final By PRINT_VIEW = By.id("ghx-print-cards");
    private static final By CARD = By.cssSelector("#ghx-print-cards .ghx-print-card");

    public enum CardSize
    {
        SMALL, MEDIUM, LARGE;

        String getValue()
        {
            // Uses the root locale so the result does not depend on the machine's locale, e.g.
            // MEDIUM gives medium, which is the form the button selector in switchSize uses.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @Inject
    private PageElementFinder elementFinder;

    @WaitUntil
    public void waitForCards()
    {
        Poller.waitUntilTrue(elementFinder.find(PRINT_VIEW).timed().isVisible());
    }

    /** The size whose button is pressed. */
    public CardSize getCurrentSize()
    {
        final PageElement pressed = elementFinder.find(By.cssSelector(".ghx-print-size-button[aria-pressed='true']"));
        // Upper-casing maps data-size large to LARGE; any value that is not one of the three names
        // makes valueOf throw IllegalArgumentException.
        return CardSize.valueOf(pressed.getAttribute("data-size").toUpperCase(Locale.ROOT));
    }

    public CardPrintingPage switchSize(CardSize size)
    {
        final PageElement button = elementFinder.find(By.cssSelector(".ghx-print-size-button[data-size='" + size.getValue() + "']"));
        button.click();
        // Returns only once the pressed button reports aria-pressed true, so a following
        // getCurrentSize reads the new size rather than the old one.
        Poller.waitUntilTrue(button.timed().hasAttribute("aria-pressed", "true"));
        return this;
    }

    /** The number of cards laid out for printing. */
    public int getCardCount()
    {
        return elementFinder.findAll(CARD).size();
    }
}
