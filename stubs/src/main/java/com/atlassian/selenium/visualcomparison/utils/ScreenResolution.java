/*
 * Replacement, written for this suite, of the visual-comparison library's screen resolution
 * (outside code that no registry serves).
 */
package com.atlassian.selenium.visualcomparison.utils;

public class ScreenResolution
{
    private final int width;
    private final int height;

    public ScreenResolution(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
