package com.calmenia.mbc.task.searchAllUsers;

/**
 * Single holder of the current users-search task; callers go through getInstance() rather than
 * building their own.
 */
public class SearchAllUsers {

    public enum TaskStatus {
        PENDING,    // an 'initial' state; the task exist but has not started yet
        RUNNING,    // the task has started
        FINISHED    // the task has finished its work
    }

    /** The only private instance of the class. */
    private static SearchAllUsers instance;

    /** The task which runs the users search. The class keeps a
     * reference to only one of them, this being always the most
     * recent one. */
    private SearchAllUsersTask task;

    private SearchAllUsers() {
    }

    public static SearchAllUsers getInstance() {
        if (instance == null) {
            instance = new SearchAllUsers();
        }
        return instance;
    }

    /** Starts a new search task, unless the current one is still running.
     */
    public void startTask(String sSearchWord) {
        // Only a RUNNING task blocks a new start. A task still PENDING (its background work has
        // not begun) is replaced, and its result will not reach setObserver.
        if (task == null
                || task.getStatus() == TaskStatus.FINISHED
                || task.getStatus() == TaskStatus.PENDING) {
            task = new SearchAllUsersTask(sSearchWord);
            task.executeAsync();
        }
    }

    /** Sets an observer to the current task. */
    public void setObserver(Observable observer) {
        // Call only after startTask(); before that task is null and this throws.
        task.setObservable(observer);
    }

    /** <code>TRUE</code> if there is an active search task.
     *  <code>FALSE</code> otherwise. */
    public boolean isInProgress() {
        // True only while RUNNING, so a task just started but not yet in doInBackground() reports
        // false.
        return task != null && task.getStatus() != TaskStatus.FINISHED && task.getStatus() != TaskStatus.PENDING;
    }



    /** Observer notified when the users search is done. */
    public interface Observable {
        void onSearchAllUsersDone(boolean isSearchDone);
    }
}
