// Stand-in for ru.fors.utils.lightsmtp.MimeTextBody of the host's SMTP library: a text part of a message.
package ru.fors.utils.lightsmtp;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;

public class MimeTextBody extends MimeMultipart.Part
{
    private String mimeType = "text/plain";
    private final StringBuilder text = new StringBuilder();

    public void setMimeType(String pMimeType)
    {
        mimeType = pMimeType;
    }

    public void append(String pText)
    {
        text.append(pText);
    }

    @Override
    MimeBodyPart toBodyPart() throws MessagingException, IOException
    {
        // The text is sent in UTF-8 unless the type names another charset.
        ContentType aType = new ContentType(mimeType);
        if (aType.getParameter("charset") == null) aType.setParameter("charset", "UTF-8");
        MimeBodyPart aPart = new MimeBodyPart();
        aPart.setDataHandler(new DataHandler(new ByteArrayDataSource(text.toString(), aType.toString())));
        return aPart;
    }
}
