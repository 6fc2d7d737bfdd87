package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;

import javax.inject.Inject;

/**
 * The details view of the selected issue on a board; the fixed and the editable views share it.
 */
public abstract class AbstractDetailsView
{
    public static final String DETAIL_VIEW_ID = "ghx-detail-view";

    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;
}
