/*
 * A process-wide singleton holding at most one AppLoaderTask. startTask makes a new task unless
 * the current one is RUNNING. setObserver attaches the listener the task calls when done.
 */
package com.calmenia.mbc.task.appLoader;

/**
 * Single holder for the start-up load task; only this class creates AppLoaderTask instances and
 * replaces them.
 */
public class AppLoader {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private AppLoaderTask task;
    private static AppLoader instance;

    private AppLoader() {
    }

    public static AppLoader getInstance() {
        if (instance == null)
            instance = new AppLoader();
        return instance;
    }

    /** A running task is left alone; otherwise a new one starts. */
    public void startTask() {
        if (!isInProgress()) {
            task = new AppLoaderTask();
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // A task stays in progress until its onPostExecute sets FINISHED. A finished or absent
        // task lets startTask create a new one.
        return task != null && task.getStatus() == TaskStatus.RUNNING;
    }

    /** Needs startTask first; the done callback comes on the main thread, after this call. */
    public void setObserver(Observable observer) {
        // task is null until startTask has run once. An observer attached after onPostExecute has
        // run gets no callback.
        task.setObservable(observer);
    }

    public interface Observable {
        void onAppLoaderDone(boolean isError);
    }
}
