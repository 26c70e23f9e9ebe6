// Stand-in for ru.fors.utils.lightsmtp.MimeAttachment of the host's SMTP library: a file attached to a message.
package ru.fors.utils.lightsmtp;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;

import java.io.File;
import java.io.IOException;

public class MimeAttachment extends MimeMultipart.Part
{
    private final File file;

    public MimeAttachment(File pFile)
    {
        file = pFile;
    }

    @Override
    MimeBodyPart toBodyPart() throws MessagingException, IOException
    {
        MimeBodyPart aPart = new MimeBodyPart();
        aPart.attachFile(file);
        return aPart;
    }
}
