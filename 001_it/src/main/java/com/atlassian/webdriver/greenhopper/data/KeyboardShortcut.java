package com.atlassian.webdriver.greenhopper.data;

/**
 * Keyboard shortcuts of the board, as the keys a user types one after the other.
 */
public enum KeyboardShortcut
{
    J("j"),
    K("k"),
    N("n"),
    P("p"),
    T("t"),
    MINUS("-"),
    DOT("."),
    ASSIGN("a"),
    COMMENT("m"),
    CREATE_ISSUE("c"),
    EDITISSUE("e"),
    LABEL("l"),
    VIEWISSUE("o"),
    PLAN_MODE("1"),
    WORK_MODE("2"),
    REPORT_MODE("3"),
    /**
     * Two-key shortcuts: "s" then "t" or "b", typed in sequence.
     */
    SEND_TO_TOP("st"),
    SEND_TO_BOTTOM("sb");

    private final String keys;

    KeyboardShortcut(String keys)
    {
        this.keys = keys;
    }

    /** The characters to type, in order. */
    public String getKeys()
    {
        // A single character for most shortcuts, two for the send-to shortcuts.
        return keys;
    }
}
