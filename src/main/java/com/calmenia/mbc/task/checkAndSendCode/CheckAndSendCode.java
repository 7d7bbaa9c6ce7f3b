/*
 * Keeps the single activation-code task, starting a new one only when none is unfinished, and
 * passes the observer to it.
 */
package com.calmenia.mbc.task.checkAndSendCode;

/**
 * Single holder of the task that asks the server whether an activation code exists for this user
 * and, if so, has it emailed.
 */
public class CheckAndSendCode {

    public enum TaskStatus {
        PENDING,    // the task exists but has not started yet
        RUNNING,    // the task has started
        FINISHED    // the task has finished its work
    }

    private static CheckAndSendCode instance;

    /** The most recent task. */
    private CheckAndSendCodeTask task;

    private CheckAndSendCode() {
    }

    public static CheckAndSendCode getInstance() {
        if (instance == null)
            instance = new CheckAndSendCode();
        return instance;
    }

    /** Starts a new task, unless the current one is still running. */
    public void startTask() {
        // A PENDING task counts as in progress here, so a second call before the first task runs
        // is ignored.
        if (!isInProgress()) {
            task = new CheckAndSendCodeTask();
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != TaskStatus.FINISHED;
    }

    /** Sets the observer of the current task; call it after startTask(). */
    public void setObserver(Observable observer) {
        // Needs startTask to have run, since task is dereferenced directly; the observer is
        // attached to the current task only.
        task.setObservable(observer);
    }

    public interface Observable {
        void onCheckAndSendCodeDone(boolean bResult);
    }
}
