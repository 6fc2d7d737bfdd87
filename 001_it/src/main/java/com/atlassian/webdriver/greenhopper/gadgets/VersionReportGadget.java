package com.atlassian.webdriver.greenhopper.gadgets;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.gadgets.config.GadgetConfigPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openqa.selenium.By;

/**
 * The report of a version of a board's project; its configuration picks the version.
 */
public class VersionReportGadget extends AgileGadget
{
    public VersionReportGadget(PageElement gadget)
    {
        super(gadget);
    }

    @Override
    public VersionConfigPage edit()
    {
        clickEdit();
        // Binds the subclass, so callers get getVersionNames; binding waits for the form.
        return pageBinder.bind(VersionConfigPage.class, this);
    }

    /** The configuration form, with the versions to pick from. */
    public static class VersionConfigPage extends GadgetConfigPage
    {
        public VersionConfigPage(VersionReportGadget gadget)
        {
            super(gadget);
        }

        /** The names of the versions offered (the placeholder option left out). */
        public Collection<String> getVersionNames()
        {
            // The select is inside the gadget's content, so the browser switches there first.
            gadget.focus();
            final List<String> names = new ArrayList<>();
            for (PageElement option : elementFinder.findAll(By.cssSelector("select[name='versionId'] option")))
            {
                // Options with a missing or empty value are the placeholder and are skipped. The
                // names are trimmed.
                if (option.getValue() != null && !option.getValue().isEmpty())
                {
                    names.add(option.getText().trim());
                }
            }
            return names;
        }
    }
}
