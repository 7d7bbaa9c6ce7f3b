package com.calmenia.mbc.task.appLoader;

// TODO(#5): load the database, settings and catalogs at start, then tell WelcomeActivity through onAppLoaderDone.
public class AppLoader {

    private static AppLoader instance;

    private AppLoader() {
    }

    public static AppLoader getInstance() {
        if (instance == null)
            instance = new AppLoader();
        return instance;
    }

    public void startTask() {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public interface Observable {
        void onAppLoaderDone(boolean isError);
    }
}
