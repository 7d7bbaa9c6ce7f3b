/*
 * Sends mail through JavaMail: the constructor builds a mail Session from the app's SMTP settings
 * with this object as its Authenticator, and sendMail builds a UTF-8 text message and hands it to
 * Transport. The login is held in the object, and JavaMail asks getPasswordAuthentication for it
 * when the server needs it.
 */
package com.calmenia.mbc.utils;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mails (JavaMail) through the SMTP server of the settings smtp_host and
 * smtp_port, logging in as the given user when the server asks for it.
 */
public class GMailSender extends javax.mail.Authenticator {

    private final String user;
    private final String password;
    private final javax.mail.Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
        Properties props = new Properties();
        props.put("mail.smtp.host", Session.getAppContext().getString(R.string.smtp_host));
        props.put("mail.smtp.port", Session.getAppContext().getString(R.string.smtp_port));
        // With mail.smtp.auth on, JavaMail logs in before sending, using the credentials returned
        // by getPasswordAuthentication.
        props.put("mail.smtp.auth", "true");
        session = javax.mail.Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /** recipients: one address or several separated by commas. Throws when the mail is not sent. */
    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        // InternetAddress.parse splits the comma list and throws AddressException on a malformed
        // address.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        Transport.send(message);
    }
}
