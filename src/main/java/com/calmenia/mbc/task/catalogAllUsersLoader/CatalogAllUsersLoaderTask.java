/*
 * Downloads the all-users catalog in the background: it asks the server for the catalog's zip
 * path, downloads the zip into the current picture folder, unzips it, deletes the zip and parses
 * the extracted XML with CatalogAllUsersParser. Each stage reports progress through publish, and
 * each cancellation check returns false. The status field goes from PENDING to RUNNING when
 * doInBackground starts, and to FINISHED after post-execute or cancellation. CatalogAllUsersLoader
 * reads this status to decide whether startTask may replace the task, and attaches the observer
 * that gets the progress and done callbacks.
 */
package com.calmenia.mbc.task.catalogAllUsersLoader;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CatalogAllUsersLoaderTask extends AsyncTaskExecutor<Void, Integer, Boolean> {

    private CatalogAllUsersLoader.Observable observer;
    /**
     * Once the status is FINISHED, CatalogAllUsersLoader.startTask may create a new task.
     * isInProgress is true only while the status is RUNNING.
     */
    private CatalogAllUsersLoader.TaskStatus status = CatalogAllUsersLoader.TaskStatus.PENDING;

    CatalogAllUsersLoaderTask() {}

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Marking the task FINISHED lets startTask run a new task. Clearing the observer keeps a
        // cancelled task from reporting to its old listener.
        status = CatalogAllUsersLoader.TaskStatus.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = CatalogAllUsersLoader.TaskStatus.FINISHED;
        // Completion is reported only when an observer is attached and resultAsyncTask is set.
        // After a cancellation the observer is already null.
        if (observer != null && resultAsyncTask != null)
            observer.onCatalogAllUsersLoaderDone(resultAsyncTask);
    }

    public CatalogAllUsersLoader.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CatalogAllUsersLoader.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected void onProgressUpdate(Integer... currentProgress) {
        // Values arrive in publish's order: step, position, stepTotal, filePosition. The step is
        // not forwarded, and the observer's stepPosition gets the position. For example,
        // publish(3, 22, 0, 0) reports stepPosition 22, stepTotal 0 and filePosition 0.
        if (observer != null && currentProgress != null && currentProgress.length > 2) {
            status = CatalogAllUsersLoader.TaskStatus.RUNNING;
            int stepPosition = currentProgress[1];
            int stepTotal = currentProgress[2];
            int filePosition = currentProgress[3];
            observer.onCatalogAllUsersLoaderProgress(status, stepPosition, stepTotal, filePosition);
        }
    }


    @Override
    protected Boolean doInBackground() {
        status = CatalogAllUsersLoader.TaskStatus.RUNNING;
        //STEP 1 - ASK THE SERVER FOR THE CATALOG FILE PATH
        int step = 1;
        int position = 5;
        publish(step, position, 0, 0);
        String filePath = Utils.callPHP(Session.getAppContext().getString(R.string.allUsersPHP) + Session.getAppContext().getString(R.string.folder_catalog));

        step = 2;
        position = 10;
        publish(step, position, 0, 0);

        if (isCancelled()) {
            return false;
        }

        // An empty reply or "KO" from the server means there is no catalog to fetch, so the task
        // fails.
        if (filePath.equals("KO") || filePath.length() == 0) {
            // error on server
            return false;
        }

        // The file name is everything after the last "/", so a path ending in "/cat.zip" gives
        // "cat.zip". The later unzip step expects the zip at that name inside the current picture
        // folder.
        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
        String outputPath = Session.getCurrentPictureFolder() + "/" + fileName;

        step = 3;
        position = 10;
        if (Utils.downloadFileFromWeb(filePath, fileName, this, step, position, 20) == false) return false;

        if (isCancelled()) {
            return false;
        }

        // The catalog is the zipfile with an xml file inside
        File file = new File(outputPath.replace(".zip", ".xml"));
        // The XML path is the zip path with ".zip" swapped for ".xml". An old copy is deleted
        // first, so if the archive holds no such file, parsing fails rather than reading an older
        // catalog.
        if (file.exists()) {
            boolean deleted = file.delete();
        }

        //STEP 3 - UNZIP ZIP FILE
        step = 3;
        position = 20;
        publish(step, position, 0, 0);

        String outputFolder = Session.getCurrentPictureFolder() + "/";
        if (Utils.unzip(outputPath, outputFolder) == false) return false;

        step = 3;
        position = 22;
        publish(step, position, 0, 0);

        if (isCancelled()) {
            return false;
        }

        File file_todelete = new File(outputPath);
        boolean deleted = file_todelete.delete();      // delete the .ZIP file

        String catalogFile = file.getPath();

        // The parser receives this task, so it can report progress through it.
        CatalogAllUsersParser parser = new CatalogAllUsersParser(this);
        // A parse error fails the task.
        try {
            parser.parse(catalogFile);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * This method is public so that code given this task can report progress through
     * publishProgress. It uses the same four-value layout that onProgressUpdate unpacks.
     */
    public void publish(int step, int position, int stepTotal, int filePosition) {
        publishProgress(step, position, stepTotal, filePosition);
    }

}
