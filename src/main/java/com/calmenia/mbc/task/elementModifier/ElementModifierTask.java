/*
 * Applies one action, chosen by its string in doInBackground, through the bean classes and direct
 * column updates made by set. Renaming a catalog or sublevel also rewrites the name copies held in
 * the sublevel and object tables, and the matching Session bean. Created elements get a reference
 * from newReference and the marker "P". A move goes through find and move, which relocate picture
 * files and adjust the sublevel counts. An exception or an unknown action returns false, which the
 * observer receives as isError true.
 */
package com.calmenia.mbc.task.elementModifier;

import android.content.ContentValues;
import android.content.Context;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/*
 *   Task - ElementModifier
 *
 *   Writes a new or renamed catalog, sublevel or object, or moves an object (its row, counts,
 *   notes and pictures) to another sublevel of its catalog. What the user makes is marked "P".
 */
class ElementModifierTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private ElementModifier.Observable observer;
    private ElementModifier.TaskStatus status = ElementModifier.TaskStatus.PENDING;

    private final String action, sublevelRef, sublevelName, sublevelIcon, objectRef, objectName, objectSublevelRef;
    private final String catalogRef, catalogName, catalogIcon, description;
    private final String[] params;

    ElementModifierTask(String action, String sublevelRef, String sublevelName, String sublevelIcon,
                        String objectRef, String objectName, String objectSublevelRef, String[] values) {
        this.action = action;
        this.sublevelRef = sublevelRef;
        this.sublevelName = sublevelName;
        this.sublevelIcon = sublevelIcon;
        this.objectRef = objectRef;
        this.objectName = objectName;
        this.objectSublevelRef = objectSublevelRef;
        catalogRef = values[0];
        catalogName = values[1];
        catalogIcon = values[2];
        description = values[3];
        // copyOfRange pads with null when values has fewer than fourteen entries, so params always
        // has ten slots.
        params = Arrays.copyOfRange(values, 4, 14);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = ElementModifier.TaskStatus.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = ElementModifier.TaskStatus.FINISHED;
        if (observer != null && resultAsyncTask != null) {
            observer.onElementModifierDone(!resultAsyncTask);
        }
    }

    ElementModifier.TaskStatus getStatus() {
        return status;
    }

    void setObservable(ElementModifier.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = ElementModifier.TaskStatus.RUNNING;
        try {
            switch (action) {
                case "CREATE_CATALOG":
                    CatalogBean catalog = new CatalogBean();
                    catalog.reference = newReference();
                    catalog.name = catalogName;
                    catalog.icon_filename = catalogIcon;
                    // The chained assignment sets the object, picture and personal picture counts
                    // all to "0".
                    catalog.nb_object = catalog.nb_picture = catalog.nb_picture_perso = "0";
                    catalog.isCatalogPerso = "P";
                    // Its types get the PRICE parameters in the columns prix_type1..4 name, so that
                    // the object detail shows their counts and the synthesis their values
                    Context context = Session.getAppContext();
                    String[] types = context.getResources().getStringArray(R.array.prices_names);
                    int[] columns = { R.string.prix_type1, R.string.prix_type2, R.string.prix_type3, R.string.prix_type4 };
                    for (int t = 0; t < 4; t++) {
                        String column = context.getString(columns[t]);
                        // A type with an empty column name or an empty price name is left out.
                        // Otherwise the last two characters of the column name give the parameter
                        // number, so a name ending in 07 writes param_name[6] and param_type[6].
                        if (!column.isEmpty() && !types[t].isEmpty()) {
                            int i = Integer.parseInt(column.substring(column.length() - 2)) - 1;
                            catalog.param_name[i] = types[t];
                            catalog.param_type[i] = "PRICE";
                        }
                    }
                    catalog.persist();
                    break;
                // Every sublevel and object row also carries its catalog's name, so all three
                // tables are updated for the rename.
                case "MODIFY_CATALOG":
                    set("catalog_table", "catalog_name", catalogName, "catalog_reference=?", catalogRef);
                    set("sublevel_table", "sublevel_catalog_name", catalogName, "sublevel_catalog_reference=?", catalogRef);
                    set("object_table", "object_catalog_name", catalogName, "object_catalog_reference=?", catalogRef);
                    // The current catalog in Session is renamed in place, so screens showing it
                    // see the new name without reloading.
                    if (Session._CatalogBean != null && catalogRef.equals(Session._CatalogBean.reference))
                        Session._CatalogBean.name = catalogName;
                    break;
                case "CREATE_SUBLEVEL":
                    new SublevelBean(newReference(), catalogRef, catalogName, sublevelName, sublevelIcon, "0", "0", "0", "P").persist();
                    break;
                case "MODIFY_SUBLEVEL":
                    set("sublevel_table", "sublevel_name", sublevelName, "sublevel_reference=? AND sublevel_catalog_reference=?", sublevelRef, catalogRef);
                    set("object_table", "object_sublevel_name", sublevelName, "object_sublevel_reference=? AND object_catalog_reference=?", sublevelRef, catalogRef);
                    // As for catalogs, the current sublevel bean in Session is renamed in place.
                    if (Session._SublevelBean != null && sublevelRef.equals(Session._SublevelBean.reference))
                        Session._SublevelBean.name = sublevelName;
                    break;
                case "CREATE_OBJECT":
                    ObjectBean created = new ObjectBean();
                    created.reference = newReference();
                    created.sublevelReference = sublevelRef;
                    created.sublevelName = sublevelName;
                    created.catalogReference = catalogRef;
                    created.catalogName = catalogName;
                    created.name = objectName;
                    created.description = description;
                    created.setParams(params);
                    created.checkAllPictures();
                    created.isObjectPerso = "P";
                    created.persist();
                    // The new object adds one to its sublevel's object count but no pictures. It
                    // then adds one to nb_object of every catalog row with this reference.
                    count(catalogRef, sublevelRef, 1, 0, 0);
                    for (CatalogBean c : CatalogBean.fetchFromCatalogReference(catalogRef)) {
                        c.nb_object = add(c.nb_object, 1);
                        c.persist();
                    }
                    break;
                case "MODIFY_OBJECT":
                    // find throws when the object has no row; the catch then ends the task with
                    // false.
                    ObjectBean modified = find();
                    modified.name = objectName;
                    modified.description = description;
                    modified.setParams(params);
                    modified.persist();
                    break;
                case "MOVE_OBJECT":
                    move(find());
                    break;
                default:
                    return false;
            }
            // Both catalog actions reload Session._CatalogBeans, so the catalog list shows the new
            // or renamed catalog.
            if (action.endsWith("_CATALOG"))
                Session._CatalogBeans = CatalogBean.fetchAll();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The object in Session's list when it is there, so the screens showing it follow, else its row. */
    private ObjectBean find() {
        // The object must match on its reference and its sublevel reference; only the two together
        // identify it here.
        if (Session._ObjectBeans != null)
            for (ObjectBean o : Session._ObjectBeans)
                if (objectRef.equals(o.reference) && objectSublevelRef.equals(o.sublevelReference))
                    return o;
        return ObjectBean.fetchFromReference(objectRef, objectSublevelRef).get(0);
    }

    /** Moves the object with its pictures, counts in the lists and notes to the target sublevel. */
    private void move(ObjectBean object) {
        String from = object.sublevelReference;
        // Moving to the sublevel the object is already in changes nothing.
        if (from.equals(sublevelRef))
            return;
        Context context = Session.getAppContext();
        String prefix = context.getString(R.string.prefix_catalog_perso);
        int perso = 0, official = 0;
        for (String picture : new String[] { object.picture_filename, object.picture_filename_2, object.picture_filename_3,
                object.picture_filename_4, object.picture_filename_5 }) {
            if (picture == null || picture.isEmpty())
                continue;
            // A picture whose name contains the personal prefix counts as personal and any other
            // as official; these numbers move with the object between sublevels.
            if (picture.contains(prefix))
                perso++;
            else
                official++;
            for (int folder : new int[] { R.string.folder_catalog, R.string.folder_catalog_perso }) {
                // Both the official and the personal picture folders are tried, since the picture
                // may sit in either. The path is picture folder/catalog folder/catalog
                // reference/sublevel reference/picture.
                String catalogFolder = Session.getCurrentPictureFolder() + "/" + context.getString(folder) + "/" + object.catalogReference + "/";
                File file = new File(catalogFolder + from, picture);
                File target = new File(catalogFolder + sublevelRef);
                // The target sublevel folder is created when missing. If it cannot be created, or
                // no file exists in this folder, nothing is moved.
                if (file.exists() && (target.isDirectory() || target.mkdirs()))
                    file.renameTo(new File(target, picture));
            }
        }
        object.sublevelReference = sublevelRef;
        object.sublevelName = sublevelName;
        // The object row is written with its new sublevel before its collection and note rows are
        // moved from the old sublevel.
        object.persist();
        set("collection_table", "collection_sublevel_reference", sublevelRef,
                "collection_object_reference=? AND collection_sublevel_reference=? AND collection_catalog_reference=?", object.reference, from, object.catalogReference);
        set("note_table", "note_sublevel_reference", sublevelRef,
                "note_object_reference=? AND note_sublevel_reference=? AND note_catalog_reference=?", object.reference, from, object.catalogReference);
        // The counts move together. For example, an object with two official pictures and one
        // personal one takes 1, 2 and 1 from the old sublevel and adds them to the new one.
        count(object.catalogReference, from, -1, -official, -perso);
        count(object.catalogReference, sublevelRef, 1, official, perso);
    }

    /** Adds to a sublevel's counts of objects, pictures and personal pictures. */
    private static void count(String catalogReference, String sublevelReference, int objects, int pictures, int picturesPerso) {
        // Every sublevel row with this reference in this catalog gets the same change.
        ArrayList<SublevelBean> sublevels = SublevelBean.CREATOR.fetch(Session._db, "sublevel_reference=? AND sublevel_catalog_reference=?",
                new String[] { sublevelReference, catalogReference }, null);
        for (SublevelBean s : sublevels) {
            s.nb_object = add(s.nb_object, objects);
            s.nb_picture = add(s.nb_picture, pictures);
            s.nb_picture_perso = add(s.nb_picture_perso, picturesPerso);
            s.persist();
        }
    }

    /** A count stored as text, plus delta, never below 0; no number counts as 0. */
    private static String add(String count, int delta) {
        int n = 0;
        try {
            // A null or non-numeric count raises a RuntimeException that is caught and read as 0.
            // So "3" with -5 gives "0", and "abc" with +1 gives "1".
            n = Integer.parseInt(count.trim());
        } catch (RuntimeException ignored) {
        }
        return String.valueOf(Math.max(0, n + delta));
    }

    private static void set(String table, String column, String value, String where, String... args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // The number of updated rows is ignored, so a where clause that matches nothing changes
        // nothing and raises no error.
        Session._db.getWritableDatabase().update(table, values, where, args);
    }

    private static String newReference() {
        // The personal prefix is the same one move looks for in picture names, and a random UUID
        // after it keeps each new reference distinct.
        return Session.getAppContext().getString(R.string.prefix_catalog_perso) + UUID.randomUUID();
    }
}
