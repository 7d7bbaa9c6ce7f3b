package com.calmenia.mbc.task.uploadAvatar;

// TODO(#5): upload the user's avatar picture to the web service and report the result.
public class UploadAvatar {

    private static UploadAvatar instance;

    private UploadAvatar() {
    }

    public static UploadAvatar getInstance() {
        if (instance == null)
            instance = new UploadAvatar();
        return instance;
    }

    public void startTask() {
    }

    public void setObserver(Observable observer) {
    }

    public interface Observable {
        void onUploadAvatarDone(boolean bStatus);
    }
}
