package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;

/**
 * The details view whose fields are edited in place.
 */
public class EditableDetailsView extends AbstractDetailsView
{
}
