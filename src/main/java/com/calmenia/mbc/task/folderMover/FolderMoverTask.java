/*
 * Runs one folder move in doInBackground: it copies the catalog folder and the items beside it to
 * the new root, recording every file and folder it creates. After that it deletes either those
 * copies, on failure or cancel, or the sources. status is shared with the caller's thread, and
 * copy rechecks it before each item, so a CANCELING set from outside stops the copy; progress goes
 * out as counts of copied files, with -1 first.
 */
package com.calmenia.mbc.task.folderMover;

import android.content.Context;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Copies, then removes the source; the progress is the number of files copied. */
class FolderMoverTask extends AsyncTaskExecutor<Void, Integer, Boolean> {

    private final String fromFolder;
    private final String toFolder;
    private FolderMover.Observable observer;
    private volatile FolderMover.TaskStatus status = FolderMover.TaskStatus.PENDING;
    private int nbFiles;

    FolderMoverTask(String fromFolder, String toFolder) {
        this.fromFolder = fromFolder;
        this.toFolder = toFolder;
    }

    FolderMover.TaskStatus getStatus() {
        return status;
    }

    /**
     * Synchronized so that a cancel cannot slip between doInBackground's check for COPYING and its
     * switch to REMOVING.
     */
    synchronized void setStatus(FolderMover.TaskStatus status) {
        this.status = status;
    }

    String getToFolder() {
        return toFolder;
    }

    void setObservable(FolderMover.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task counts as FINISHED, which lets FolderMover start a new one, and the
        // observer is dropped so no result is reported.
        status = FolderMover.TaskStatus.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = FolderMover.TaskStatus.FINISHED;
        if (observer != null && resultAsyncTask != null)
            observer.onFolderMoverDone(resultAsyncTask);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // -1 is the start, published once the task runs.
        if (observer == null)
            return;
        if (progress[0] < 0)
            observer.onFolderMoverStarted();
        else
            observer.onFolderMoverProgress(status, progress[0]);
    }

    @Override
    protected Boolean doInBackground() {
        status = FolderMover.TaskStatus.COPYING;
        publishProgress(-1);
        File from = new File(fromFolder);
        File to = new File(toFolder);
        // The roots are the parents: a catalog at /a/root/cat gives fromRoot /a/root, where the
        // items kept beside it are looked up.
        File fromRoot = from.getParentFile();
        File toRoot = to.getParentFile();
        if (!from.isDirectory() || toRoot == null)
            return false;
        // The catalog folder goes with what the app keeps beside it in the root.
        Context context = Session.getAppContext();
        String[] beside = { context.getString(R.string.folder_catalog_perso), context.getString(R.string.folder_catalog_icons),
                Session.getDefaultAvatarFilename().getName() };
        // Each entry is {source, destination}; the catalog folder comes first, so it is copied
        // first and deleted first.
        ArrayList<File[]> moves = new ArrayList<>();
        moves.add(new File[] { from, to });
        for (String name : beside)
            if (new File(fromRoot, name).exists())
                moves.add(new File[] { new File(fromRoot, name), new File(toRoot, name) });
        ArrayList<File> copies = new ArrayList<>();
        boolean copied = true;
        try {
            for (File[] move : moves)
                copied = copied && copy(move[0], move[1], copies);
        } catch (IOException e) {
            e.printStackTrace();
            copied = false;
        }
        // Taken under the lock setStatus uses, so a CANCELING set during the copy is seen here and
        // the sources are kept.
        synchronized (this) {
            if (copied && status == FolderMover.TaskStatus.COPYING)
                status = FolderMover.TaskStatus.REMOVING;
        }
        if (status != FolderMover.TaskStatus.REMOVING) {
            // Failed or cancelled: the copies go, the source was not touched.
            for (int i = copies.size() - 1; i >= 0; i--)
                copies.get(i).delete();
            return false;
        }
        // Sends the full count again, now read with status REMOVING, so an observer sees the
        // change of phase.
        publishProgress(nbFiles);
        for (File[] move : moves)
            delete(move[0]);
        Session.setCurrentPictureFolder(toRoot.getPath());
        return true;
    }

    /** Copies the file or folder, noting what it creates; false once the move is cancelled. */
    private boolean copy(File source, File dest, ArrayList<File> copies) throws IOException {
        if (status != FolderMover.TaskStatus.COPYING)
            return false;
        if (source.isDirectory()) {
            // A destination folder that already exists is reused and not recorded, so an undo
            // never deletes what was there before.
            if (!dest.isDirectory()) {
                if (!dest.mkdirs())
                    throw new IOException("Cannot create " + dest);
                copies.add(dest);
            }
            File[] children = source.listFiles();
            if (children != null)
                for (File child : children)
                    if (!copy(child, new File(dest, child.getName()), copies))
                        return false;
            return true;
        }
        // Recorded before copying, so a file that fails part-way is still removed by the undo.
        copies.add(dest);
        Utils.copyFile(source, dest.getParent(), dest.getName());
        publishProgress(++nbFiles);
        return true;
    }

    /**
     * Depth-first, children before their folder, because File.delete only removes empty folders; a
     * plain file lists as null and is deleted directly.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
