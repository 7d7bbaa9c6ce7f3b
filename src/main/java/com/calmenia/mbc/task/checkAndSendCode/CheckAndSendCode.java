package com.calmenia.mbc.task.checkAndSendCode;

// TODO(#6): ask the server whether an activation code exists for this user and, if so, have it emailed.
public class CheckAndSendCode {

    private static CheckAndSendCode instance;

    private CheckAndSendCode() {
    }

    public static CheckAndSendCode getInstance() {
        if (instance == null)
            instance = new CheckAndSendCode();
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
        void onCheckAndSendCodeDone(boolean bResult);
    }
}
