/*
 * Process-wide single holder, created lazily by getInstance, of the activation code task.
 * startTask creates and runs a new task only when the current one is FINISHED. isInProgress
 * therefore counts PENDING as well as RUNNING. setObserver passes the observer straight to the
 * current task, which is null until the first startTask.
 */
package com.calmenia.mbc.task.createAndSendCode;

/**
 * Single holder of the task that, after a purchase, has the server create an activation code for
 * this user and product and then email it.
 */
public class CreateAndSendCode {

    public enum TaskStatus {
        PENDING,    // the task exists but has not started yet
        RUNNING,    // the task has started
        FINISHED    // the task has finished its work
    }

    private static CreateAndSendCode instance;

    /** The most recent task. */
    private CreateAndSendCodeTask task;

    private CreateAndSendCode() {
    }

    public static CreateAndSendCode getInstance() {
        if (instance == null)
            instance = new CreateAndSendCode();
        return instance;
    }

    /** Starts a new task, unless the current one is still running. */
    public void startTask(String urlCreateActivationCode, String urlSendActivationCodeByEmail, String product) {
        // A finished or cancelled task has status FINISHED, which lets a new one start here.
        if (!isInProgress()) {
            task = new CreateAndSendCodeTask(urlCreateActivationCode, urlSendActivationCodeByEmail, product);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != TaskStatus.FINISHED;
    }

    /** Sets the observer of the current task; call it after startTask(). */
    public void setObserver(Observable observer) {
        task.setObservable(observer);
    }

    public interface Observable {
        void onCreateAndSendCodeDone(boolean success);
    }
}
