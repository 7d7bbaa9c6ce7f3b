/*
 * Holds static fields that screens set and read to hand data to each other. E.g. a list screen
 * stores the chosen catalog in _CatalogBean and calls initArrays before starting the next screen.
 * onCreate calls init, which opens the database and resets the modes and parameter arrays. It then
 * reads the stored settings, user, legals flag and picture folder. Setters of stored values change
 * the field and write it through save, so both stay equal; all other fields last only as long as
 * the process.
 */
package com.calmenia.mbc.gui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogAllUsersBean;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CatalogToDownloadBean;
import com.calmenia.mbc.data.DownloadedCatalogBean;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.data.ObjectAllUsersBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.RssBean;
import com.calmenia.mbc.data.SharedCatalog;
import com.calmenia.mbc.data.SublevelAllUsersBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.data.UserBean;
import com.calmenia.mbc.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The application's state, shared by every screen and task: the database, the beans on show,
 * the view modes, the user and the settings. What must outlive the process is kept in the
 * SharedPreferences named after the package. Being the Application, it is set up before any
 * screen or task starts.
 */
public class Session extends Application {

	/** The tabs' modes, in tab order from 1 (CollectionBean.listOf relies on this order). */
	public enum ViewMode { CATALOGS, COLLECTION, TO_BUY, TO_SOLD, TO_EXCHANGE }

	/**
	 * Set in init; prefs and every resource lookup here go through it, so no method using them may
	 * run before init.
	 */
	private static Context appContext;
	public static DatabaseHelper _db;

	// The user's catalogs, in the order the screens opened them
	public static ArrayList<CatalogBean> _CatalogBeans;
	public static CatalogBean _CatalogBean;
	public static SublevelBean _SublevelBean;
	public static ArrayList<ObjectBean> _ObjectBeans;
	public static ObjectBean _ObjectBean;
	public static ArrayList<NoteBean> _NoteBeans;
	public static ViewMode _CurrentViewMode = ViewMode.CATALOGS;
	/**
	 * Private, unlike _CurrentViewMode, and reached only through its getter and setter; init
	 * resets it to CATALOGS.
	 */
	private static ViewMode managementMode = ViewMode.CATALOGS;
	private static ViewMode lastManagementMode = ViewMode.CATALOGS;
	public static boolean _isSynopticView;
	public static boolean _ModeDetailOrManageCollection;
	public static boolean _isManagePictureToolbarVisible;
	public static String _sLastResearchedWord;

	// Parameters of the current catalog (initArrays): ten names, units, types ("PRICE"...) and flags
	public static String[] arrays_param = new String[10];
	public static String[] arrays_unit_param = new String[10];
	public static String[] arrays_type_param = new String[10];
	public static boolean[] arrays_boolean_display_param_in_object_list = new boolean[10];
	public static boolean[] arrays_boolean_display_paramtitle_in_object_list = new boolean[10];
	/** Names of the four types, used with the prices of each. */
	public static String[] arrays_prices_names = { "", "", "", "" };

	// Catalogs offered by the server and those installed from it
	public static Collection<CatalogToDownloadBean> _allCatalogsToDownload = new ArrayList<>();
	public static List<CatalogToDownloadBean> _CatalogToDownloadBeans;
	public static List<CatalogToDownloadBean> _ListCatalogsWaitingForDownload;
	public static ArrayList<DownloadedCatalogBean> _DownloadedCatalogBeans;

	// All users' shared lists
	public static Integer _AllUsersSortOrder = 0;
	public static int nCurrentSelectedAllUsersTab = 1;
	public static UserBean _UserBean;
	public static ArrayList<UserBean> _UserBeans;
	public static ArrayList<CatalogAllUsersBean> _CatalogAllUsersBeans;
	public static CatalogAllUsersBean _CatalogAllUsersBean;
	public static ArrayList<SublevelAllUsersBean> _SublevelAllUsersBeans;
	public static SublevelAllUsersBean _SublevelAllUsersBean;
	public static ArrayList<ObjectAllUsersBean> _ObjectAllUsersBeans;
	public static ObjectAllUsersBean _ObjectAllUsersBean;
	public static ArrayList<ObjectAllUsersBean> _searchAllUsersResult;
	public static List<SharedCatalog> _SharedCatalogs = new ArrayList<>();
	public static int _CurrentZoomThumbnail = 2;

	// News
	public static ArrayList<RssBean> _RssBeans;
	public static RssBean _RssBean;
	public static String _sWarnNewsInformation = "";
	public static String _idWarnNewsInformation = "";

