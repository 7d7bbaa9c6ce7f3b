/*
 * Checks that settings written through Session's setters are read back when Session.init runs
 * again, and that initArrays derives the parameter name, display and price-name arrays from one
 * catalog.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmenia.mbc.data.CatalogBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void settingsUserAndLicenceOutliveTheProcess() throws Exception {
		assertFalse(Session.isPremium());
		assertTrue(new File(Session.getCurrentPictureFolder()).isDirectory());
		assertNull(Session.getAvatarFile());
		// Values set before init must come back after it, so they are stored rather than only kept
		// in memory.
		Session.setIdUser("ann@mail.org");
		Session.setLegalsAcceptance(true);
		Session.setDownloadVisibility(false);
		Session.setSynthesisVisibility(false);
		Session.switchDisplayTwoPictures();
		assertTrue(Session.getDefaultAvatarFilename().createNewFile());

		Session.init(Session.getAppContext());
		assertEquals("ann@mail.org", Session.getIdUser());
		// With no pseudo of its own, the default pseudo is the part of the email before the @:
		// ann.
		assertEquals("ann", Session.getDefaultPseudo(Session.getPseudoUser(), Session.getIdUser()));
		assertTrue(Session._isLegalsAcccepted);
		assertTrue(Session._bDisplayTwoPictures);
		assertFalse(Session.isPremium());
		assertEquals(Session.getDefaultAvatarFilename(), Session.getAvatarFile());
		// The action list is padded with empty strings to ten entries, and it holds none for the
		// download and synthesis actions hidden above.
		assertArrayEquals(new String[] { "_bDrawerShareIsVisible", "_bDrawerManageCollectionIsVisible", "_bDrawerImportExportIsVisible",
				"_bDrawerExportExcelIsVisible", "_bDrawerImportExcelIsVisible", "_bDrawerRssIsVisible", "_bDrawerHelpIsVisible", "", "", "" },
				Session.getBtnActionsInMainScreen());
	}

	@Test
	public void aCatalogsPriceParametersNameTheTypes() {
		CatalogBean catalog = new CatalogBean();
		catalog.param_name[1] = "Scale";
		catalog.param_type[7] = "PRICE";
		catalog.param_name[7] = "Boxed price";
		catalog.param_show[1] = "YES";
		// Index 0 was never set and reads as "", param_show "YES" turns on display for index 1,
		// and index 7 stays hidden.
		Session.initArrays(catalog);
		assertEquals("Scale", Session.arrays_param[1]);
		assertEquals("", Session.arrays_param[0]);
		assertTrue(Session.arrays_boolean_display_param_in_object_list[1]);
		assertFalse(Session.arrays_boolean_display_param_in_object_list[7]);
		// Index 7 is the only PRICE parameter, so its name fills the first of four price-name
		// slots and the other slots stay empty.
		assertArrayEquals(new String[] { "Boxed price", "", "", "" }, Session.arrays_prices_names);
		// getViewMode maps 4 to TO_SOLD.
		assertEquals(Session.ViewMode.TO_SOLD, Session.getViewMode(4));
	}
}
