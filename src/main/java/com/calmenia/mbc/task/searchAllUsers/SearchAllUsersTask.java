package com.calmenia.mbc.task.searchAllUsers;

import com.calmenia.mbc.data.ObjectAllUsersBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

/*
*   Task - AllUsersSearch
*
*   This task fetches the users matching the search word
*   and stores the result in the session
*
*/

class SearchAllUsersTask extends AsyncTaskExecutor<Void, Void, Boolean> {

   /** Object which allows to send messages to the outside world.
    * This object is a standard way of establishing communication
    * between the task and an application.
    *
    * Note, there is a data/time gap between the finishing of
    * this task and the moment when the observer is attached to
    * it. In this case the messages are lost. */
    private SearchAllUsers.Observable observer;

    /** Keeps the current status of the task. This is internal task
     * specific information which is nevertheless needed externally.  */
    private SearchAllUsers.TaskStatus status = SearchAllUsers.TaskStatus.PENDING;

    /** The search word, passed via constructor. */
    private final String sSearchWord;

    SearchAllUsersTask(String sSearchWord) {
        this.sSearchWord = sSearchWord;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // FINISHED lets SearchAllUsers.startTask() create a replacement task.
        status = SearchAllUsers.TaskStatus.FINISHED;
        // Dropping the observer means a cancelled task never reports a result.
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = SearchAllUsers.TaskStatus.FINISHED;
        // resultAsyncTask is a Boolean and may be null; the observer then gets no call at all, not
        // a false result.
        if (observer != null && resultAsyncTask != null) {
            observer.onSearchAllUsersDone(resultAsyncTask);
        }
    }

    /** Returns the current status of the search task. */
    SearchAllUsers.TaskStatus getStatus() {
        return status;
    }

    /** Sets the observer to this task, allowing it to be notified
     * of the search completion. */
    void setObservable(SearchAllUsers.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {

        // Status stays PENDING until the background work begins, and the owner relies on that.
        status = SearchAllUsers.TaskStatus.RUNNING;

        try {

            // Session is only overwritten on success; after an exception it keeps the previous
            // search result.
            Session._searchAllUsersResult = ObjectAllUsersBean.fetchSearchResult(sSearchWord);

        } catch (Exception e) {

            // y'avait des erreurs
            e.printStackTrace();
            return false;

        }

        // tout s'est bien passé
        return true;

    }

}
