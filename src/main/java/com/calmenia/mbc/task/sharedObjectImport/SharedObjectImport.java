package com.calmenia.mbc.task.sharedObjectImport;

// TODO(#13): hold the single SharedObjectImportTask: start it, report its status and pass its observer on.
public class SharedObjectImport {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static SharedObjectImport instance;

    private SharedObjectImport() {
    }

    public static SharedObjectImport getInstance() {
        if (instance == null)
            instance = new SharedObjectImport();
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
        void onSharedObjectImportDone(boolean bFinalResult);
    }
}
