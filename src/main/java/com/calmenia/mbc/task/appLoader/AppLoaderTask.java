/*
 * Runs on the AsyncTaskExecutor pool and keeps a status that AppLoader reads. doInBackground fills
 * Session's catalog and downloaded-catalog lists. onPostExecute then runs on the main thread: it
 * marks the task FINISHED, may start the avatar upload and tells the observer.
 */
package com.calmenia.mbc.task.appLoader;

import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.DownloadedCatalogBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.task.uploadAvatar.UploadAvatar;

/**
 * Opens the database (Session, the Application, made its helper and read the settings) and loads
 * the catalogs the main window shows. A failure reports isError.
 */
class AppLoaderTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private AppLoader.Observable observer;
    // RUNNING from its creation, so the holder tells it runs as soon as it is started
    private AppLoader.TaskStatus status = AppLoader.TaskStatus.RUNNING;

    AppLoader.TaskStatus getStatus() {
        return status;
    }

    void setObservable(AppLoader.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        // Called to open the database before the fetches below use it.
        Session._db.getWritableDatabase();
        Session._CatalogBeans = CatalogBean.fetchAll();
        Session._DownloadedCatalogBeans = DownloadedCatalogBean.fetchAll();
        // A RuntimeException above leaves resultAsyncTask null, and onPostExecute reports that as
        // isError true.
        return true;
    }

    @Override
    protected void onPostExecute() {
        // Set first, so an observer that calls startTask sees this task as finished and gets a new
        // one.
        status = AppLoader.TaskStatus.FINISHED;
        // The avatar picked on the Welcome screen is sent once the user is known
        if (Session._isNewAvatarSelected && Session.getAvatarFile() != null) {
            // The flag is cleared before the upload starts, so a later load does not send the same
            // avatar again.
            Session._isNewAvatarSelected = false;
            UploadAvatar.getInstance().startTask();
        }
        // With no observer attached, nothing is reported.
        if (observer != null)
            observer.onAppLoaderDone(resultAsyncTask == null);
    }
}
