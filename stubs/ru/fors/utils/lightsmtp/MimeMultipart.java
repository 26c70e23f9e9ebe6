// Stand-in for ru.fors.utils.lightsmtp.MimeMultipart of the host's SMTP library: a body made of parts.
package ru.fors.utils.lightsmtp;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MimeMultipart
{
    abstract static class Part
    {
        abstract MimeBodyPart toBodyPart() throws MessagingException, IOException;
    }

    private final String mimeType;
    private final List<Part> parts = new ArrayList<>();

    public MimeMultipart(String pMimeType)
    {
        mimeType = pMimeType;
    }

    public void add(MimeTextBody pPart)
    {
        parts.add(pPart);
    }

    public void add(MimeAttachment pPart)
    {
        parts.add(pPart);
    }

    jakarta.mail.internet.MimeMultipart toMultipart() throws MessagingException, IOException
    {
        jakarta.mail.internet.MimeMultipart aMultipart =
            new jakarta.mail.internet.MimeMultipart(new ContentType(mimeType).getSubType());
        for (Part aPart : parts)
        {
            aMultipart.addBodyPart(aPart.toBodyPart());
        }
        return aMultipart;
    }
}