	// Start, user and licence
	public static boolean _areAllPermissionsDeclared;
	public static boolean _isLegalsAcccepted;
	public static boolean _isNewAvatarSelected;
	public static boolean _bCheckActivationCodeTodo;
	/** True when the server holds an activation code the user may enter. */
	public static boolean bCodeActivability;
	private static boolean premium;
	private static Date codeDateValidity;
	private static String idUser = "";
	private static String pseudoUser = "";
	private static String pictureFolder = "";

	// Settings: the home screen's shortcuts and the lists' display
	public static boolean _bDrawerHelpIsVisible, _bDrawerRssIsVisible, _bDrawerDownloadIsVisible, _bDrawerSynthesisIsVisible,
			_bDrawerShareIsVisible, _bDrawerImportExportIsVisible, _bDrawerManageCollectionIsVisible,
			_bDrawerExportExcelIsVisible, _bDrawerImportExcelIsVisible;
	public static boolean _bDisplayTwoPictures;

	@Override
	public void onCreate() {
		super.onCreate();
		init(this);
	}

	/** Opens the database and reads the stored settings, user and picture folder. */
	public static void init(Context context) {
		// Keeps the application context, not the caller's, so holding it in a static field does
		// not keep an activity alive.
		appContext = context.getApplicationContext();
		_db = new DatabaseHelper(appContext);
		SharedPreferences p = prefs();
		_bDrawerHelpIsVisible = p.getBoolean("_bDrawerHelpIsVisible", true);
		_bDrawerRssIsVisible = p.getBoolean("_bDrawerRssIsVisible", true);
		_bDrawerDownloadIsVisible = p.getBoolean("_bDrawerDownloadIsVisible", true);
		_bDrawerSynthesisIsVisible = p.getBoolean("_bDrawerSynthesisIsVisible", true);
		_bDrawerShareIsVisible = p.getBoolean("_bDrawerShareIsVisible", true);
		_bDrawerImportExportIsVisible = p.getBoolean("_bDrawerImportExportIsVisible", true);
		_bDrawerManageCollectionIsVisible = p.getBoolean("_bDrawerManageCollectionIsVisible", true);
		_bDrawerExportExcelIsVisible = p.getBoolean("_bDrawerExportExcelIsVisible", true);
		_bDrawerImportExcelIsVisible = p.getBoolean("_bDrawerImportExcelIsVisible", true);
		_bDisplayTwoPictures = p.getBoolean("_bDisplayTwoPictures", false);
		premium = false;
		_CurrentViewMode = managementMode = lastManagementMode = ViewMode.CATALOGS;
		_isSynopticView = _ModeDetailOrManageCollection = _isManagePictureToolbarVisible = false;
		Arrays.fill(arrays_param, "");
		Arrays.fill(arrays_unit_param, "");
		Arrays.fill(arrays_type_param, "");
		Arrays.fill(arrays_boolean_display_param_in_object_list, false);
		// Parameter titles default to shown and parameter values to hidden, until initArrays sets
		// the value flags for a catalog.
		Arrays.fill(arrays_boolean_display_paramtitle_in_object_list, true);
		// Always four entries: a shorter resource array is padded with null, and a longer one is
		// cut after the fourth.
		arrays_prices_names = Arrays.copyOf(appContext.getResources().getStringArray(R.array.prices_names), 4);
		// These read preferences through appContext, so they must follow its assignment above; the
		// picture folder's result is not checked here.
		initIdUser();
		initLegals();
		initCurrentPictureFolder();
	}

	public static Context getAppContext() {
		return appContext;
	}

	private static SharedPreferences prefs() {
		return appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
	}

	private static void save(String key, Object value) {
		// A Boolean is written as a boolean and anything else is cast to String, so any other
		// value type fails the cast.
		SharedPreferences.Editor editor = prefs().edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		// apply writes in the background but updates the in-memory preferences at once, so a read
		// right after sees the new value.
		editor.apply();
	}

