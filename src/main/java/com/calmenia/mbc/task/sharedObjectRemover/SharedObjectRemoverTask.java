/*
 * Asks the web service to withdraw the user's shared objects and, when done, reports the outcome
 * to the observer. status starts RUNNING and turns FINISHED on completion or cancel, which lets
 * SharedObjectRemover start another task.
 */
package com.calmenia.mbc.task.sharedObjectRemover;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * GETs url_reset_shared_objects?email=(user)&product=(folder_catalog); the service answers OK once
 * the user's shared lists are gone.
 */
class SharedObjectRemoverTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private SharedObjectRemover.Observable observer;
    /**
     * Volatile so that the change to FINISHED made when the task ends is seen by
     * SharedObjectRemover's checks on other threads.
     */
    private volatile SharedObjectRemover.TaskStatus status = SharedObjectRemover.TaskStatus.RUNNING;

    @Override
    protected Boolean doInBackground() {
        try {
            String url = Session.getAppContext().getString(R.string.url_reset_shared_objects)
                    + "?email=" + URLEncoder.encode(Session.getIdUser(), "UTF-8")
                    + "&product=" + URLEncoder.encode(Session.getAppContext().getString(R.string.folder_catalog), "UTF-8");
            // callPHP trims the reply and gives "" on any failure, so only an exact OK counts as
            // success.
            return Utils.callPHP(url).equals("OK");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch only satisfies the checked exception.
            return false;
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = SharedObjectRemover.TaskStatus.FINISHED;
        if (observer != null && resultAsyncTask != null)
            observer.onSharedObjectRemoverDone(resultAsyncTask);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = SharedObjectRemover.TaskStatus.FINISHED;
        observer = null;
    }

    SharedObjectRemover.TaskStatus getStatus() {
        return status;
    }

    void setObservable(SharedObjectRemover.Observable observer) {
        this.observer = observer;
    }
}
