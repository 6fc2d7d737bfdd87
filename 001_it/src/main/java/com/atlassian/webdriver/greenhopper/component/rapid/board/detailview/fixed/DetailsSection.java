package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.FieldSection;

/**
 * The details section of the fixed details view.
 */
public class DetailsSection extends FieldSection
{
    /**
     * Also the id the fixed view navigates to for this section.
     */
    public static final String SECTION_ID = "details-module";

    public DetailsSection()
    {
        super(SECTION_ID);
    }
}
