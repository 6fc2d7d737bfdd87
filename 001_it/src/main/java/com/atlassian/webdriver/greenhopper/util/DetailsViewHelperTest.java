/*
 * Unit-tests DetailsViewHelper with Mockito mocks standing in for the dark-feature backdoor, page
 * binder and element finder. setUp turns every dark feature off and makes binding either view
 * class return a mock of that class, so an instanceof check on getDetailsView's result shows which
 * view the helper picked. The private given and enable helpers stub the visibility of the found
 * element and individual dark-feature keys, returning this so they chain. The tests cover view
 * choice by dark feature and emergency switch, when the fetch Runnable runs, and rejection of a
 * null Runnable.
 */
package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.openqa.selenium.By;

import static com.atlassian.webdriver.greenhopper.data.DarkFeature.EDITABLE_DETAILS_VIEW;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.only;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DetailsViewHelperTest {

    @InjectMocks
    private DetailsViewHelper detailsViewHelper;

    @Mock
    private DarkFeaturesControl darkFeaturesControl;
    @Mock
    private Backdoor backdoor;
    @Mock
    private PageBinder pageBinder;
    @Mock
    private PageElementFinder pageElementFinder;

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Before
    public void setUp(){
        // Any key not stubbed later reads as disabled, so the fixed view is the case every test
        // starts from.
        when(darkFeaturesControl.isGlobalEnabled(anyString())).thenReturn(FALSE);
        when(backdoor.darkFeatures()).thenReturn(darkFeaturesControl);
        // Stubs a bind call matched with a null argument array for each view class; if the match
        // failed, bind would return null and every instanceof check would be false.
        when(pageBinder.bind(eq(FixedDetailsView.class), (Object[]) isNull())).thenReturn(mock(FixedDetailsView.class));
        when(pageBinder.bind(eq(EditableDetailsView.class), (Object[]) isNull())).thenReturn(mock(EditableDetailsView.class));
    }

    @Test
    public void shouldReturnLegacyDetailsViewIfDarkFeatureDisabled(){
        givenDetailsViewOpened();
        assertThat(detailsViewHelper.getDetailsView(mock(Runnable.class)) instanceof FixedDetailsView, is(true));
    }

    @Test
    public void shouldReturnEditableDetailsViewIfDarkFeatureEnabled(){
        givenDetailsViewOpened()
            .enableDarkFeature();

        assertThat(detailsViewHelper.getDetailsView(mock(Runnable.class)) instanceof EditableDetailsView,is(true));
    }

    @Test
    public void shouldReturnLegacyDetailsViewIfDarkFeatureIsEmergencyDisabled(){
        // Both keys read as enabled here, and the expected fixed view shows that the emergency key
        // overrides the normal one.
        givenDetailsViewOpened()
            .enableDarkFeature()
            .enableEmergencyDisableDarkFeature();

        assertThat(detailsViewHelper.getDetailsView(mock(Runnable.class)) instanceof FixedDetailsView, is(true));
    }

    @Test
    public void shouldFetchSelectedIssueIfDetailsViewIsNotOpenedBeforeBinding(){
        givenDetailsViewIsNotOpened();

        Runnable fetchSelectedIssue = mock(Runnable.class);
        detailsViewHelper.getDetailsView(fetchSelectedIssue);

        // only() requires run() to be the sole interaction with the mock and to happen exactly
        // once.
        verify(fetchSelectedIssue, only()).run();
    }

    @Test
    public void shouldNotFetchSelectedIssueIfDetailsIfDetailsViewIsCurrentlyOpened(){
        givenDetailsViewOpened();

        Runnable shouldNotBeInvoked = mock(Runnable.class);
        detailsViewHelper.getDetailsView(shouldNotBeInvoked);

        verify(shouldNotBeInvoked, never()).run();
    }

    @Test
    public void shouldThrowIllegalArgumentExceptionIfNullFetchSelectedIssueRunnableGiven(){
        expectedException.expect(IllegalArgumentException.class);
        // ExpectedException checks that the thrown message contains this text as a substring.
        expectedException.expectMessage("fetchSelectedIssueRunnable must not be null!");

        detailsViewHelper.getDetailsView(null);
    }

    private DetailsViewHelperTest enableDarkFeature(){
        when(darkFeaturesControl.isGlobalEnabled(eq(EDITABLE_DETAILS_VIEW.getKey()))).thenReturn(TRUE);
        return  this;
    }

    private DetailsViewHelperTest enableEmergencyDisableDarkFeature() {
        // This stub is added alongside the normal key's stub rather than replacing it, since each
        // stub matches a different key.
        when(darkFeaturesControl.isGlobalEnabled(EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey())).thenReturn(TRUE);
        return this;
    }

    /**
     * The finder returns this element for any locator, so every lookup the helper makes sees a
     * hidden details view and the issue must be fetched first.
     */
    private DetailsViewHelperTest givenDetailsViewIsNotOpened(){
        PageElement closedDetailsView = mock(PageElement.class);
        when(closedDetailsView.isVisible()).thenReturn(FALSE);
        when(pageElementFinder.find(any(By.class))).thenReturn(closedDetailsView);
        return this;
    }

    /**
     * Mirror of the closed case: every lookup sees a visible element, so no fetch is expected.
     */
    private DetailsViewHelperTest givenDetailsViewOpened(){
        PageElement openedDetailsView = mock(PageElement.class);
        when(openedDetailsView.isVisible()).thenReturn(TRUE);
        when(pageElementFinder.find(any(By.class))).thenReturn(openedDetailsView);
        return this;
    }
}
