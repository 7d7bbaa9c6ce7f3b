package com.calmenia.mbc.utils;

// TODO(#13): send a plain-text mail through the SMTP host the settings name (JavaMail).
public class GMailSender {

    public GMailSender(String user, String password) {
    }

    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
    }
}
