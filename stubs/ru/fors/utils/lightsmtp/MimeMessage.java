// Stand-in for ru.fors.utils.lightsmtp.MimeMessage of the host's SMTP library: the sender, recipients,
// headers and body of one message.
package ru.fors.utils.lightsmtp;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MimeMessage
{
    public enum RecipientType
    {
        TO(Message.RecipientType.TO), CC(Message.RecipientType.CC), BCC(Message.RecipientType.BCC);

        final Message.RecipientType type;

        RecipientType(Message.RecipientType pType)
        {
            type = pType;
        }
    }

    private MimeAddress sender;
    private final List<RecipientType> types = new ArrayList<>();
    private final List<MimeAddress> recipients = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private MimeMultipart body;

    public void setSender(MimeAddress pSender)
    {
        sender = pSender;
    }

    public void addRecipient(MimeAddress pAddress)
    {
        addRecipient(RecipientType.TO, pAddress);
    }

    public void addRecipient(RecipientType pType, MimeAddress pAddress)
    {
        types.add(pType);
        recipients.add(pAddress);
    }

    public void setHeader(String pName, String pValue)
    {
        headers.put(pName, pValue);
    }

    public void setBody(MimeMultipart pBody)
    {
        body = pBody;
    }

    jakarta.mail.internet.MimeMessage toMessage(Session pSession) throws MessagingException, IOException
    {
        jakarta.mail.internet.MimeMessage aMessage = new jakarta.mail.internet.MimeMessage(pSession);
        if (sender != null) aMessage.setFrom(sender.address);
        for (int i = 0; i < recipients.size(); i++)
        {
            aMessage.addRecipient(types.get(i).type, recipients.get(i).address);
        }
        for (Map.Entry<String, String> aHeader : headers.entrySet())
        {
            // Non-ASCII values (e.g. a Cyrillic subject) are encoded as RFC 2047 words.
            aMessage.setHeader(aHeader.getKey(), MimeUtility.encodeText(aHeader.getValue(), "UTF-8", null));
        }
        if (body != null) aMessage.setContent(body.toMultipart());
        aMessage.saveChanges();
        return aMessage;
    }
}
