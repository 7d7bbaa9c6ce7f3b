package com.calmenia.mbc.task.collectionArchiver;

// TODO(#12): archive the collection and, when asked, share it with the web service.
public class CollectionArchiver {

    public enum TaskStatus {
        ARCHIVING,
        SHARING,
        FINISHED
    }

    private static CollectionArchiver instance;

    private CollectionArchiver() {
    }

    public static CollectionArchiver getInstance() {
        if (instance == null)
            instance = new CollectionArchiver();
        return instance;
    }

    public void startTask(boolean keepArchive, boolean share) {
    }

    public void cancelTask() {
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
        void onCollectionArchiverStarted();
        void onCollectionArchiverProgress(TaskStatus status, int percent);
        void onCollectionArchiverDone(boolean bFinalResult);
        void onCollectionArchiverFailed();
    }
}
