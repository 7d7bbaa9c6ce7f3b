package com.calmenia.mbc.task.downloadCatalogXmlFile;

// TODO(#11): download and parse the XML list of catalogs to download into Session.
public class DownloadCatalogXmlFile {

    private static DownloadCatalogXmlFile instance;

    private DownloadCatalogXmlFile() {
    }

    public static DownloadCatalogXmlFile getInstance() {
        if (instance == null)
            instance = new DownloadCatalogXmlFile();
        return instance;
    }

    public void startTask(String url) {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public interface Observable {
        void onDownloadCatalogXmlFileDone(boolean success);
    }
}
