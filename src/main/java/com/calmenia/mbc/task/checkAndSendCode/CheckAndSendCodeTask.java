/*
 * Makes two server calls in sequence on a background thread and hands one boolean to the observer.
 * status is RUNNING in doInBackground and FINISHED in onPostExecute or onCancelled, which
 * CheckAndSendCode reads to decide whether a new task may start.
 */
package com.calmenia.mbc.task.checkAndSendCode;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.UnsupportedEncodingException;

/**
 * Asks the server whether the user (Session.getIdUser()) holds an activation code for this
 * product (urlCheckActivationCode) and, if so, to email it (urlSendActivationCodeByEmail). The
 * result is true only when the code was found and sent ("KO" or no reply is a refusal).
 */
class CheckAndSendCodeTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private CheckAndSendCode.Observable observer;
    private CheckAndSendCode.TaskStatus status = CheckAndSendCode.TaskStatus.PENDING;

    CheckAndSendCode.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CheckAndSendCode.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected void onPostExecute() {
        // FINISHED is set before notifying, so an observer that checks isInProgress sees false and
        // can start another task.
        status = CheckAndSendCode.TaskStatus.FINISHED;
        if (observer != null)
            observer.onCheckAndSendCodeDone(Boolean.TRUE.equals(resultAsyncTask));
    }

    @Override
    protected void onCancelled() {
        status = CheckAndSendCode.TaskStatus.FINISHED;
        // Clears the observer, so a cancelled task reports nothing.
        observer = null;
    }

    @Override
    protected Boolean doInBackground() {
        status = CheckAndSendCode.TaskStatus.RUNNING;
        try {
            // One query string, built by Utils.codeQuery from folder_catalog, is appended to both
            // addresses.
            String query = Utils.codeQuery(Session.getAppContext().getString(R.string.folder_catalog));
            // && short-circuits, so the email is requested only when the check was accepted.
            return Utils.isAccepted(Utils.callPHP(Session.getAppContext().getString(R.string.urlCheckActivationCode) + query))
                    && Utils.isAccepted(Utils.callPHP(Session.getAppContext().getString(R.string.urlSendActivationCodeByEmail) + query));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A query that cannot be encoded yields false.
            return false;
        }
    }
}
