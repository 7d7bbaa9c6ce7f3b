package com.calmenia.mbc.task.folderMover;

// TODO(#12): move the picture folder to another root (copy, then remove the source, or undo on cancel).
public class FolderMover {

    public enum TaskStatus {
        COPYING,
        CANCELING,
        REMOVING
    }

    private static FolderMover instance;

    private FolderMover() {
    }

    public static FolderMover getInstance() {
        if (instance == null)
            instance = new FolderMover();
        return instance;
    }

    public void startTask(String fromFolder, String toFolder) {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public void clearObserver() {
    }

    public TaskStatus getStatus() {
        return null;
    }

    public void setStatus(TaskStatus status) {
    }

    public String getToFolder() {
        return null;
    }

    public interface Observable {
        void onFolderMoverStarted();
        void onFolderMoverProgress(TaskStatus status, int progress);
        void onFolderMoverDone(boolean success);
    }
}
