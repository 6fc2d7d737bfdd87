package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.FieldSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.AssigneePicker;

/**
 * The people part of the details section (assignee, reporter, user custom fields).
 */
public class PeopleSection extends FieldSection
{
    public PeopleSection()
    {
        // Module id of the people part; the assignee field id is "assignee".
        super("peoplemodule");
    }

    public AssigneePicker getAssigneePicker()
    {
        return pageBinder.bind(AssigneePicker.class, "assignee");
    }
}
