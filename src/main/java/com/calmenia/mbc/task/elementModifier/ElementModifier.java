package com.calmenia.mbc.task.elementModifier;

// TODO(#7): create, modify or move a catalog, sublevel or object (e.g. MOVE_OBJECT) in the database and its pictures.
public class ElementModifier {

    private static ElementModifier instance;

    private ElementModifier() {
    }

    public static ElementModifier getInstance() {
        if (instance == null)
            instance = new ElementModifier();
        return instance;
    }

    public void startTask(String action, String sublevelRef, String sublevelName, String sublevelIcon,
                          String objectRef, String objectName, String objectSublevelRef, int number,
                          String s1, String s2, String s3, String s4, String s5, String s6, String s7,
                          String s8, String s9, String s10, String s11, String s12, String s13, String s14) {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public interface Observable {
        void onElementModifierDone(boolean isError);
    }
}
