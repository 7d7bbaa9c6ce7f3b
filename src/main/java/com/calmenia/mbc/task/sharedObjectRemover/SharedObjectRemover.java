package com.calmenia.mbc.task.sharedObjectRemover;

// TODO(#13): ask the web service to withdraw the user's shared objects.
public class SharedObjectRemover {

    public enum TaskStatus {
        RUNNING,
        FINISHED
    }

    private static SharedObjectRemover instance;

    private SharedObjectRemover() {
    }

    public static SharedObjectRemover getInstance() {
        if (instance == null)
            instance = new SharedObjectRemover();
        return instance;
    }

    public void startTask() {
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
        void onSharedObjectRemoverDone(boolean bFinalResult);
    }
}
