/*
 * Watches an IMAP mail folder on its own thread and starts a ProductCISRunner for the configured
 * product whenever a newly arrived message has a subject that matches a regular expression. run
 * opens the store and folder and attaches a new-message listener, then hands the open folder to
 * pokeIMAPServer. That method waits on the shared lock and asks the folder for its message count
 * in an endless loop, and these checks are what let the listener see new mail. A
 * MessagingException drops control back to run, which closes the connection and starts over with a
 * new one.
 */
package com.wm.cis.utils;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.starter.ProductCISRunner;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailTrigger extends Thread {
    /**
     * The field is public and static, so any code can call notify on this object to end the
     * current wait early and force an immediate poll.
     */
    public static Object lock = "lock";
    private Log log = LogFactory.getLog(MailTrigger.class);
    private String MAIL_USER = null;
    private String MAIL_PASS = null;
    private String MAIL_HOST = null;
    private String MAIL_SUBJECT_TO_SEARCH = null;
    private String prodName = null;
    private String MAIL_FOLDER = "INBOX";
    /**
     * One poll per minute.
     */
    private int POLL_INTERVAL = CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;

    public MailTrigger(String user, String pass,
            String host, String subject, String folder, String productName) {
        MAIL_USER = user;
        MAIL_PASS = pass;
        MAIL_HOST = host;
        MAIL_SUBJECT_TO_SEARCH = subject;
        // A null folder leaves the default INBOX in place.
        if (null != folder) {
            MAIL_FOLDER = folder;
        }
        prodName = productName;
    }

    @Override
    public void run() {
        // One session built from empty properties is reused for every reconnect.
        Session session = Session.getInstance(new Properties());
        Folder fldr = null;
        // This loop never exits. After any MessagingException, the folder, if still open, and its
        // store are closed and a new connection and listener are set up.
        while (true) {
            try {
                fldr = openFolderAndAddMessageCountListener(session);
                pokeIMAPServer(fldr);
            } catch (MessagingException mex) {
                log.error(mex.getMessage(), mex);
                try {
                    if (fldr != null) {
                        if (fldr.isOpen()) {
                            // Passing false means the folder is not expunged, so messages flagged
                            // as deleted stay in it.
                            fldr.close(false);
                        }
                        fldr.getStore().close();
                    }
                } catch (MessagingException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Never returns normally: control leaves only when getMessageCount throws a
     * MessagingException, which run then handles.
     */
    private void pokeIMAPServer(Folder fldr) throws MessagingException {
        while (true) {
            try {
                synchronized (lock) {
                    // Returns after POLL_INTERVAL ms or on notify. An interrupt is only logged, and
                    // the poll below still runs.
                    lock.wait(POLL_INTERVAL);
                }
            } catch (InterruptedException e) {
                log.error(e);
            }
            fldr.getMessageCount();
        }
    }

    private Folder openFolderAndAddMessageCountListener(Session session)
            throws MessagingException {
        log.info("Configuring emaili trigger for product " + prodName);
        log.info("user: " + MAIL_USER);
        log.info("pass: ****");
        log.info("mail host: " + MAIL_HOST);
        log.info("mail folder: " + MAIL_FOLDER);
        log.info("mail subject: " + MAIL_SUBJECT_TO_SEARCH);

        Store store = session.getStore("imap");
        store.connect(MAIL_HOST, MAIL_USER, MAIL_PASS);
        final Folder fldr = store.getFolder(MAIL_FOLDER);
        fldr.open(Folder.READ_WRITE);
        fldr.addMessageCountListener(new MessageCountAdapter() {
            public void messagesAdded(MessageCountEvent ev) {
                Message[] msgs = ev.getMessages();
                for (int i = 0; i < msgs.length; i++) {
                    // The try block is per message, so a failure reading one message is logged and
                    // the rest of the batch is still checked.
                    try {
                        Message m = msgs[i];
                        String subject = m.getSubject();
                        log.info("Received a message with subject: " + subject);
                        Pattern p = Pattern.compile(MAIL_SUBJECT_TO_SEARCH);
                        // The whole subject must fit the pattern. With .*Stop.* a subject of
                        // "Please Stop build" starts a run, while "please stop" does not, because
                        // the match is case-sensitive. A null subject is tested as an empty
                        // string.
                        Matcher matcher = p.matcher(null == subject ? "" : subject);

                        if (matcher.matches()) {
                            log.info("Received a message with subject matching "
                                    + MAIL_SUBJECT_TO_SEARCH + " at "
                                    + m.getReceivedDate());
                            log.info("Received mail subject : "
                                    + m.getSubject());
                            // Each match starts its own runner thread, so two matching messages in
                            // one batch start two runs of the product.
                            new ProductCISRunner(prodName).start();
                            log.info("Invoked the execution of product "
                                    + prodName + " as new email received");
                        } 
                    } catch (MessagingException mex) {
                        log.error(mex.getMessage(), mex);
                    }
                }
            }

        });
        return fldr;
    }

    public static void main(String[] args) {
        new MailTrigger("mailuser", "<password>", "mail.example",
                ".*Stop.*", "INBOX", "abc").start();
    }

}
