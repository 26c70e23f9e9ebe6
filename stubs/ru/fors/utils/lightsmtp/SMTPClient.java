// Stand-in for ru.fors.utils.lightsmtp.SMTPClient of the host's SMTP library: a connection to an SMTP
// server that logs in and sends messages.
package ru.fors.utils.lightsmtp;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;

import java.io.IOException;
import java.util.Properties;

public class SMTPClient
{
    private final Properties props = new Properties();
    private Session session;
    private Transport transport;

    // Port 0 leaves the choice to jakarta.mail: 25, or 465 with SSL.
    private SMTPClient(String pHost, int pPort, boolean pSsl, boolean pStartTls) throws MessagingException
    {
        props.setProperty("mail.smtp.host", pHost);
        if (pPort > 0) props.setProperty("mail.smtp.port", String.valueOf(pPort));
        props.setProperty("mail.smtp.ssl.enable", String.valueOf(pSsl));
        props.setProperty("mail.smtp.starttls.enable", String.valueOf(pStartTls));
        props.setProperty("mail.smtp.auth", "false");
        open(null, null);
    }

    public static SMTPClient connectSSL(String pHost, int pPort) throws MessagingException
    {
        return new SMTPClient(pHost, pPort, true, false);
    }

    public static SMTPClient connectTLS(String pHost, int pPort, boolean pStartTls) throws MessagingException
    {
        return new SMTPClient(pHost, pPort, false, pStartTls);
    }

    private void open(String pUser, String pPassword) throws MessagingException
    {
        session = Session.getInstance(props);
        transport = session.getTransport("smtp");
        transport.connect(pUser, pPassword);
    }

    // jakarta.mail authenticates only while connecting, so login reconnects with the credentials.
    public boolean login(String pUser, String pPassword) throws MessagingException
    {
        transport.close();
        props.setProperty("mail.smtp.auth", "true");
        try
        {
            open(pUser, pPassword);
            return true;
        }
        catch (AuthenticationFailedException ex)
        {
            return false;
        }
    }

    public void sendMessage(MimeMessage pMessage) throws MessagingException, IOException
    {
        jakarta.mail.internet.MimeMessage aMessage = pMessage.toMessage(session);
        transport.sendMessage(aMessage, aMessage.getAllRecipients());
    }

    public void close() throws MessagingException
    {
        transport.close();
    }
}
