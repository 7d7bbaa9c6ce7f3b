/*
 * Makes two server calls in the background and reports through the observer whether both were
 * accepted. doInBackground builds one query from the product with Utils.codeQuery and appends it
 * to both URLs. Because of &&, the email call is made only after the create call was accepted.
 * onCancelled sets FINISHED and drops the observer, so a cancelled task reports nothing.
 */
package com.calmenia.mbc.task.createAndSendCode;

import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.UnsupportedEncodingException;

/**
 * Asks the server to create an activation code for the user (Session.getIdUser()) and product,
 * then to email it. The result is true only when both calls were accepted ("KO" or no reply is a
 * refusal).
 */
class CreateAndSendCodeTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private CreateAndSendCode.Observable observer;
    private CreateAndSendCode.TaskStatus status = CreateAndSendCode.TaskStatus.PENDING;
    private final String urlCreate, urlSend, product;

    CreateAndSendCodeTask(String urlCreate, String urlSend, String product) {
        this.urlCreate = urlCreate;
        this.urlSend = urlSend;
        this.product = product;
    }

    CreateAndSendCode.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CreateAndSendCode.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected void onPostExecute() {
        status = CreateAndSendCode.TaskStatus.FINISHED;
        if (observer != null)
            observer.onCreateAndSendCodeDone(Boolean.TRUE.equals(resultAsyncTask));
    }

    @Override
    protected void onCancelled() {
        status = CreateAndSendCode.TaskStatus.FINISHED;
        observer = null;
    }

    @Override
    protected Boolean doInBackground() {
        status = CreateAndSendCode.TaskStatus.RUNNING;
        try {
            String query = Utils.codeQuery(product);
            return Utils.isAccepted(Utils.callPHP(urlCreate + query)) && Utils.isAccepted(Utils.callPHP(urlSend + query));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }
}
