package it.com.tormevex.greenhopper.sidebar;

/**
 * JUnit category of the tests of the project sidebar.
 */
public interface SidebarTest
{
}
