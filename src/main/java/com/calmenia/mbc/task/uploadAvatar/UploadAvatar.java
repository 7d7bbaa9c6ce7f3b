/*
 * Runs at most one UploadAvatarTask at a time: startTask creates a new task whenever none is
 * RUNNING, and setObserver hands the caller's Observable to that latest task.
 */
package com.calmenia.mbc.task.uploadAvatar;

/**
 * Single holder for the avatar upload task; only this class creates UploadAvatarTask instances
 * and replaces them.
 */
public class UploadAvatar {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private UploadAvatarTask task;
    private static UploadAvatar instance;

    private UploadAvatar() {
    }

    public static UploadAvatar getInstance() {
        if (instance == null)
            instance = new UploadAvatar();
        return instance;
    }

    /** A running upload is left alone; otherwise a new one sends the current avatar. */
    public void startTask() {
        if (!isInProgress()) {
            task = new UploadAvatarTask();
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // UploadAvatarTask starts RUNNING and turns FINISHED only in onPostExecute, so a task
        // counts as in progress from its creation until its result is delivered.
        return task != null && task.getStatus() == TaskStatus.RUNNING;
    }

    /** Needs startTask first. */
    public void setObserver(Observable observer) {
        task.setObservable(observer);
    }

    public interface Observable {
        void onUploadAvatarDone(boolean bStatus);
    }
}
