package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

/**
 * The priority field of the editable details view.
 */
public class PriorityPicker extends AbstractSingleSelectPicker<PriorityPicker>
{
    /**
     * Everything but the field id comes from the single select base.
     */
    public PriorityPicker(String fieldId)
    {
        super(fieldId);
    }
}
