/*
 * Keeps one folder move at a time behind a lazily created singleton: startTask builds a
 * FolderMoverTask and runs it with executeAsync, and the other methods read or steer that latest
 * task. Callers poll getStatus or isInProgress, attach an Observable to hear of the start, the
 * per-file progress and the result, and ask a copying move to stop through setStatus(CANCELING). A
 * new task replaces the old one only when the old one is PENDING or FINISHED, so while a move runs
 * every call reaches that move.
 */
package com.calmenia.mbc.task.folderMover;

/**
 * Moves the catalog folder to another root: copies it, with the personal pictures, icons and
 * avatar beside it, then removes the source and makes the new root the picture folder. A cancel
 * while copying removes the copies and leaves the source whole.
 */
public class FolderMover {

    public enum TaskStatus {
        PENDING,
        COPYING,
        CANCELING,
        REMOVING,
        FINISHED
    }

    private static FolderMover instance;
    private FolderMoverTask task;

    private FolderMover() {
    }

    public static FolderMover getInstance() {
        if (instance == null)
            instance = new FolderMover();
        return instance;
    }

    /** fromFolder and toFolder are (root)/(folder_catalog); a source that is no folder fails the move. */
    public void startTask(String fromFolder, String toFolder) {
        // A running task is left alone.
        if (task == null || task.getStatus() == TaskStatus.FINISHED || task.getStatus() == TaskStatus.PENDING) {
            task = new FolderMoverTask(fromFolder, toFolder);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // COPYING, CANCELING and REMOVING count as in progress, so a move that is still stopping
        // or removing its source still blocks startTask.
        return task != null && task.getStatus() != TaskStatus.FINISHED && task.getStatus() != TaskStatus.PENDING;
    }

    public void setObserver(Observable observer) {
        if (task != null)
            task.setObservable(observer);
    }

    public void clearObserver() {
        setObserver(null);
    }

    /** PENDING when no task was started. */
    public TaskStatus getStatus() {
        return task == null ? TaskStatus.PENDING : task.getStatus();
    }

    /** CANCELING asks a copying move to stop; the move checks it after each file. */
    public void setStatus(TaskStatus status) {
        if (task != null)
            task.setStatus(status);
    }

    public String getToFolder() {
        return task == null ? null : task.getToFolder();
    }

    public interface Observable {
        void onFolderMoverStarted();
        void onFolderMoverProgress(TaskStatus status, int progress);
        void onFolderMoverDone(boolean success);
    }
}