	/** Loads the parameters of the catalog; its PRICE parameters name the types when it has some. */
	public static void initArrays(CatalogBean catalog) {
		String[] prices = new String[4];
		int nbPrices = 0;
		for (int i = 0; i < 10; i++) {
			// Null names, units and types become "", so later equals and isEmpty calls need no
			// null check.
			arrays_param[i] = catalog.param_name[i] == null ? "" : catalog.param_name[i];
			arrays_unit_param[i] = catalog.param_unit[i] == null ? "" : catalog.param_unit[i];
			arrays_type_param[i] = catalog.param_type[i] == null ? "" : catalog.param_type[i];
			// Only "YES", in any case, shows a parameter; null or any other text hides it.
			arrays_boolean_display_param_in_object_list[i] = "YES".equalsIgnoreCase(catalog.param_show[i]);
			// The first four PRICE parameters name the types in order. E.g. PRICE at params 2 and
			// 5 gives { name2, name5, "", "" }; a fifth PRICE parameter is ignored.
			if (arrays_type_param[i].equals("PRICE") && nbPrices < 4)
				prices[nbPrices++] = arrays_param[i];
		}
		// A catalog without PRICE parameters leaves the type names from before unchanged.
		if (nbPrices > 0) {
			Arrays.fill(prices, nbPrices, 4, "");
			arrays_prices_names = prices;
		}
	}

	// View modes

	/** The mode of a tab: 1 CATALOGS, 2 COLLECTION, 3 TO_BUY, 4 TO_SOLD, 5 TO_EXCHANGE; CATALOGS for the home tab. */
	public static ViewMode getViewMode(int tab) {
		// E.g. tab 3 gives TO_BUY through values()[2]; 0, negative numbers and 6 or more give
		// CATALOGS.
		return tab >= 1 && tab <= 5 ? ViewMode.values()[tab - 1] : ViewMode.CATALOGS;
	}

	public static ViewMode getCurrentViewMode() {
		return _CurrentViewMode;
	}

	public static void setCurrentViewMode(ViewMode viewMode) {
		_CurrentViewMode = viewMode;
	}

	public static ViewMode getManagementMode() {
		return managementMode;
	}

	public static void setManagementMode(ViewMode viewMode) {
		managementMode = viewMode;
	}

	public static ViewMode getLastManagementMode() {
		return lastManagementMode;
	}

	public static void setLastManagementMode(ViewMode viewMode) {
		lastManagementMode = viewMode;
	}

	public static void SwitchModeDetailOrManageCollection() {
		_ModeDetailOrManageCollection = !_ModeDetailOrManageCollection;
	}

	public static void SwitchManagePictureToolBarVisibility() {
		_isManagePictureToolbarVisible = !_isManagePictureToolbarVisible;
	}

	// User

	/** Reads the stored email and pseudo. */
	public static void initIdUser() {
		idUser = prefs().getString("idUser", "");
		pseudoUser = prefs().getString("pseudoUser", "");
	}

	/** The user's email, "" when none. */
	public static String getIdUser() {
		return idUser;
	}

	public static void setIdUser(String email) {
		// Null is stored as "", so getIdUser never returns null.
		idUser = email == null ? "" : email;
		save("idUser", idUser);
	}

	public static String getPseudoUser() {
		return pseudoUser;
	}

	public static void setPseudoUser(String pseudo) {
		pseudoUser = pseudo == null ? "" : pseudo;
		save("pseudoUser", pseudoUser);
	}

	/** The pseudo, or when it is empty the part of the email before '@'. */
	public static String getDefaultPseudo(String pseudo, String email) {
		// A pseudo of blanks only counts as empty; a kept pseudo is returned untrimmed.
		if (pseudo != null && pseudo.trim().length() > 0)
			return pseudo;
		// Cuts at the first '@'. An email with no '@' is returned whole, and one starting with '@'
		// gives "".
		return email == null ? "" : email.split("@")[0];
	}

	/** Where the avatar picture is written: avatar.jpg in the picture folder. */
	public static File getDefaultAvatarFilename() {
		// Built from the current picture folder on each call, so it follows a folder change.
		return new File(pictureFolder, "avatar.jpg");
	}

	/** The avatar picture, or null when the user has none. */
	public static File getAvatarFile() {
		File avatar = getDefaultAvatarFilename();
		return avatar.isFile() ? avatar : null;
	}

	public static void initLegals() {
		_isLegalsAcccepted = prefs().getBoolean("legals", false);
	}

	public static void setLegalsAcceptance(boolean accepted) {
		_isLegalsAcccepted = accepted;
		save("legals", accepted);
	}

	// Picture folder

