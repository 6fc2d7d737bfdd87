/*
 * Hamcrest matcher for a page message element: it passes when the element is present, carries the
 * kind's CSS class and its text contains the expected text. isSuccess and isWarning fix the kind,
 * and the mismatch text reports what was actually shown.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.pageobjects.elements.PageElement;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/** A page's message box of a kind (success, warning, error) whose text contains the given text. */
public class AuiMessageMatcher extends TypeSafeMatcher<PageElement>
{
    private final String type;
    private final String text;

    public AuiMessageMatcher(String type, String text)
    {
        this.type = type;
        this.text = text;
    }

    public static Matcher<PageElement> isSuccess(String text)
    {
        return new AuiMessageMatcher("success", text);
    }

    public static Matcher<PageElement> isWarning(String text)
    {
        return new AuiMessageMatcher("warning", text);
    }

    @Override
    protected boolean matchesSafely(PageElement message)
    {
        // Either class form counts, so kind "success" accepts class aui-message-success or plain
        // success; isPresent is tested first so text is only read from an existing element.
        return message.isPresent() && (message.hasClass("aui-message-" + type) || message.hasClass(type))
                && message.getText().contains(text);
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a " + type + " message containing ").appendValue(text);
    }

    @Override
    protected void describeMismatchSafely(PageElement message, Description mismatch)
    {
        mismatch.appendText(message.isPresent() ? "was the message " + message.getText() : "was no message");
    }
}
