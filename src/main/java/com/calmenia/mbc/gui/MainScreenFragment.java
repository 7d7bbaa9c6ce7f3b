/*
 * Home screen fragment. It lays out up to ten configurable action buttons from
 * Session.getBtnActionsInMainScreen(), shows progress rows by polling each background task
 * singleton's isInProgress(), and sends clicks to the matching activity. Premium activation runs
 * through Google Play Billing: showGooglePlay builds a BillingClient whose listener consumes a
 * purchase and calls activatePremium, which sets Session state and starts the CreateAndSendCode
 * task. Catalog updates are found by running DownloadCatalogXmlFile, copying its result into
 * Session._CatalogToDownloadBeans and comparing that with the locally downloaded catalogs.
 * onCreateView must run before updateMainView or any visibility helper, because those helpers
 * write to the view fields it sets.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogToDownloadBean;
import com.calmenia.mbc.data.DownloadedCatalogBean;
import com.calmenia.mbc.task.catalogCloudUpload.CatalogCloudUpload;
import com.calmenia.mbc.task.catalogExportExcel.CatalogExportExcel;
import com.calmenia.mbc.task.catalogImportExcel.CatalogImportExcel;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;
import com.calmenia.mbc.task.catalogRemover.CatalogRemover;
import com.calmenia.mbc.task.collectionImport.CollectionImport;
import com.calmenia.mbc.task.createAndSendCode.CreateAndSendCode;
import com.calmenia.mbc.task.downloadCatalogXmlFile.DownloadCatalogXmlFile;
import com.calmenia.mbc.task.folderMover.FolderMover;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The fragment is its own click listener for every clickable view, and the observer for the
 * catalog list download and the activation code task, so those task callbacks land in this
 * instance.
 */
public class MainScreenFragment extends Fragment  implements View.OnClickListener, DownloadCatalogXmlFile.Observable, CreateAndSendCode.Observable {
    /**
     * Built only in showGooglePlay, and a new instance replaces the old on each call.
     * activatePremiumIfPurchased and handlePurchase use it, so they need showGooglePlay to have
     * run and connected first.
     */
    private BillingClient billingClient;
    /**
     * Intent extra keys shared with the activities started from here; receivers read values under
     * exactly these strings.
     */
    public static final String EXTRA_MESSAGE = "com.calmenia.mbc.MESSAGE";
    public static final String EXTRA_MESSAGE_CATALOG_NAME = "com.calmenia.mbc.MESSAGE_CATALOG_NAME";
    public static final String EXTRA_MESSAGE_CATALOG_FOLDER_NAME = "com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME";
    public static final String EXTRA_MESSAGE_PACKAGE_NAME = "com.calmenia.mbc.MESSAGE_PACKAGE_NAME";
    public static final String EXTRA_MESSAGE_PACKAGE_REFERENCE = "com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE";
    public static final String EXTRA_MESSAGE_NB_OBJECT = "com.calmenia.mbc.MESSAGE_NB_OBJECT";
    public static final String EXTRA_MESSAGE_NB_PICTURE = "com.calmenia.mbc.MESSAGE_NB_PICTURE";
    /**
     * Assigned only in onViewCreated, and only when the user is not premium and the Play button is
     * enabled by resource; otherwise it stays null when showGooglePlay reads it.
     */
    private String SKU_PREMIUM ;
    /**
     * Kept as fields because activatePremium and updatePremiumVisibility change their visibility
     * long after the view is inflated.
     */
    private TextView textViewCheckUpdateAvailable, textViewSwitchPremium, textViewActivationCode;
    /**
     * Progress rows for background tasks; each update*SpinnerVisibility method shows or hides one
     * of them on every onResume.
     */
    private LinearLayout linearLayoutDownloading, linearLayoutRemoving, linearLayoutMoving,
                        linearLayoutImporting, linearLayoutExcelExportAndPublish;

