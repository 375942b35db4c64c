/*
 * Sends one HTML mail from a background thread. doInBackground reads the sender, SMTP host, port,
 * user name and password from the app's stored params and adds them to the caller's Properties. It
 * then opens a mail Session whose authenticator returns those credentials and sends the message
 * with Transport.send. The outcome is written to the app log, with code 0 on success and -8 on a
 * MessagingException, and is returned as the task's Boolean result. Because the work is network
 * I/O, the task is run through AsyncTask execution rather than by calling doInBackground directly.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.solritor.main.mybuddyapp.application.BuddyApp;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends an HTML mail over SMTP in the background, with the mail settings (sender, SMTP host and port,
 * user name and password) added to the properties it is given.
 */
public class MailSender extends AsyncTask<Void, Void, Boolean> {

    private final BuddyApp app;
    private final String body, to, subject;
    private final Properties properties;

    public MailSender(Context context, String body, String to, String subject, Properties properties) {
        this.app = (BuddyApp) context.getApplicationContext();
        this.body = body;
        this.to = to;
        this.subject = subject;
        this.properties = properties;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final String username = app.getStoredParams(BuddyApp.ParamType.username);
        final String password = app.getStoredParams(BuddyApp.ParamType.username_password);
        properties.put("mail.smtp.host", app.getStoredParams(BuddyApp.ParamType.mail_smtp_host));
        properties.put("mail.smtp.port", app.getStoredParams(BuddyApp.ParamType.mail_smtp_port));
        // Authentication is asked for only when a user name is stored. An empty user name sets
        // mail.smtp.auth to "false", so the session does not log in with the authenticator.
        properties.put("mail.smtp.auth", String.valueOf(!username.isEmpty()));
        Session session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(app.getStoredParams(BuddyApp.ParamType.mail_sender)));
            // InternetAddress.parse accepts a comma-separated list, so to may hold several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            message.setContent(body, "text/html; charset=utf-8");
            Transport.send(message);
            app.insertLog("Rapport de santé envoyé à " + to, "0", "System", "SendMail");
            return true;
        } catch (MessagingException e) {
            app.insertLog("Echec d'envoi du rapport de santé : " + e.getMessage(), "-8", "System", "SendMail");
            return false;
        }
    }
}
