/*
 * Base class for details-view tests: before each test it turns on the editable details view dark
 * feature for the whole site, and after each test it turns the feature off again so other tests
 * see the default.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.webdriver.greenhopper.data.DarkFeature;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.After;
import org.junit.Before;

public abstract class BaseEditableDetailsViewWebTest extends AbstractGreenHopperWebTest {
   @Before
   public void enableDarkFeature() {
      backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getKey());
   }

   @After
   public void disableDarkFeature() {
      backdoor().darkFeatures().disableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getKey());
   }
}
