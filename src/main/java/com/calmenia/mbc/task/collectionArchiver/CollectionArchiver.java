package com.calmenia.mbc.task.collectionArchiver;

/**
 * Archives the user's collection into one file and, when asked, shares it with the web service.
 *
 * Archive (a zip):
 * - collection.xml, UTF-8:
 *   <COLLECTION version="1" product="(folder_catalog)" email="(Session.getIdUser())" pseudo="(Session.getPseudoUser())">
 *     <TABLE name="collection_table"><ROW><collection_object_reference>O1</collection_object_reference>...</ROW>...</TABLE>
 *     <TABLE name="note_table">...</TABLE>      every row
 *     <TABLE name="catalog_table">...</TABLE>   the personal rows (catalog_is_catalog_perso "P")
 *     <TABLE name="sublevel_table">...</TABLE>  the personal rows (sublevel_is_sublevel_perso "P")
 *     <TABLE name="object_table">...</TABLE>    the personal rows (object_is_object_perso "P")
 *     <SHARED><OBJECT>...</OBJECT>...</SHARED>
 *   </COLLECTION>
 *   A ROW's children are its table's columns, each named after its column and holding its value
 *   as text; _id and NULL values are left out. SHARED holds one OBJECT per collection row with a
 *   to-buy, to-sell or to-exchange count above 0 whose object is in object_table, with the
 *   children catalog_reference, catalog_name, catalog_icon_filename, sublevel_reference,
 *   sublevel_name, sublevel_icon_filename, object_reference, object_name, object_description,
 *   object_picture_filename, object_picture_filename_2 to _5, object_param_01 to _10,
 *   object_is_object_perso, to_buy_nb_t1 to _t4, to_sold_nb_t1 to _t4, to_exchange_nb_t1 to _t4,
 *   to_buy_price, to_sold_price, note_to_buy, note_to_sold and note_to_exchange.
 * - the personal pictures, under their path in the picture folder:
 *   (folder_catalog_perso)/(catalog reference)/(sublevel reference)/(file name).
 *
 * Share: POST url_share_collection?email=..&pseudo=..&product=(folder_catalog) (URL-encoded
 * values), Content-Type application/zip, the archive as the body; the reply is OK or KO.
 */
public class CollectionArchiver {

    public enum TaskStatus {
        ARCHIVING,
        SHARING,
        FINISHED
    }

    private static CollectionArchiver instance;

    private CollectionArchiver() {
    }

    public static CollectionArchiver getInstance() {
        if (instance == null)
            instance = new CollectionArchiver();
        return instance;
    }

    public void startTask(boolean keepArchive, boolean share) {
    }

    public void cancelTask() {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public TaskStatus getStatus() {
        return null;
    }

    public interface Observable {
        void onCollectionArchiverStarted();
        void onCollectionArchiverProgress(TaskStatus status, int percent);
        void onCollectionArchiverDone(boolean bFinalResult);
        void onCollectionArchiverFailed();
    }
}
