package com.calmenia.mbc.task.createAndSendCode;

// TODO(#6): have the server create an activation code for this user and product, then email it.
public class CreateAndSendCode {

    private static CreateAndSendCode instance;

    private CreateAndSendCode() {
    }

    public static CreateAndSendCode getInstance() {
        if (instance == null)
            instance = new CreateAndSendCode();
        return instance;
    }

    public void startTask(String urlCreateActivationCode, String urlSendActivationCodeByEmail, String product) {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public interface Observable {
        void onCreateAndSendCodeDone(boolean success);
    }
}
