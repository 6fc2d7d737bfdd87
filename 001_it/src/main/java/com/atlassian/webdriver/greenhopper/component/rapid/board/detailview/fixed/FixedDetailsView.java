package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;

/**
 * The read-only details view, shown when the editable one is off.
 */
public class FixedDetailsView extends AbstractDetailsView
{
}
