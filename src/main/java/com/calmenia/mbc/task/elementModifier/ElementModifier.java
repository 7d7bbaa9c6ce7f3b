/*
 * Lazily created single holder of the element modifier task. startTask replaces the task when
 * there is none or the current one is FINISHED or PENDING, so only a RUNNING task blocks a new
 * start. isInProgress uses the same rule and is true only while RUNNING. setObserver passes the
 * observer to the current task, so startTask has to come first.
 */
package com.calmenia.mbc.task.elementModifier;

/**
 * Single holder of the task that creates, modifies or moves a catalog, a sublevel or an object
 * of the user's collection.
 */
public class ElementModifier {

    public enum TaskStatus {
        PENDING,    // the task exists but its background work has not begun
        RUNNING,
        FINISHED
    }

    private static ElementModifier instance;

    private ElementModifierTask task;

    private ElementModifier() {
    }

    public static ElementModifier getInstance() {
        if (instance == null)
            instance = new ElementModifier();
        return instance;
    }

    /**
     * action is CREATE_CATALOG, MODIFY_CATALOG, CREATE_SUBLEVEL, MODIFY_SUBLEVEL, CREATE_OBJECT,
     * MODIFY_OBJECT or MOVE_OBJECT. The sublevel (the target of a move), the object and the
     * sublevel the object is in come first; number is unused. values are the catalog's reference,
     * name and icon, then the object's description and its ten parameters; a move passes them
     * empty.
     */
    public void startTask(String action, String sublevelRef, String sublevelName, String sublevelIcon,
                          String objectRef, String objectName, String objectSublevelRef, int number,
                          String... values) {
        if (task == null
                || task.getStatus() == TaskStatus.FINISHED
                || task.getStatus() == TaskStatus.PENDING) {
            // ElementModifierTask reads values[0] to values[3] and copies values[4..13]. Fewer
            // than four values throw in its constructor, and fewer than fourteen leave the missing
            // parameters null.
            task = new ElementModifierTask(action, sublevelRef, sublevelName, sublevelIcon, objectRef, objectName, objectSublevelRef, values);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() == TaskStatus.RUNNING;
    }

    /** Call after startTask(). */
    public void setObserver(Observable observer) {
        task.setObservable(observer);
    }

    public interface Observable {
        /**
         * isError is the negation of the task's boolean result.
         */
        void onElementModifierDone(boolean isError);
    }
}