	/**
	 * Reads the stored picture folder, the app's folder on the primary storage the first time,
	 * and creates it if needed. False when that storage or folder cannot be had.
	 */
	public static boolean initCurrentPictureFolder() {
		// An empty stored value means no folder has been set yet.
		String folder = prefs().getString("pictureFolder", "");
		if (folder.isEmpty()) {
			File dir = appContext.getExternalFilesDir(null);
			// With no app folder on the primary storage, e.g. when it is not mounted,
			// pictureFolder stays as it was and false is returned.
			if (dir == null)
				return false;
			// The default folder is stored, so later starts read it from the preferences.
			setCurrentPictureFolder(dir.getAbsolutePath());
		} else
			pictureFolder = folder;
		File dir = new File(pictureFolder);
		// True when the folder exists or could be created, parents included.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** The picture folder's absolute path, without a trailing '/'. */
	public static String getCurrentPictureFolder() {
		return pictureFolder;
	}

	public static void setCurrentPictureFolder(String folder) {
		pictureFolder = folder;
		save("pictureFolder", folder);
	}

	// Licence: premium comes only from activatePremium(), for the life of the process (a start
	// gets it back through the purchase or activation-code checks that call it)

	public static boolean isPremium() {
		return premium;
	}

	public static void activatePremium() {
		premium = true;
	}

	/** End of a code's licence, or null when it has none. */
	public static Date getCodeDateValidity() {
		return codeDateValidity;
	}

	// Settings

	public static void setHelpVisibility(boolean visible) {
		_bDrawerHelpIsVisible = visible;
		save("_bDrawerHelpIsVisible", visible);
	}

	public static void setRssVisibility(boolean visible) {
		_bDrawerRssIsVisible = visible;
		save("_bDrawerRssIsVisible", visible);
	}

	public static void setDownloadVisibility(boolean visible) {
		_bDrawerDownloadIsVisible = visible;
		save("_bDrawerDownloadIsVisible", visible);
	}

	public static void setSynthesisVisibility(boolean visible) {
		_bDrawerSynthesisIsVisible = visible;
		save("_bDrawerSynthesisIsVisible", visible);
	}

	public static void setShareVisibility(boolean visible) {
		_bDrawerShareIsVisible = visible;
		save("_bDrawerShareIsVisible", visible);
	}

	public static void setImportExportVisibility(boolean visible) {
		_bDrawerImportExportIsVisible = visible;
		save("_bDrawerImportExportIsVisible", visible);
	}

	public static void setManageCollectionVisibility(boolean visible) {
		_bDrawerManageCollectionIsVisible = visible;
		save("_bDrawerManageCollectionIsVisible", visible);
	}

	public static void setExportExcelVisibility(boolean visible) {
		_bDrawerExportExcelIsVisible = visible;
		save("_bDrawerExportExcelIsVisible", visible);
	}

	public static void setImportExcelVisibility(boolean visible) {
		_bDrawerImportExcelIsVisible = visible;
		save("_bDrawerImportExcelIsVisible", visible);
	}

	public static void switchDisplayTwoPictures() {
		_bDisplayTwoPictures = !_bDisplayTwoPictures;
		// The toggled value is stored at once, so it survives a restart.
		save("_bDisplayTwoPictures", _bDisplayTwoPictures);
	}

	/**
	 * The home screen's shortcuts: the names of the switched-on _bDrawer...IsVisible flags, first,
	 * then "" up to ten entries. RSS counts only when feeds are configured.
	 */
	public static String[] getBtnActionsInMainScreen() {
		// Ten slots for nine flags, so the last slot is always "".
		String[] actions = new String[10];
		Arrays.fill(actions, "");
		boolean[] on = { _bDrawerDownloadIsVisible, _bDrawerShareIsVisible, _bDrawerSynthesisIsVisible, _bDrawerManageCollectionIsVisible,
				_bDrawerImportExportIsVisible, _bDrawerExportExcelIsVisible, _bDrawerImportExcelIsVisible,
				_bDrawerRssIsVisible && appContext.getResources().getStringArray(R.array.rss_theme_url).length > 0, _bDrawerHelpIsVisible };
		String[] names = { "_bDrawerDownloadIsVisible", "_bDrawerShareIsVisible", "_bDrawerSynthesisIsVisible", "_bDrawerManageCollectionIsVisible",
				"_bDrawerImportExportIsVisible", "_bDrawerExportExcelIsVisible", "_bDrawerImportExcelIsVisible", "_bDrawerRssIsVisible", "_bDrawerHelpIsVisible" };
		int n = 0;
		// Switched-on names are packed to the front in this order. E.g. with only download and
		// help on, the result is the download name, the help name, then eight "".
		for (int i = 0; i < names.length; i++)
			if (on[i])
				actions[n++] = names[i];
		return actions;
	}
}
