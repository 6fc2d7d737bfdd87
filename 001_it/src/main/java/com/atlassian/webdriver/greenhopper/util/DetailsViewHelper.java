package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;

import javax.inject.Inject;

import org.openqa.selenium.By;

import static com.atlassian.webdriver.greenhopper.data.DarkFeature.EDITABLE_DETAILS_VIEW;

/**
 * Binds the details view that the board shows: the editable one when its dark feature is on and
 * not switched off in an emergency, else the fixed one.
 */
public class DetailsViewHelper
{
    @Inject
    private Backdoor backdoor;

    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder pageElementFinder;

    /**
     * @param fetchSelectedIssueRunnable opens the details view; run only when it is not open yet
     */
    public AbstractDetailsView getDetailsView(Runnable fetchSelectedIssueRunnable)
    {
        // Checked first, even when the view is already open and the runnable would not run.
        if (fetchSelectedIssueRunnable == null)
        {
            throw new IllegalArgumentException("fetchSelectedIssueRunnable must not be null!");
        }
        // The runnable runs only when the details view is not visible.
        if (!pageElementFinder.find(By.id(AbstractDetailsView.DETAIL_VIEW_ID)).isVisible())
        {
            fetchSelectedIssueRunnable.run();
        }
        // No constructor arguments: the binder takes a null array as none.
        return isEditableDetailsViewEnabled() ? pageBinder.bind(EditableDetailsView.class, (Object[]) null)
                : pageBinder.bind(FixedDetailsView.class, (Object[]) null);
    }

    public boolean isEditableDetailsViewEnabled()
    {
        final DarkFeaturesControl darkFeatures = backdoor.darkFeatures();
        // Both keys are read. The emergency key overrides the feature: with both on, the fixed
        // view is bound.
        return darkFeatures.isGlobalEnabled(EDITABLE_DETAILS_VIEW.getKey())
                && !darkFeatures.isGlobalEnabled(EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
    }
}
