/*
 * Sends one e-mail per execute call through the lightsmtp SMTPClient, built entirely from named
 * parameters parsed out of the call string. The parameters first fill a MimeMessage with sender,
 * To, CC, BCC and subject, then a multipart/mixed body of one text part plus any attachments. Only
 * then is an SMTP connection opened, optionally logged in, used for one message and closed. Every
 * failure, including a missing required parameter, is written to the application's message writer
 * instead of being thrown, so setContext must run first.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.io.File;
import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

import ru.fors.utils.lightsmtp.MimeAddress;
import ru.fors.utils.lightsmtp.MimeAttachment;
import ru.fors.utils.lightsmtp.MimeMessage;
import ru.fors.utils.lightsmtp.MimeMultipart;
import ru.fors.utils.lightsmtp.MimeTextBody;
import ru.fors.utils.lightsmtp.SMTPClient;

public class SendMail implements LuiPlugin
{
    LuiApplication app;
    
    @Override
    public void setContext(LuiApplication pContext)
    {
        app = pContext;    
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        return "";
    }
    
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        MimeMultipart aContent;
        MimeMessage aMessage;
        int aPortN;
        try 
        {
            // Prefixing "Subject:" makes the leading text of pString retrievable under the Subject
            // key, which is read further down with the other named parameters.
            LuiCollection_2 aParams = new LuiCollection_2("Subject:" + pString);
            String aDebug;
            aDebug = aParams.Get_Element("Debug");
            boolean b_Debug =  (aDebug!=null && "Y".equalsIgnoreCase(aDebug));
                    
            aMessage = new MimeMessage();
            String aTmp;
            aTmp = aParams.Get_Element("Sender");
            // Sender and Recipients are mandatory: an absent or empty value throws, the outer
            // catch logs it, and nothing is sent.
            if ((aTmp==null)||aTmp.isEmpty()) throw new RuntimeException("Sender address required");
            aMessage.setSender(new MimeAddress(aTmp));
            aTmp = aParams.Get_Element("Recipients");
            if ((aTmp==null)||aTmp.isEmpty()) throw new RuntimeException("Recipient address required");
            // Recipients, CopyTo and BlindCopyTo are comma-separated lists, and each piece becomes
            // its own address, so "a,b" yields two To recipients.
            for (String aRcpt : aTmp.split(","))
            {
                aMessage.addRecipient(new MimeAddress(aRcpt));
            }
            aTmp = aParams.Get_Element("CopyTo");        
            if ((aTmp!=null)&&(!aTmp.isEmpty()))
            {
                for (String aRcpt : aTmp.split(","))
                {
                    aMessage.addRecipient(MimeMessage.RecipientType.CC, new MimeAddress(aRcpt));
                }
            }

            aTmp = aParams.Get_Element("BlindCopyTo");        
            if ((aTmp!=null)&&(!aTmp.isEmpty()))
            {
                for (String aRcpt : aTmp.split(","))
                {
                    aMessage.addRecipient(MimeMessage.RecipientType.BCC, new MimeAddress(aRcpt));
                }
            }
        
            aTmp = aParams.Get_Element("Subject");
            if ((aTmp!=null)&&(!aTmp.isEmpty()))
            {
                aMessage.setHeader("Subject", aTmp);
            }

            // The body is multipart/mixed even without attachments: the text part is added first
            // and attachments are appended after it.
            aContent = new MimeMultipart("multipart/mixed");

            MimeTextBody aMessageBody;
            aMessageBody = new MimeTextBody();
        
            aMessageBody.setMimeType(LuiString.NVL(aParams.Get_Element("ContentType"), "text/plain")); 
            aMessageBody.append(LuiString.NVL(aParams.Get_Element("Content"), ""));        
            
            aContent.add(aMessageBody);        
            aMessage.setBody(aContent);
            
            aTmp = aParams.Get_Element("AttFiles");
            if ((aTmp!=null)&&(!aTmp.isEmpty()))
            {
                // Each attachment is checked for existence, being a regular file and readability
                // before any SMTP connection is opened, so one bad path aborts the whole send
                // without contacting the server.
                for (String aFileName : aTmp.trim().split(","))
                {
                    File aFile = new File(aFileName);
                    if (!aFile.exists()) throw new RuntimeException("File '"+aFileName+"' not exists");
                    if (!aFile.isFile()) throw new RuntimeException("File '"+aFileName+"' is not a plain file");
                    if (!aFile.canRead()) throw new RuntimeException("Can not read '"+aFileName+"'");
        
                    MimeAttachment aAttach = new MimeAttachment(aFile);
                    aContent.add(aAttach);
                }                
            }
        
            String aHost;
            String aPort;
            aPortN = 0;
            String aTLS;
            String aSSL;
            String aUser;
            String aPasswd;
        
            aHost = aParams.Get_Element("Host");
            aPort = aParams.Get_Element("Port");
            aTLS = aParams.Get_Element("TLS");
            aSSL = aParams.Get_Element("SSL");
        
            // User is preferred over Username, and Password over Passwd, when both spellings are
            // given.
            aUser = LuiString.NVL(aParams.Get_Element("User"), aParams.Get_Element("Username"));
            aPasswd = LuiString.NVL(aParams.Get_Element("Password"), aParams.Get_Element("Passwd"));
        
            if ((aPort!=null)&&(!aPort.isEmpty()))
            {
               // A non-numeric port leaves aPortN at 0, so the range check rejects it: Port=abc
               // throws just as Port=0 or Port=70000 would.
               try{aPortN = Integer.parseInt(aPort);} catch (Exception ex) {}
               if ((aPortN<1)||(aPortN>65535)) throw new RuntimeException("SMTP Port must be a number between 1 and 65536");
            }

            SMTPClient aSMTP = null;
            if ((aHost==null)||(aHost.isEmpty())) throw new RuntimeException("SMTP Host address required");
            // SSL=Y takes precedence over TLS=Y. With SSL and no Port the port becomes 465, while
            // both connectTLS branches pass the port as parsed (0 when absent) and differ only in
            // their boolean argument.
            if ((aSSL!=null)&&(aSSL.equalsIgnoreCase("Y"))) 
            {
                if (aPortN==0) aPortN = 465;
                aSMTP = SMTPClient.connectSSL(aHost, aPortN);
            } else if ((aTLS!=null)&&(aTLS.equalsIgnoreCase("Y"))) 
            {
                aSMTP = SMTPClient.connectTLS(aHost, aPortN, true);
            } else 
            {
                aSMTP = SMTPClient.connectTLS(aHost, aPortN, false);
            }
            try
            {
                // Login is attempted only with a non-empty user and a non-null password, and a
                // false result from login aborts before sending.
                if ((aUser!=null)&&(!aUser.isEmpty())&&(aPasswd!=null))
                {
                  if (!aSMTP.login(aUser, aPasswd)) throw new RuntimeException("SMTP Auth failed"); 
                }
                aSMTP.sendMessage(aMessage);
            } 
            finally
            {
                // Runs whether login or sending failed, so the connection is closed before the
                // outer catch logs the error.
                aSMTP.close();
            }

        } catch (Throwable ex)
        {
            // Catching Throwable keeps these failures from reaching the caller, and the exception
            // message is passed as the report's single parameter.
            app.msgWriter.write ("LUI-00111", new String[]{ex.getMessage()});
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        
    }

    @Override
    public String quoteMask(String prefixString, String Value)
    {
        // Replaces every ';' in Value with "#$", so "a;b" becomes "a#$b".
        return Value.replace(";", "#$");
    }
    
}
