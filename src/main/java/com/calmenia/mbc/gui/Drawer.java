/*
 * Builds the tools drawer as a fragment whose rows and checkboxes all report to one click handler.
 * On creation and on every resume it fills the account, avatar and folder labels and the checkbox
 * states from Session. On resume it also hides rows according to string resource flags. Each click
 * either starts the matching activity or, while a background task singleton reports work in
 * progress, opens that task's screen or shows a wait toast instead. A picture folder change goes
 * from a storage picker to a confirmation dialog and then to FolderMoveActivity, and while a move
 * runs the fragment registers itself as the FolderMover observer so it can refresh the folder
 * label when the move ends.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calmenia.mbc.R;
import com.calmenia.mbc.civ.AvatarImageView;
import com.calmenia.mbc.task.catalogCloudUpload.CatalogCloudUpload;
import com.calmenia.mbc.task.catalogImportExcel.CatalogImportExcel;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;
import com.calmenia.mbc.task.catalogRemover.CatalogRemover;
import com.calmenia.mbc.task.collectionImport.CollectionImport;
import com.calmenia.mbc.task.folderMover.FolderMover;
import com.calmenia.mbc.utils.AvailableSpaceHandler;
import com.calmenia.mbc.utils.StorageOptions;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class Drawer extends Fragment implements View.OnClickListener, FolderMover.Observable {

    /**
     * Intent extra keys read by FolderMoveActivity; startMoveFolderTo fills them with canonical
     * paths, while displayMove and changePictureFolder pass the literal "empty" when a move is
     * already running.
     */
    public static  final String EXTRA_MESSAGE_FROM_FOLDER = "com.calmenia.mbc.MESSAGE_FROM_FOLDER";
    public static  final String EXTRA_MESSAGE_TO_FOLDER = "com.calmenia.mbc.MESSAGE_TO_FOLDER";
	/**
	 * Extra key carrying the absolute path of the .xls file that ExcelExportActivity is asked to
	 * write.
	 */
	public static final String EXTRA_MESSAGE_EXCEL_EXPORT_FILE = "com.calmenia.mbc.MESSAGE_EXCEL_EXPORT_FILE";
	private TextView textView_menu_settings_expert;
	/**
	 * Besides showing the export directory, its text is read back by exportCollectionExcel as the
	 * parent directory of the export file, so it must hold a plain directory path.
	 */
	private TextView tv_value_export_collection_excel;
	private TextView tv_value_picture_folder;
	private TextView tv_option_display;
	private TextView email_account;
	private TextView pseudo_account;

	private LinearLayout linearlayout_iduser;
	private LinearLayout linearlayout_displaySynthesis;
	private LinearLayout linearlayout_download;
	private LinearLayout linearlayout_importExportCollection;
	private LinearLayout linearlayout_exportCollectionExcel;
	private LinearLayout linearlayout_import_catalog_as_excel;
	private LinearLayout linearlayout_restoreCollection;
	private LinearLayout linearlayout_changePictureFolder;
	private LinearLayout linearlayout_rss;
	private LinearLayout linearlayout_share;

	private CheckBox checkbox_help;
	private CheckBox checkbox_rss;
	private CheckBox checkbox_download;
	private CheckBox checkbox_synthesis;
	private CheckBox checkbox_share;
	private CheckBox checkbox_import_export_collection;
	private CheckBox checkbox_restore_collection;
	private CheckBox checkbox_export_collection_excel;
	private CheckBox checkbox_import_catalog_as_excel;

	/**
	 * Receives the avatar picture from Session.getAvatarFile; its state is set to 2 only when that
	 * file is non-null.
	 */
	private AvatarImageView civ_avatar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	  // attachToRoot is false because the fragment returns the view and the container attaches it
	  // itself.
	  View v = inflater.inflate(R.layout.fragment_tools, container, false);

        tv_value_picture_folder = v.findViewById(R.id.value_picture_folder);
	tv_value_export_collection_excel = v.findViewById(R.id.value_export_collection_excel);
	tv_option_display = v.findViewById(R.id.tv_option_display);

        linearlayout_iduser = v.findViewById(R.id.linearlayout_iduser);
		textView_menu_settings_expert = v.findViewById(R.id.textView_menu_settings_expert);
		civ_avatar = v.findViewById(R.id.civ_avatar);

        linearlayout_displaySynthesis = v.findViewById(R.id.linearlayout_displaySynthesis);
		linearlayout_exportCollectionExcel = v.findViewById(R.id.linearlayout_exportCollectionExcel);
		linearlayout_import_catalog_as_excel = v.findViewById(R.id.linearlayout_import_catalog_as_excel);

		linearlayout_changePictureFolder = v.findViewById(R.id.linearlayout_changePictureFolder);

		linearlayout_rss = v.findViewById(R.id.linearlayout_rss);
        linearlayout_share = v.findViewById(R.id.linearlayout_share);
		// Kept local because the help row is only given a listener here and is never hidden or
		// changed later, unlike the rows stored in fields.
		LinearLayout linearlayout_help = v.findViewById(R.id.linearlayout_help);
		linearlayout_download = v.findViewById(R.id.linearlayout_download);
		linearlayout_importExportCollection = v.findViewById(R.id.linearlayout_importExportCollection);
		linearlayout_restoreCollection = v.findViewById(R.id.linearlayout_restoreCollection);

		// Local for the same reason; only its click matters, and onClick rewrites
		// tv_option_display rather than this row.
		LinearLayout linearlayout_displayOption = v.findViewById(R.id.linearlayout_option_display);


		checkbox_help = v.findViewById(R.id.checkbox_help);
		checkbox_rss = v.findViewById(R.id.checkbox_rss);
		checkbox_download = v.findViewById(R.id.checkbox_download);
		checkbox_synthesis = v.findViewById(R.id.checkbox_synthesis);
		checkbox_share = v.findViewById(R.id.checkbox_share);
		// The id is spelled checkbox_import_exort_collection and onClick matches that exact name,
		// so renaming it means changing the layout and both places together.
		checkbox_import_export_collection = v.findViewById(R.id.checkbox_import_exort_collection);
		checkbox_restore_collection = v.findViewById(R.id.checkbox_restore_collection);
		checkbox_export_collection_excel = v.findViewById(R.id.checkbox_export_collection_excel);
		checkbox_import_catalog_as_excel = v.findViewById(R.id.checkbox_import_catalog_as_excel);



	    // Every row and checkbox shares this single listener, and onClick tells them apart only by
	    // view id, so a new row needs both a registration here and a branch there.
	    linearlayout_iduser.setOnClickListener(this);
        linearlayout_displaySynthesis.setOnClickListener(this);
		linearlayout_exportCollectionExcel.setOnClickListener(this);
	    linearlayout_import_catalog_as_excel.setOnClickListener(this);
		linearlayout_changePictureFolder.setOnClickListener(this);
		linearlayout_rss.setOnClickListener(this);
		linearlayout_importExportCollection.setOnClickListener(this);
		linearlayout_restoreCollection.setOnClickListener(this);
		linearlayout_share.setOnClickListener(this);
	    linearlayout_help.setOnClickListener(this);
        linearlayout_download.setOnClickListener(this);

		// A CheckBox toggles itself before its click listener runs, so isChecked() in onClick
		// already returns the new state that is passed to Session.
		checkbox_help.setOnClickListener(this);
		checkbox_rss.setOnClickListener(this);
		checkbox_download.setOnClickListener(this);
		checkbox_synthesis.setOnClickListener(this);
		checkbox_share.setOnClickListener(this);
		checkbox_import_export_collection.setOnClickListener(this);
		checkbox_restore_collection.setOnClickListener(this);
		checkbox_export_collection_excel.setOnClickListener(this);
		checkbox_import_catalog_as_excel.setOnClickListener(this);

		linearlayout_displayOption.setOnClickListener(this);

		// Decodes the avatar from its file path each time; if Session reports no file, the
		// layout's default picture stays in place.
		if(Session.getAvatarFile() != null) {
			Drawable avatarDrawable = Drawable.createFromPath(Session.getAvatarFile().getPath());
			civ_avatar.setImageDrawable(avatarDrawable);
			civ_avatar.setState(2);
		}

		email_account = v.findViewById(R.id.email_account);
		// Fills the account labels once here; onResume fills them again so that edits made in
		// other screens appear when the user comes back.
		email_account.setText(Session.getIdUser());
		pseudo_account =  (TextView) v.findViewById(R.id.pseudo_account);
		pseudo_account.setText(Session.getPseudoUser());
		tv_value_picture_folder.setText(Session.getCurrentPictureFolder());
		// The export directory shown is the app-specific external files directory, which
		// exportCollectionExcel later reads back from this label.
		tv_value_export_collection_excel.setText(Session.getAppContext().getExternalFilesDir("").getAbsolutePath());

		// Checkbox states are copied from the Session flags only when the view is created;
		// afterwards they change only through user clicks, which onClick sends back to Session.
		checkbox_help.setChecked(Session._bDrawerHelpIsVisible);
		checkbox_rss.setChecked(Session._bDrawerRssIsVisible);
		checkbox_download.setChecked(Session._bDrawerDownloadIsVisible);
		checkbox_synthesis.setChecked(Session._bDrawerSynthesisIsVisible);
		checkbox_share.setChecked(Session._bDrawerShareIsVisible);
		checkbox_import_export_collection.setChecked(Session._bDrawerImportExportIsVisible);
		checkbox_restore_collection.setChecked(Session._bDrawerManageCollectionIsVisible);
		checkbox_export_collection_excel.setChecked(Session._bDrawerExportExcelIsVisible);
		checkbox_import_catalog_as_excel.setChecked(Session._bDrawerImportExcelIsVisible);
		// Same label choice as the display option branch of onClick, so both must pick the same
		// strings for the same flag value.
		if(Session._bDisplayTwoPictures) {
			tv_option_display.setText(getString(R.string.display_two_pictures_in_list));
		}
		else {
			tv_option_display.setText(getString(R.string.display_one_picture_in_list));
		}

		//Expert mode
		if((Session._CatalogBeans == null || Session._CatalogBeans.size() == 0) && StorageOptions.count >= 3) {
			// Shown only when Session holds no catalog beans (null or empty) and
			// StorageOptions.count is at least 3; for example, with count 2, or with one catalog
			// loaded, both views are GONE.
			linearlayout_changePictureFolder.setVisibility(View.VISIBLE);
			textView_menu_settings_expert.setVisibility(View.VISIBLE);
		}
		else {
			linearlayout_changePictureFolder.setVisibility(View.GONE);
			textView_menu_settings_expert.setVisibility(View.GONE);
		}
        return v;
	}

	@Override
      public void onResume() {
		// Re-reads Session on every resume, so a folder move, account edit or avatar change made
		// while the fragment was paused shows up here.
		tv_value_picture_folder.setText(Session.getCurrentPictureFolder());
		email_account.setText(Session.getIdUser());
		pseudo_account.setText(Session.getPseudoUser());

		if(Session.getAvatarFile() != null) {
			Drawable avatarDrawable = Drawable.createFromPath(Session.getAvatarFile().getPath());
			civ_avatar.setImageDrawable(avatarDrawable);
			civ_avatar.setState(2);
		}
		//move folder
		if (FolderMover.getInstance().isInProgress()) {
			// Registers only while a move is running, so that onFolderMoverDone can update the
			// picture folder label when the move ends.
			FolderMover.getInstance().setObserver(this);
		}

		// Feature switches come from string resources, and most rows are hidden only on an exact
		// "no". The import-as-Excel row is the exception: it is hidden on anything but "yes", so a
		// value such as "false" hides it but leaves the others visible. No row here is ever set
		// back to VISIBLE.
		if(this.getString(R.string.has_import_logi_collector).equals("no")){
			linearlayout_importExportCollection.setVisibility(View.GONE);
		}

		if(!this.getString(R.string.has_import_catalog_as_excel).equals("yes")){
			linearlayout_import_catalog_as_excel.setVisibility(View.GONE);
		}

		if(this.getString(R.string.has_manage_collection).equals("no")){
			linearlayout_restoreCollection.setVisibility(View.GONE);
		}

		// The RSS row disappears when the rss_theme_url array has no entries; the null check skips
		// this when the fragment is not attached.
		if(getActivity() != null && getActivity().getResources().getStringArray(R.array.rss_theme_url).length == 0 ) {
			linearlayout_rss.setVisibility(View.GONE);
		}

		if(this.getString(R.string.has_share_collection).equals("no")){
			linearlayout_share.setVisibility(View.GONE);
		}

		if(this.getString(R.string.has_download_catalog).equals("no")){
			linearlayout_download.setVisibility(View.GONE);
		}

		if(this.getString(R.string.has_export_collection_as_excel).equals("no")){
			linearlayout_exportCollectionExcel.setVisibility(View.GONE);
		}

		if(this.getString(R.string.has_synthesis).equals("no")){
			linearlayout_displaySynthesis.setVisibility(View.GONE);
		}

		if(this.getString(R.string.has_edit_user_id).equals("no")){
			linearlayout_iduser.setVisibility(View.GONE);
		}

		//Expert mode
		if((Session._CatalogBeans == null || Session._CatalogBeans.size() == 0) && StorageOptions.count >= 3) {
			// Re-evaluated on each resume, because the catalog list or storage count may have
			// changed while another screen was in front; the rule is the same as in onCreateView.
			linearlayout_changePictureFolder.setVisibility(View.VISIBLE);
			textView_menu_settings_expert.setVisibility(View.VISIBLE);
		}
		else {
			linearlayout_changePictureFolder.setVisibility(View.GONE);
			textView_menu_settings_expert.setVisibility(View.GONE);
		}
	  super.onResume();
    }

    @Override
	public void onClick(final View v) {
	  // Dispatches on the clicked view's id. Row ids open screens through the private helpers
	  // below, checkbox ids pass their new checked state to the matching Session setter, and the
	  // display option row flips a Session flag.
	  int id = v.getId();
	  if (id == R.id.linearlayout_iduser) {
		 manageIdUser();
	  } else if (id == R.id.linearlayout_help) {
		 displayHelp();
	  } else if (id == R.id.linearlayout_download) {
		 displayDownload();
	  } else if (id == R.id.linearlayout_displaySynthesis) {
	  	displaySynthesis();
	  } else if (id == R.id.linearlayout_exportCollectionExcel) {
		  exportCollectionExcel();
	  } else if (id == R.id.linearlayout_import_catalog_as_excel) {
		importCollectionExcel();
	  } else if (id == R.id.linearlayout_importExportCollection) {
		 importExportCollection();
	  } else if (id == R.id.linearlayout_restoreCollection) {
		manageCollection();
	  } else if (id == R.id.linearlayout_rss) {
		showRss();
	  } else if (id == R.id.linearlayout_changePictureFolder) {
		changePictureFolder();
	  } else if (id == R.id.linearlayout_share) {
		// The share row is handled inline and, unlike download or RSS, starts its activity without
		// an online check.
		Intent iShare = new Intent(this.getActivity(), AllUsersCatalogsActivity.class);
		startActivity(iShare);
	  } else if (id == R.id.checkbox_help) {
		Session.setHelpVisibility(checkbox_help.isChecked());
	  } else if (id == R.id.checkbox_rss) {
		Session.setRssVisibility(checkbox_rss.isChecked());
	  } else if (id == R.id.checkbox_download) {
		Session.setDownloadVisibility(checkbox_download.isChecked());
	  } else if (id == R.id.checkbox_synthesis) {
		Session.setSynthesisVisibility(checkbox_synthesis.isChecked());
	  } else if (id == R.id.checkbox_share) {
		Session.setShareVisibility(checkbox_share.isChecked());
	  } else if (id == R.id.checkbox_import_exort_collection) {
		Session.setImportExportVisibility(checkbox_import_export_collection.isChecked());
	  } else if (id == R.id.checkbox_restore_collection) {
		Session.setManageCollectionVisibility(checkbox_restore_collection.isChecked());
	  } else if (id == R.id.checkbox_import_catalog_as_excel) {
		Session.setImportExcelVisibility(checkbox_import_catalog_as_excel.isChecked());
	  } else if (id == R.id.checkbox_export_collection_excel) {
		Session.setExportExcelVisibility(checkbox_export_collection_excel.isChecked());
	  } else if (id == R.id.linearlayout_option_display) {
		// Flips the Session flag first and then reads it back, so the label always shows the value
		// now stored; for example, true becomes false and the one-picture text is shown.
		Session.switchDisplayTwoPictures();
		if(Session._bDisplayTwoPictures) {
			tv_option_display.setText(getString(R.string.display_two_pictures_in_list));
		}
		else {
			tv_option_display.setText(getString(R.string.display_one_picture_in_list));
		}
	  }
}
	/**
	 * Opens the help page only when Utils.isOnline is true and otherwise shows a toast. A device
	 * language of exactly "fr" gets the French URL, and any other language, such as "de", gets the
	 * English one.
	 */
	private void displayHelp()
	   {
		if (Utils.isOnline()) { 
			Intent intentDisplayHelp = new Intent(getActivity(), HelpActivity.class);
			
			if(Utils.getCurrentLocale().getLanguage().equals("fr")) {
				intentDisplayHelp.putExtra("com.calmenia.mbc.MESSAGE_URL_WEBSITE", getString(R.string.urlHelp_fr));
			}
			else {
				intentDisplayHelp.putExtra("com.calmenia.mbc.MESSAGE_URL_WEBSITE", getString(R.string.urlHelp_en));
			}
			intentDisplayHelp.putExtra("com.calmenia.mbc.MESSAGE_TITLE_WEBSITE", getString(R.string.menu_help));
				startActivity(intentDisplayHelp);
				} else {
			String textToast = getString(R.string.internet_not_available);
				Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
				toast.show();	
				}
	   }	
	   
	  /**
	   * Task checks are ordered and the first match wins: folder move, catalog removal, cloud
	   * upload (toast only), collection import, then download. If both a move and a catalog load
	   * are running, the move screen opens. The catalog list opens only when neither CatalogLoader
	   * nor CatalogImportExcel is busy, and only when online.
	   */
	  private void displayDownload()
	   {
		  //Move progress dialog
		  if (FolderMover.getInstance().isInProgress()) {
			  displayMove();
		  }
		  //remove
		  else if (CatalogRemover.getInstance().isInProgress()) {
			  displayRemoveCatalog();
		  }
		  //upload dialog
		  else if (CatalogCloudUpload.getInstance().isInProgress()) {
			  String textToast = getString(R.string.please_wait_until_end_export_and_upload);
			  Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			  toast.show();
		  }
		  //import dialog
		  else if (CollectionImport.getInstance().isInProgress()) {
			  displayImport();
		  }
		  else if (!CatalogLoader.getInstance().isInProgress() && !CatalogImportExcel.getInstance().isInProgress()) {
			  if (Utils.isOnline()) {
				  Intent intentDisplayDownload = new Intent(getActivity(),
						  AllCatalogsToDownloadActivity.class);
				  startActivity(intentDisplayDownload);
			  } else {
				  String textToast = getString(R.string.internet_not_available);
				  Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
				  toast.show();
			  }
		  }
		  else if (CatalogLoader.getInstance().isInProgress()) {
			  Intent intentDisplayInProgress = new Intent(getActivity(), CatalogDownloadActivity.class);
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE",
					  "empty");
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME"
					  , "empty");
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE"
					  , "empty");
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_NB_OBJECT",
					  "empty");
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_NB_PICTURE",
					  "empty");
			  startActivity(intentDisplayInProgress);
		  }
		  else if (CatalogImportExcel.getInstance().isInProgress()) {
			  // An Excel catalog import reuses the cloud download progress screen, passing the
			  // Excel file name and the initial catalog name and size taken from the import
			  // singleton.
			  Intent intentDisplayInProgress = new Intent(getActivity(), CatalogCloudDownloaderActivity.class);
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE",
					  CatalogImportExcel.getInstance().getExcelFileName());
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME"
					  , CatalogImportExcel.getInstance().getInitialCatalogName());
				 intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE"
					  , CatalogImportExcel.getInstance().getInitialCatalogSize());
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE"
					  , "empty");
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_NB_OBJECT",
					  "empty");
			  intentDisplayInProgress.putExtra("com.calmenia.mbc.MESSAGE_NB_PICTURE",
					  "empty");
			  startActivity(intentDisplayInProgress);
		  }

	   }

		/**
		 * Reopens the removal screen for the removal already under way, passing the literal
		 * "empty" rather than a catalog name or folder.
		 */
		private void displayRemoveCatalog()
		{

			Intent intentDisplayRemoveCatalog = new Intent(getActivity(), CatalogRemoveActivity.class);
			intentDisplayRemoveCatalog.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME",
					"empty");
			intentDisplayRemoveCatalog.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME"
					, "empty");
			startActivity(intentDisplayRemoveCatalog);

		}
	  /**
	   * Reopens the move screen for the move already under way; the extras carry "empty" because
	   * the paths are held by the running move, not passed again.
	   */
	  private void displayMove()
	  {

		  Intent intentMoveFolder = new Intent(getActivity(), FolderMoveActivity.class);
		  intentMoveFolder.putExtra(EXTRA_MESSAGE_FROM_FOLDER,
				  "empty");
		  intentMoveFolder.putExtra(EXTRA_MESSAGE_TO_FOLDER
				  , "empty");
		  startActivity(intentMoveFolder);

	  }
	  /**
	   * Chooses the screen by CollectionImport.isRestore: a restore goes to
	   * ManageCollectionActivity and any other import to ImportExportCollectionActivity, each
	   * followed by its own wait toast. If the import is no longer running when this is called,
	   * nothing happens.
	   */
	  private void displayImport()
	  {
		  if ((CollectionImport.getInstance().isInProgress()) && !CollectionImport.getInstance().isRestore()) {
			  Intent intentImportExportCollection = new Intent(getActivity(),
					  ImportExportCollectionActivity.class);
			  startActivity(intentImportExportCollection);
			  String textToast = getString(R.string.please_wait_until_end_import);
			  Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			  toast.show();
		  }
		  else if ((CollectionImport.getInstance().isInProgress()) && CollectionImport.getInstance().isRestore()) {
			  Intent intentManageCollection = new Intent(getActivity(),
					  ManageCollectionActivity.class);
			  startActivity(intentManageCollection);
			  String textToast = getString(R.string.please_wait_until_end_restore);
			  Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			  toast.show();
		  }
	  }
	   
	   /**
	    * Opens the import/export screen without checking running tasks, unlike the Excel entries
	    * below.
	    */
	   private void importExportCollection()
	   {
		   Intent intentImportExportCollection = new Intent(getActivity(), ImportExportCollectionActivity.class);
		   startActivity(intentImportExportCollection);
	   }
	   
	   private void manageCollection()
	   {
		   Intent intentManageCollection = new Intent(getActivity(), ManageCollectionActivity.class);
		   startActivity(intentManageCollection);
	   }
	   
	   /**
	    * Same online guard as displayHelp, showing the same toast when offline.
	    */
	   private void showRss()
	   {
		   if (Utils.isOnline()) { 
			   Intent allRssIntent = new Intent(getActivity(), AllRssActivity.class);
			   startActivity(allRssIntent);
				} else {
			String textToast = getString(R.string.internet_not_available);
				Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
				toast.show();	
				}
	   }
	   
	  private void manageIdUser() {
		Intent intentSettingsUser = new Intent(getActivity(), MyAccountActivity.class);
		startActivity(intentSettingsUser);
	}

    private void displaySynthesis() {
	  Intent intentDisplaySynthesis = new Intent(getActivity(), SynthesisActivity.class);
	  startActivity(intentDisplaySynthesis);
}


	   
	   /**
	    * Lets the Excel import screen open only when no removal, catalog load, Excel import or
	    * collection import is running. The checks run in that order, so the toast names the first
	    * task found busy.
	    */
	   private void importCollectionExcel() {
		   if (CatalogRemover.getInstance().isInProgress()) {
			   String textToast = getString(R.string.please_wait_until_end_of_remove);
			   Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			   toast.show();
		   } else if (CatalogLoader.getInstance().isInProgress() || 
				   CatalogImportExcel.getInstance().isInProgress()){
			   String textToast = getString(R.string.please_wait_until_end_of_download);
			   Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			   toast.show();		   
		   } else if (CollectionImport.getInstance().isInProgress()) {
			   String textToast = getString(R.string.please_wait_until_end_of_import);
			   Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			   toast.show();		   
		   } else {
			   Intent intentImportCatalogExcel = new Intent(getActivity(), CatalogImportExcelActivity.class);
			   startActivity(intentImportCatalogExcel);
		   }
	   }

	/**
	 * Uses the same guards and order as importCollectionExcel before starting the export.
	 */
	private void exportCollectionExcel() {
		if (CatalogRemover.getInstance().isInProgress()) {
			String textToast = getString(R.string.please_wait_until_end_of_remove);
			Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			toast.show();
		} else if (CatalogLoader.getInstance().isInProgress() ||
				CatalogImportExcel.getInstance().isInProgress()){
			String textToast = getString(R.string.please_wait_until_end_of_download);
			Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			toast.show();
		} else if (CollectionImport.getInstance().isInProgress()) {
			String textToast = getString(R.string.please_wait_until_end_of_import);
			Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			toast.show();
		} else {
			// The file name is built from the app name; for example, an app_name of "X" gives
			// export_X.xls inside the directory shown in tv_value_export_collection_excel.
			String fileName = "export_" + getString(R.string.app_name) + ".xls";
			File file = new File(tv_value_export_collection_excel.getText().toString(), fileName);

			Intent intentExportCollectionExcel = new Intent(getActivity(), ExcelExportActivity.class);
			intentExportCollectionExcel.putExtra(EXTRA_MESSAGE_EXCEL_EXPORT_FILE, file.getAbsolutePath());
			startActivity(intentExportCollectionExcel);
		}
	}

	/**
	 * Applies the same task guards first. If a folder move is running, its screen is reopened
	 * instead of a new picker; otherwise the picker is offered only when StorageOptions.count
	 * exceeds 2.
	 */
	private void changePictureFolder(){

		if (CatalogRemover.getInstance().isInProgress()) {
			String textToast = getString(R.string.please_wait_until_end_of_remove);
			Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			toast.show();
		} else if (CatalogLoader.getInstance().isInProgress() ||
				CatalogImportExcel.getInstance().isInProgress()){
			String textToast = getString(R.string.please_wait_until_end_of_download);
			Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			toast.show();
		} else if (CollectionImport.getInstance().isInProgress()) {
			String textToast = getString(R.string.please_wait_until_end_of_import);
			Toast toast = Toast.makeText(getActivity(), textToast, Toast.LENGTH_LONG);
			toast.show();
		} else {
			//in progress folder move
			if (FolderMover.getInstance().isInProgress()) {
				Intent intentMoveFolder = new Intent(getActivity(), FolderMoveActivity.class);
				intentMoveFolder.putExtra(EXTRA_MESSAGE_FROM_FOLDER,
						"empty");
				intentMoveFolder.putExtra(EXTRA_MESSAGE_TO_FOLDER
						, "empty");
				startActivity(intentMoveFolder);
			} else {
				int iTempNumSDCard = StorageOptions.count;
				if(iTempNumSDCard > 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.ic_sdcard_black);
					builder.setTitle(getString(R.string.settings_select_picture_folder));
					// Entry 0 of StorageOptions.paths is skipped, so the picker lists count - 1
					// storages; for example, count 3 lists paths[1] and paths[2].
					String[] sdCards = new String[iTempNumSDCard - 1];
					String[] sdCardsInfo = new String[iTempNumSDCard - 1];
					System.arraycopy(StorageOptions.paths, 1, sdCards, 0, iTempNumSDCard - 1);
					String currentPictureFolder = Session.getCurrentPictureFolder();
					// The current picture folder is preselected when it matches a listed path
					// exactly; otherwise -1 leaves no item checked.
					int defaultItem = -1;
					for (int i = 0; i < sdCards.length; i++) {
						if (sdCards[i].equals(currentPictureFolder)) {
							defaultItem = i;
						}
						//x.x Go
						double freeSpaceInGB = AvailableSpaceHandler.getAvailableSpaceInGB(sdCards[i]);
						// The "#.##" pattern keeps at most two decimals and drops trailing zeros,
						// so 3.456 shows as "3.46" and 2.0 as "2".
						DecimalFormat df = new DecimalFormat("#.##");
						sdCardsInfo[i] = "(" + df.format(freeSpaceInGB) + " " + getString(R.string.memory_space_unit) + ") - " + sdCards[i];
					}
					// The choice listener is deliberately empty, because the OK handler reads the
					// checked position straight from the dialog's list view.
					builder.setSingleChoiceItems(sdCardsInfo, defaultItem, (dialog, which) -> {
						// the checked item is read when OK is pressed
					});
					builder.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
						int selectedPosition =
								((AlertDialog) dialog).getListView().getCheckedItemPosition();
						// -1 means nothing was checked, which can happen when no item was
						// preselected and the user taps OK without choosing; the dialog then just
						// closes.
						if (selectedPosition != -1) {
							// Choosing the folder already in use shows a toast instead of starting
							// a move; any other storage goes on to the confirmation dialog.
							if (!sdCards[selectedPosition].equals(Session.getCurrentPictureFolder())
							) {
								startMoveFolderTo(sdCards[selectedPosition]);
							} else {
								Toast.makeText(getActivity(), R.string.no_folder_movement, Toast.LENGTH_LONG)
										.show();
							}

						}
						dialog.cancel();
					});
					builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					// With two or fewer storages, the picker would offer at most one choice, so a
					// toast is shown instead.
					Toast.makeText(getActivity(), R.string.only_one_sdcard, Toast.LENGTH_LONG)
							.show();
				}
			}
		}

	}
	
	/**
	 * Asks the user to confirm before starting a move. The source is the catalog subfolder of the
	 * current picture folder, and the destination is the same subfolder under the chosen storage.
	 */
	private void startMoveFolderTo(String toFolder) {
		
		final String folderTo = toFolder;
	    // The source is captured when the dialog is built, so the move starts from the folder that
	    // was current when the user opened this dialog.
	    final String folderFrom = Session.getCurrentPictureFolder();
		AlertDialog.Builder dialogMoveFolder = new AlertDialog.Builder(getActivity());
		dialogMoveFolder.setIcon(R.drawable.ic_sdcard_black);
		dialogMoveFolder.setTitle(getString(R.string.settings_picture_folder));
		dialogMoveFolder.setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());
		File folder_dest = new File(toFolder + "/" + getString(R.string.folder_catalog));
		dialogMoveFolder.setMessage (getString(R.string.validate_folder_destination, folder_dest.getAbsoluteFile()));
		dialogMoveFolder.setPositiveButton(R.string.yes, (dialog, id) -> {
			String pathSource = "";
			String pathDest = "";
			// Both paths are made canonical so that two spellings of one directory, for example
			// through a symbolic link or "..", compare equal and count as a move that does
			// nothing.
			File f = new File(folderFrom+ "/" + getString(R.string.folder_catalog));
			File d = new File(folderTo + "/" + getString(R.string.folder_catalog));
			try {
				pathSource = f.getCanonicalPath();
				pathDest = d.getCanonicalPath();
			} catch (IOException e) {
			}

			// Only different canonical paths start FolderMoveActivity, and those canonical paths
			// are passed as the move's source and destination.
			if (pathSource.equals(pathDest)) {
				Toast.makeText(getActivity(), R.string.move_useless, Toast.LENGTH_SHORT).show();
			} else {
				Intent intentMoveFolder = new Intent(getActivity(), FolderMoveActivity.class);
				intentMoveFolder.putExtra(EXTRA_MESSAGE_FROM_FOLDER, pathSource);
				intentMoveFolder.putExtra(EXTRA_MESSAGE_TO_FOLDER, pathDest);

				startActivity(intentMoveFolder);
			}
			dialog.dismiss();
		});
		dialogMoveFolder.show();
	}

	@Override
	public void onFolderMoverDone(boolean done) {
		// Reached through the observer registration made in onResume while a move was running;
		// re-reads the folder from Session, which now holds the result of the move.
		tv_value_picture_folder.setText(Session.getCurrentPictureFolder());
		// The drawer resumes after its activity and takes the task's one observer slot: the activity refreshes its pages too.
		if (getActivity() instanceof FolderMover.Observable)
			((FolderMover.Observable) getActivity()).onFolderMoverDone(done);
	}

	/**
	 * Progress and start events leave the drawer unchanged; only completion refreshes the folder
	 * label.
	 */
	@Override
	public void onFolderMoverProgress(FolderMover.TaskStatus taskStatus, int progress) {

	}

	@Override
	public void onFolderMoverStarted() {

	}

}