    /**
     * Only the first purchase in the delivered list is checked, and only in PURCHASED state, so a
     * pending purchase does nothing here. On success, activatePremium runs right away and runs
     * again from handlePurchase once the consume returns OK. ITEM_ALREADY_OWNED instead rescans
     * the purchases the client already holds.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Purchase purchase = purchases.get(0);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handlePurchase(purchase);
                activatePremium();
            }
        }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            activatePremiumIfPurchased();
        }
    };

    /**
     * Synchronous scan of the in-app purchases known to the connected client. Every entry whose
     * first SKU equals SKU_PREMIUM and whose state is PURCHASED triggers activatePremium, so two
     * matching entries activate twice. A null list means nothing is activated.
     */
    private void activatePremiumIfPurchased() {
        List<Purchase> allAlreadyPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if(allAlreadyPurchases!=null){
            for(Purchase purchase : allAlreadyPurchases){
                if(purchase.getSkus().get(0).equals(SKU_PREMIUM) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    activatePremium();
                }
            }
        }
    }
    /**
     * No setup beyond the superclass; billing and view setup happen in onViewCreated and
     * onCreateView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Consumes the purchase by its token so Play records it as used, then activates premium again
     * only when the consume result is OK. A failed consume leaves whatever activation the caller
     * already did.
     */
    void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = (billingResult, s) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                activatePremium();
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }
    /**
     * Order matters: the Session flag is set first, the user is told, and both premium buttons are
     * hidden. The activation code task then starts only when online and not already running, so
     * repeated calls from the purchase listener and consume callback start one run. The observer
     * is attached after startTask.
     */
    private void activatePremium() {
        Session.activatePremium();
        Toast.makeText(getActivity(),getString(R.string.premium_version_activated),Toast.LENGTH_LONG).show();
        textViewSwitchPremium.setVisibility(View.GONE);
        textViewActivationCode.setVisibility(View.GONE);
        if(Utils.isOnline()){
            if(!CreateAndSendCode.getInstance().isInProgress()) {
                CreateAndSendCode.getInstance().startTask(getString(R.string.urlCreateActivationCode),getString(R.string.urlSendActivationCodeByEmail),getString(R.string.folder_catalog));
                CreateAndSendCode.getInstance().setObserver(this);
            }
        }
    }
    /**
     * bWithPayment true queries the SKU and launches the purchase screen; false only restores
     * premium from purchases the user already owns. Offline, it shows a toast and returns before
     * any BillingClient is built.
     */
    public void showGooglePlay(boolean bWithPayment){
        if (!Utils.isOnline()) {
            String message = getString(R.string.internet_not_available);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return ;
        }
        Activity activity = getActivity();
        // Pending purchases are enabled on the client; the listener above still acts only on the
        // PURCHASED state.
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        // The disconnect callback is empty, so a dropped connection is not retried; the next
        // showGooglePlay call builds a fresh client.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Query parameters for the single premium SKU are built before the setup result is
                // checked and are used only on the payment path.
                List<String> skuList = new ArrayList<>();
                skuList.add(SKU_PREMIUM);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    if(bWithPayment) {
                        // The purchase screen is launched with the first SKU details returned. Its
                        // outcome does not come back here but through purchasesUpdatedListener.
                        billingClient.querySkuDetailsAsync(params.build(),
                                (billingResult1, skuDetailsList) -> {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                    billingClient.launchBillingFlow(activity, flowParams);
                                }
                        );
                    }else{
                        // Restore path: no purchase screen is shown, and owned purchases are
                        // checked straight away.
                        activatePremiumIfPurchased();
                    }
                }

            }
        });
    }
    /**
     * Runs after onCreateView, so the premium text views exist when a silent restore calls
     * activatePremium. The restore happens only when not premium and the has_googleplay_button
     * resource equals "yes", and that is also the only place SKU_PREMIUM is set.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(!Session.isPremium() && getString(R.string.has_googleplay_button).equals("yes")){
            SKU_PREMIUM = getString(R.string.sku_premium);
            showGooglePlay(false);
        }
    }

    /**
     * Inflates the layout and caches the views later methods change. It registers this fragment as
     * the click listener, fills the button slots from the Session configuration, and finally
     * starts the catalog update check when online and catalog download is enabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.activity_main_screen_fragment, container, false);

        // Twelve slots are looked up, but only the first ten get listeners and content; slots 11
        // and 12 are only hidden below.
        TextView textView_btn_01 = view.findViewById(R.id.textView_btn_01);
        TextView textView_btn_02 = view.findViewById(R.id.textView_btn_02);
        TextView textView_btn_03 = view.findViewById(R.id.textView_btn_03);
        TextView textView_btn_04 = view.findViewById(R.id.textView_btn_04);
        TextView textView_btn_05 = view.findViewById(R.id.textView_btn_05);
        TextView textView_btn_06 = view.findViewById(R.id.textView_btn_06);
        TextView textView_btn_07 = view.findViewById(R.id.textView_btn_07);
        TextView textView_btn_08 = view.findViewById(R.id.textView_btn_08);
        TextView textView_btn_09 = view.findViewById(R.id.textView_btn_09);
        TextView textView_btn_10 = view.findViewById(R.id.textView_btn_10);
        TextView textView_btn_11 = view.findViewById(R.id.textView_btn_11);
        TextView textView_btn_12 = view.findViewById(R.id.textView_btn_12);

        TextView textWelcome = view.findViewById(R.id.textWelcome);
        ImageView imageFullScreen = view.findViewById(R.id.imageFullScreen);
        TextView textInfo = view.findViewById(R.id.textInfo);
        textViewSwitchPremium = view.findViewById(R.id.textViewSwitchPremium);
        textViewActivationCode = view.findViewById(R.id.textViewActivationCode);

        linearLayoutDownloading  = view.findViewById(R.id.linearLayoutDownloading);
        linearLayoutRemoving  = view.findViewById(R.id.linearLayoutRemoving);
        linearLayoutMoving  = view.findViewById(R.id.linearLayoutMoving);
        linearLayoutImporting  = view.findViewById(R.id.linearLayoutImporting);
        linearLayoutExcelExportAndPublish  = view.findViewById(R.id.linearLayoutExcelExportAndPublish);
        textViewCheckUpdateAvailable = view.findViewById(R.id.textViewCheckUpdateAvailable);

        textView_btn_01.setOnClickListener(this);
        textView_btn_02.setOnClickListener(this);
        textView_btn_03.setOnClickListener(this);
        textView_btn_04.setOnClickListener(this);
        textView_btn_05.setOnClickListener(this);
        textView_btn_06.setOnClickListener(this);
        textView_btn_07.setOnClickListener(this);
        textView_btn_08.setOnClickListener(this);
        textView_btn_09.setOnClickListener(this);
        textView_btn_10.setOnClickListener(this);
        linearLayoutDownloading.setOnClickListener(this);
        linearLayoutRemoving.setOnClickListener(this);
        linearLayoutMoving.setOnClickListener(this);
        linearLayoutImporting.setOnClickListener(this);
        linearLayoutExcelExportAndPublish.setOnClickListener(this);
        textViewCheckUpdateAvailable.setOnClickListener(this);
        // The update notice starts hidden; updateAvailableUpdateVisibility shows it once a newer
        // package version is found.
        textViewCheckUpdateAvailable.setVisibility(View.GONE);

        textWelcome.setOnClickListener(this);
        imageFullScreen.setOnClickListener(this);
        textInfo.setOnClickListener(this);
        textViewActivationCode.setOnClickListener(this);
        textViewSwitchPremium.setOnClickListener(this);

        // The has_download_catalog resource set to "no" hides the catalog note and also disables
        // every update check in this fragment.
        if(getString(R.string.has_download_catalog).equals("no"))
            view.findViewById(R.id.textViewNoteCatalog).setVisibility(View.GONE);

        // Hide all buttons
        String btnActions  [] = Session.getBtnActionsInMainScreen();

        // Every slot is hidden first, so only slots with a configured action become visible in the
        // loop below.
        textView_btn_01.setVisibility(View.GONE);
        textView_btn_02.setVisibility(View.GONE);
        textView_btn_03.setVisibility(View.GONE);
        textView_btn_04.setVisibility(View.GONE);
        textView_btn_05.setVisibility(View.GONE);
        textView_btn_06.setVisibility(View.GONE);
        textView_btn_07.setVisibility(View.GONE);
        textView_btn_08.setVisibility(View.GONE);
        textView_btn_09.setVisibility(View.GONE);
        textView_btn_10.setVisibility(View.GONE);
        textView_btn_11.setVisibility(View.GONE);
        textView_btn_12.setVisibility(View.GONE);

        // Set visibility and text
        for(int i=0;i<10;i++){
            TextView textView = null;
            switch(i){
                case 0: textView = textView_btn_01; break;
                case 1: textView = textView_btn_02; break;
                case 2: textView = textView_btn_03; break;
                case 3: textView = textView_btn_04; break;
                case 4: textView = textView_btn_05; break;
                case 5: textView = textView_btn_06; break;
                case 6: textView = textView_btn_07; break;
                case 7: textView = textView_btn_08; break;
                case 8: textView = textView_btn_09; break;
                case 9: textView = textView_btn_10; break;
            }
            if(btnActions[i].length()!=0){
                assert textView != null;
                textView.setVisibility(View.VISIBLE);

                // An action string not listed here leaves the slot visible with the text and icon
                // from the layout; display(i) then does nothing when it is tapped.
                switch(btnActions[i]){
                    case "_bDrawerImportExportIsVisible":
                        textView.setText(R.string.menu_import_export_collection);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_import_export, 0, 0, 0);
                        break;
                    case "_bDrawerManageCollectionIsVisible":
                        textView.setText(R.string.menu_archive_restore_collection);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_save, 0, 0, 0);
                        break;
                    case "_bDrawerDownloadIsVisible":
                        textView.setText(R.string.menu_download_catalogs);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_black, 0, 0, 0);
                        break;
                    case "_bDrawerShareIsVisible":
                        textView.setText(R.string.all_users_catalog_btn);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_all_users, 0, 0, 0);
                        break;
                    case "_bDrawerSynthesisIsVisible":
                        textView.setText(R.string.see_synthesis);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_synthesis_black, 0, 0, 0);
                        break;
                    case "_bDrawerHelpIsVisible":
                        textView.setText(R.string.help);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_help_black, 0, 0, 0);
                        break;
                    case "_bDrawerRssIsVisible":
                        textView.setText(R.string.title_rss_feed);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rss_black, 0, 0, 0);
                        break;
                    case "_bDrawerExportExcelIsVisible":
                        textView.setText(R.string.export_collection_excel);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_excel_black, 0, 0, 0);
                        break;
                    case "_bDrawerImportExcelIsVisible":
                        textView.setText(R.string.import_catalog_excel);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_import_excel_black, 0, 0, 0);
                        break;
                }
            }else{
                // Keep the place of a missing right-hand button
                if(i%2 != 0){
                    textView.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
        // First update check; its result arrives in onDownloadCatalogXmlFileDone.
        if(Utils.isOnline() && !getString(R.string.has_download_catalog).equals("no"))
            CheckCatalogUpdateAvailability();
        return view;
    }

    /**
     * Every visibility is refreshed each time the screen returns. A second update check runs only
     * when Session._bCheckActivationCodeTodo is set, and the flag is cleared first so the check
     * runs once.
     */
    @Override
    public void onResume() {
        // Update the Text
        updateMainView();
        if(Utils.isOnline() && !getString(R.string.has_download_catalog).equals("no") && Session._bCheckActivationCodeTodo){
            Session._bCheckActivationCodeTodo = false;
            CheckCatalogUpdateAvailability();
        }
        // A home screen rebuilt or recreated while the catalog list loads takes its result over
        if (DownloadCatalogXmlFile.getInstance().isInProgress())
            DownloadCatalogXmlFile.getInstance().setObserver(this);
        super.onResume();
    }

    /**
     * Each helper reads task singletons and Session state and sets the matching view, so this is
     * safe to call repeatedly; it needs the views from onCreateView.
     */
    public void updateMainView(){
        updatePremiumVisibility();
        updateDownloadingSpinnerVisibility();
        updateRemovingSpinnerVisibility();
        updateMovingSpinnerVisibility();
        updateImportingSpinnerVisibility();
        updateExportingAndUploadingSpinnerVisibility();
        updateAvailableUpdateVisibility();
    }

    /**
     * With the Play button enabled: premium hides both; otherwise Session.bCodeActivability picks
     * the code entry over the upgrade button. Without it: the upgrade button is always hidden, and
     * the code entry shows only when not premium and code activation is allowed.
     * IllegalStateException is caught because getString throws when the fragment is not attached,
     * and this also runs from the asynchronous download callback.
     */
    public void updatePremiumVisibility(){

      try {
          if(getString(R.string.has_googleplay_button).equals("yes")) {
              if(Session.isPremium()){
                  textViewSwitchPremium.setVisibility(View.GONE);
                  textViewActivationCode.setVisibility(View.GONE);
              }else{
                  if(Session.bCodeActivability){
                      textViewActivationCode.setVisibility(View.VISIBLE);
                      textViewSwitchPremium.setVisibility(View.GONE);
                  }else{
                      textViewActivationCode.setVisibility(View.GONE);
                      textViewSwitchPremium.setVisibility(View.VISIBLE);
                  }
              }
          }else{
              if(Session.isPremium()){
                  textViewActivationCode.setVisibility(View.GONE);
              }else{
                  if(Session.bCodeActivability){
                      textViewActivationCode.setVisibility(View.VISIBLE);
                  }else{
                      textViewActivationCode.setVisibility(View.GONE);
                  }
              }
              textViewSwitchPremium.setVisibility(View.GONE);
          }
      }catch(IllegalStateException e){
          e.printStackTrace();
      }
    }

    /**
     * Offline shows a toast instead. The help URL is the French resource when the current locale
     * language is "fr", and the English one for every other language.
     */
    public void displayHelp(){
        if (!Utils.isOnline()) {
            String message = getString(R.string.internet_not_available);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return ;
        }
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        if (Utils.getCurrentLocale().getLanguage().equals("fr"))
            intent.putExtra("com.calmenia.mbc.MESSAGE_URL_WEBSITE", getString(R.string.urlHelp_fr));
        else
            intent.putExtra("com.calmenia.mbc.MESSAGE_URL_WEBSITE", getString(R.string.urlHelp_en));
        intent.putExtra("com.calmenia.mbc.MESSAGE_TITLE_WEBSITE",  getString(R.string.menu_help));
        startActivity(intent);
    }

    /**
     * Passes the literal "empty" for both extras. Reached from the removing row and from
     * displayDownload while a removal is running.
     */
    public void displayRemoveCatalog(){
        Intent intent = new Intent(getActivity(), CatalogRemoveActivity.class);
        intent.putExtra(EXTRA_MESSAGE_CATALOG_NAME,     "empty");
        intent.putExtra(EXTRA_MESSAGE_CATALOG_FOLDER_NAME, "empty");
        startActivity(intent);
    }

    /**
     * Passes the literal "empty" for both folder extras. Reached from the moving row and from
     * displayDownload while a move is running.
     */
    public void displayMove(){
        Intent intent = new Intent(getActivity(), FolderMoveActivity.class);
        intent.putExtra("com.calmenia.mbc.MESSAGE_FROM_FOLDER",     "empty");
        intent.putExtra("com.calmenia.mbc.MESSAGE_TO_FOLDER", "empty");
        startActivity(intent);
    }

    /**
     * Acts only while a collection import runs: a restore reopens the manage screen and any other
     * import reopens the import/export screen, each with a wait toast. When nothing is running it
     * does nothing.
     */
    public void displayImport(){
        if(CollectionImport.getInstance().isInProgress() && !CollectionImport.getInstance().isRestore()){
            startActivity(new Intent(getActivity(), ImportExportCollectionActivity.class));
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
        }else if(CollectionImport.getInstance().isInProgress() && CollectionImport.getInstance().isRestore()){
            startActivity(new Intent(getActivity(), ManageCollectionActivity.class));
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only while an upload or Excel export runs. The extras always come from the export
     * task's getters, even when only the upload is in progress.
     */
    public void displayExcelExportAndUpload(){
        if(CatalogCloudUpload.getInstance().isInProgress() || CatalogExportExcel.getInstance().isInProgress() ){
            Intent intent = new Intent(getActivity(), CatalogExportExcelActivity.class);
            intent.putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", CatalogExportExcel.getInstance().getExcelFileName());
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", CatalogExportExcel.getInstance().getCatalogReference());
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", CatalogExportExcel.getInstance().getCatalogName());
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", CatalogExportExcel.getInstance().getCatalogIcon());
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_OBJECT", CatalogExportExcel.getInstance().getCatalogNbObject());
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_PICTURE", CatalogExportExcel.getInstance().getCatalogNbPicture());
            startActivity(intent);
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_export_and_upload), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks in fixed priority: move, removal, upload (toast only), collection import, then the
     * download states. Example: with a folder move and a catalog download both running, the move
     * screen wins. When neither the loader nor the Excel import runs, the catalog list opens only
     * if online. A running loader reopens that list, and a running Excel import opens the cloud
     * downloader with the task's file, name and size and "empty" for the rest.
     */
    public void displayDownload(){
        if(FolderMover.getInstance().isInProgress()){
            displayMove();
        }else if(CatalogRemover.getInstance().isInProgress()) {
            displayRemoveCatalog();
        }else if(CatalogCloudUpload.getInstance().isInProgress()){
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_export_and_upload), Toast.LENGTH_LONG).show();
        }else if(CollectionImport.getInstance().isInProgress()){
            displayImport();
        }else if(!CatalogLoader.getInstance().isInProgress() && !CatalogImportExcel.getInstance().isInProgress()){
            if (!Utils.isOnline()) {
                String message = getString(R.string.internet_not_available);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                startActivity(new Intent(getActivity(), AllCatalogsToDownloadActivity.class));
            }
        }else if(CatalogLoader.getInstance().isInProgress()){
            startActivity(new Intent(getActivity(), AllCatalogsToDownloadActivity.class));
        }else if(CatalogImportExcel.getInstance().isInProgress()){
            Intent intent = new Intent(getActivity(), CatalogCloudDownloaderActivity.class);
            intent.putExtra(EXTRA_MESSAGE, CatalogImportExcel.getInstance().getExcelFileName());
            intent.putExtra(EXTRA_MESSAGE_PACKAGE_NAME, CatalogImportExcel.getInstance().getInitialCatalogName());
            intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE", CatalogImportExcel.getInstance().getInitialCatalogSize());
            intent.putExtra(EXTRA_MESSAGE_PACKAGE_REFERENCE, "empty");
            intent.putExtra(EXTRA_MESSAGE_NB_OBJECT, "empty");
            intent.putExtra(EXTRA_MESSAGE_NB_PICTURE, "empty");
            startActivity(intent);
        }
    }

    /**
     * Buttons 1 to 10 map to slot indexes 0 to 9 through display, matching the order used when the
     * slots were filled in onCreateView.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.textView_btn_01) {
            display(0);
        } else if (id == R.id.textView_btn_02) {
            display(1);
        } else if (id == R.id.textView_btn_03) {
            display(2);
        } else if (id == R.id.textView_btn_04) {
            display(3);
        } else if (id == R.id.textView_btn_05) {
            display(4);
        } else if (id == R.id.textView_btn_06) {
            display(5);
        } else if (id == R.id.textView_btn_07) {
            display(6);
        } else if (id == R.id.textView_btn_08) {
            display(7);
        } else if (id == R.id.textView_btn_09) {
            display(8);
        } else if (id == R.id.textView_btn_10) {
            display(9);
        } else if (id == R.id.textWelcome) {
            showAbout();
        } else if (id == R.id.imageFullScreen) {
            showAbout();
        } else if (id == R.id.textInfo) {
            showAbout();
        } else if (id == R.id.linearLayoutDownloading) {
            displayDownload();
        } else if (id == R.id.linearLayoutRemoving) {
            displayRemoveCatalog();
        } else if (id == R.id.linearLayoutMoving) {
            displayMove();
        } else if (id == R.id.linearLayoutImporting) {
            displayImport();
        } else if (id == R.id.linearLayoutExcelExportAndPublish) {
            displayExcelExportAndUpload();
        } else if (id == R.id.textViewCheckUpdateAvailable) {
            // Builds the list of catalogs waiting for download. It is created when null but not
            // cleared, and gets a copy of each server entry that has the same reference and
            // package filename as a downloaded catalog but a different version. Example:
            // downloaded reference A version 1 against server A version 2 with the same filename
            // is added. The download flow opens only when the list ends up non-empty.
            if(Session._ListCatalogsWaitingForDownload == null)
                Session._ListCatalogsWaitingForDownload = new ArrayList<>();
                    // Downloaded catalogs are reloaded from the local store so the comparison uses
                    // the current state, not the one from the last screen refresh.
                    Session._DownloadedCatalogBeans = DownloadedCatalogBean.fetchAll();
                    if(Session._DownloadedCatalogBeans.size() > 0 && Session._CatalogToDownloadBeans != null){
                        for (DownloadedCatalogBean catalogBeanFromDownloaded : Session._DownloadedCatalogBeans) {
                            for (CatalogToDownloadBean catalogBeanFromDownload : Session._CatalogToDownloadBeans) {
                                if(catalogBeanFromDownloaded.reference.equals(catalogBeanFromDownload.reference) && catalogBeanFromDownloaded.package_filename.equals(catalogBeanFromDownload.package_filename) && !catalogBeanFromDownloaded.package_version.equals(catalogBeanFromDownload.package_version)){
                                    Session._ListCatalogsWaitingForDownload.add(new CatalogToDownloadBean(catalogBeanFromDownload.name, catalogBeanFromDownload.description, catalogBeanFromDownload.reference,
                                            catalogBeanFromDownload.nb_object, catalogBeanFromDownload.nb_picture, catalogBeanFromDownload.icon,
                                            catalogBeanFromDownload.language, catalogBeanFromDownload.package_filename, catalogBeanFromDownload.package_version,
                                            catalogBeanFromDownload.image_file_format_version,catalogBeanFromDownload.package_file_size_kbytes,
                                            catalogBeanFromDownload.bd_filemane,
                                            catalogBeanFromDownload.bd_file_format_version,catalogBeanFromDownload.price));
                                }
                            }
                        }
                    }

                // Launch the download activity
                if(Session._ListCatalogsWaitingForDownload.size() > 0 )
                    displayDownload();

        } else if (id == R.id.textViewSwitchPremium) {
            // Payment path: builds a client and, once connected, shows the purchase screen.
            showGooglePlay(true);
        }else if (id == R.id.textViewActivationCode) {
            checkActivationCode();
        }
    }

    /**
     * The configuration is read again at click time, and slot index i must line up with the index
     * used in onCreateView. An unlisted action string does nothing.
     */
    public void display(int i){
        String btnActions  [] = Session.getBtnActionsInMainScreen();

        switch(btnActions[i]){
            case "_bDrawerManageCollectionIsVisible":
                manageCollection(); break;
            case "_bDrawerImportExportIsVisible":
                importExportCollection(); break;
            case "_bDrawerDownloadIsVisible":
                displayDownload(); break;
            case "_bDrawerShareIsVisible":
                startActivity(new Intent(getActivity(), AllUsersCatalogsActivity.class));
                break;
            case "_bDrawerSynthesisIsVisible":
                displaySynthesis(); break;
            case "_bDrawerHelpIsVisible":
                displayHelp(); break;
            case "_bDrawerRssIsVisible":
                showRss(); break;
            case "_bDrawerImportExcelIsVisible":
                importCollectionExcel(); break;
            case "_bDrawerExportExcelIsVisible":
                exportCollectionExcel(); break;
        }
    }

    /**
     * Offline shows a toast and the RSS list is not opened.
     */
    public void showRss(){
        if (!Utils.isOnline()) {
            String message = getString(R.string.internet_not_available);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return ;
        }
        startActivity(new Intent(getActivity(), AllRssActivity.class));
    }

    public void manageCollection(){
        startActivity(new Intent(getActivity(), ManageCollectionActivity.class));
    }

    public void importExportCollection(){
        startActivity(new Intent(getActivity(), ImportExportCollectionActivity.class));
    }

    /**
     * The first running task in the order removal, catalog download, collection import, Excel
     * import gets a wait toast, and the import screen opens only when none of them runs.
     */
    public void importCollectionExcel(){

        if(CatalogRemover.getInstance().isInProgress()) {
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
        }else if(CatalogLoader.getInstance().isInProgress()){
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
        }else if (CollectionImport.getInstance().isInProgress()) {
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import), Toast.LENGTH_LONG).show();
        }else if (CatalogImportExcel.getInstance().isInProgress()){
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import_excel), Toast.LENGTH_LONG).show();
        }else{
            startActivity(new Intent(getActivity(), CatalogImportExcelActivity.class));
        }
    }

    /**
     * Uses the same guards as importCollectionExcel. The target is export_ plus the app name plus
     * .xls in the app's external files directory. getExternalFilesDir returns null when shared
     * storage is unavailable, and requireNonNull then throws instead of building a bad path.
     */
    public void exportCollectionExcel(){
        if(CatalogRemover.getInstance().isInProgress()) {
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
        }else if(CatalogLoader.getInstance().isInProgress()) {
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
        }else if (CollectionImport.getInstance().isInProgress()) {
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import), Toast.LENGTH_LONG).show();
        }else if (CatalogImportExcel.getInstance().isInProgress()){
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import_excel), Toast.LENGTH_LONG).show();
        }else {
            String excelFileName = "export_" + getString(R.string.app_name) + ".xls";
            File extfilesdir = Session.getAppContext().getExternalFilesDir("");
            Objects.requireNonNull(extfilesdir);
            String excelPath = extfilesdir.getAbsolutePath();
            File excelFile = new File(excelPath, excelFileName);
            FragmentActivity activity = getActivity();
            // Start export activity
            Intent intent = new Intent(activity, ExcelExportActivity.class);
            intent.putExtra("com.calmenia.mbc.MESSAGE_EXCEL_EXPORT_FILE", excelFile.getAbsolutePath());
            startActivity(intent);
        }
    }
    public void displaySynthesis(){
        startActivity(new Intent(getActivity(), SynthesisActivity.class));
    }

    public void checkActivationCode(){
        startActivity(new Intent(getActivity(), EnterActivationCodeActivity.class));
    }
    public void showAbout(){
        startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    /**
     * Like the other spinner helpers, this mirrors one task singleton's isInProgress() at call
     * time; nothing here refreshes it while the screen stays open.
     */
    public void updateRemovingSpinnerVisibility(){
        if(CatalogRemover.getInstance().isInProgress()){
            linearLayoutRemoving.setVisibility(View.VISIBLE);
        }else{
            linearLayoutRemoving.setVisibility(View.GONE);
        }
    }
    public void updateImportingSpinnerVisibility(){
        if(CollectionImport.getInstance().isInProgress()){
            linearLayoutImporting.setVisibility(View.VISIBLE);
        }else{
            linearLayoutImporting.setVisibility(View.GONE);
        }
    }
    /**
     * One row covers both the cloud upload and the Excel export, matching the condition in
     * displayExcelExportAndUpload.
     */
    public void updateExportingAndUploadingSpinnerVisibility(){
        if(CatalogCloudUpload.getInstance().isInProgress() || CatalogExportExcel.getInstance().isInProgress()){
            linearLayoutExcelExportAndPublish.setVisibility(View.VISIBLE);
        }else{
            linearLayoutExcelExportAndPublish.setVisibility(View.GONE);
        }
    }

    public void updateMovingSpinnerVisibility(){
            if(FolderMover.getInstance().isInProgress()){
                linearLayoutMoving.setVisibility(View.VISIBLE);
            }else{
                linearLayoutMoving.setVisibility(View.GONE);
        }
    }

    /**
     * One row covers both the Excel import and the catalog loader, matching the two download
     * branches in displayDownload.
     */
    public void updateDownloadingSpinnerVisibility(){
        if(CatalogImportExcel.getInstance().isInProgress()){
            linearLayoutDownloading.setVisibility(View.VISIBLE);
        }else if(CatalogLoader.getInstance().isInProgress()){
            linearLayoutDownloading.setVisibility(View.VISIBLE);
        }else {
            linearLayoutDownloading.setVisibility(View.GONE);
        }
    }
    /**
     * The catalog list URL is catalogsUrl, folder_catalog and catalogsFilename joined with "/". A
     * run already in progress is left alone, and onResume reattaches the observer to it.
     */
    private void CheckCatalogUpdateAvailability(){
        if (!DownloadCatalogXmlFile.getInstance().isInProgress()){
            //launch the task
            DownloadCatalogXmlFile.getInstance().startTask(getString(R.string.catalogsUrl) + "/" + getString(R.string.folder_catalog) + "/" + getString(R.string.catalogsFilename));
            DownloadCatalogXmlFile.getInstance().setObserver(this);
        }
    }

    /**
     * Failure stores an empty list, not null, so the comparison finds no update and the notice
     * hides. Success copies Session._allCatalogsToDownload into a new list. Premium visibility is
     * refreshed too, because updatePremiumVisibility reads Session state.
     */
    @Override
    public void onDownloadCatalogXmlFileDone(boolean success) {
        if(!success)
            Session._CatalogToDownloadBeans = new ArrayList<>();
        else
            Session._CatalogToDownloadBeans = new ArrayList<>(Session._allCatalogsToDownload);
        updateAvailableUpdateVisibility();
        updatePremiumVisibility();
    }

    /**
     * Appends "name, " for each downloaded catalog whose server entry has the same reference and
     * filename but a different version. A null server list, before any check finished, finds
     * nothing. The notice stays hidden while the Excel import or catalog loader runs. A length
     * over 2 means at least one name, and the last two characters are cut: "Coins, Stamps, "
     * becomes "Coins, Stamps".
     */
    private void updateAvailableUpdateVisibility(){

        Session._DownloadedCatalogBeans = DownloadedCatalogBean.fetchAll();
        StringBuilder stringBuilder = new StringBuilder();
        if(Session._DownloadedCatalogBeans.size() > 0 && Session._CatalogToDownloadBeans != null){

                for (DownloadedCatalogBean catalogBeanFromDownloaded : Session._DownloadedCatalogBeans) {
                    for (CatalogToDownloadBean catalogBeanFromDownload : Session._CatalogToDownloadBeans) {
                        if(catalogBeanFromDownloaded.reference.equals(catalogBeanFromDownload.reference) && catalogBeanFromDownloaded.package_filename.equals(catalogBeanFromDownload.package_filename) && !catalogBeanFromDownloaded.package_version.equals(catalogBeanFromDownload.package_version)){
                            stringBuilder.append(catalogBeanFromDownloaded.package_name); stringBuilder.append(", ");
                        }
                    }
                }
        }
        if(CatalogImportExcel.getInstance().isInProgress() || CatalogLoader.getInstance().isInProgress()){
           textViewCheckUpdateAvailable.setVisibility(View.GONE);
        }else{
            if (stringBuilder.length() > 2){
                textViewCheckUpdateAvailable.setVisibility(View.VISIBLE);
                textViewCheckUpdateAvailable.setText(Session.getAppContext().getString(R.string.update_catalogue_available, stringBuilder.substring(0, stringBuilder.length() - 2 )));
            }else {
                textViewCheckUpdateAvailable.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The end of the activation code task is ignored here; the premium state was already set in
     * activatePremium before the task started.
     */
    @Override
    public void onCreateAndSendCodeDone(boolean success) {

    }
}
