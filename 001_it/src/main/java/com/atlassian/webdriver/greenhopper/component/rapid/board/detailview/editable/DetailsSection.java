/*
 * Entry point to the fields of the details section: each getter binds a page object through
 * pageBinder, passing a field id where the object needs one. The fixed ids priority, versions and
 * fixVersions are passed here, while epic, sprint, number and text custom fields take the id from
 * the caller. The people and dates parts are bound without arguments and pass their own section
 * ids to their base class. Nothing is cached here; each call binds again.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.FieldSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.EpicPicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.ExtendedInlineTextCustomField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.PriorityPicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.SprintPicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.VersionMultiSelect;

/**
 * The details section of the editable details view, with its people and dates parts.
 */
public class DetailsSection extends FieldSection
{
    /**
     * Used by the constructor and by EditableDetailsView.goToDetailsSection, so both refer to the
     * same section.
     */
    public static final String SECTION_ID = "details-module";

    public DetailsSection()
    {
        super(SECTION_ID);
    }

    public PeopleSection getPeopleSection()
    {
        return pageBinder.bind(PeopleSection.class);
    }

    public DatesSection getDatesSection()
    {
        return pageBinder.bind(DatesSection.class);
    }

    public PriorityPicker getPriorityPicker()
    {
        return pageBinder.bind(PriorityPicker.class, "priority");
    }

    /**
     * Affected and fix versions share the VersionMultiSelect type and differ only by the field id
     * passed.
     */
    public VersionMultiSelect getAffectedVersionField()
    {
        return pageBinder.bind(VersionMultiSelect.class, "versions");
    }

    public VersionMultiSelect getFixedVersionField()
    {
        return pageBinder.bind(VersionMultiSelect.class, "fixVersions");
    }

    /**
     * The caller supplies the custom field id; nothing here checks that it names an epic field.
     */
    public EpicPicker getEpicPicker(String fieldId)
    {
        return pageBinder.bind(EpicPicker.class, fieldId);
    }

    public SprintPicker getSprintPicker(String fieldId)
    {
        return pageBinder.bind(SprintPicker.class, fieldId);
    }

    /**
     * The returned field follows the start-edit, type and submit flow of InlineEditField.
     */
    public NumberCustomField getNumberCustomField(String fieldId)
    {
        return pageBinder.bind(NumberCustomField.class, fieldId);
    }

    public ExtendedInlineTextCustomField getTextCustomField(String fieldId)
    {
        return pageBinder.bind(ExtendedInlineTextCustomField.class, fieldId);
    }
}
