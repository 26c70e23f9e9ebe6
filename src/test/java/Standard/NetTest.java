/*
 * Checks SendMail and URL against servers that the tests start themselves on localhost: a
 * GreenMail SMTP server on a free port and a JDK HttpServer on port 0. The success tests inspect
 * what the server received or what the job returned. The failure tests aim the jobs at port 1, a
 * missing file or bad input, and look for the LUI-00111 or LUI-00110 messages recorded. Each
 * server is stopped in finally, so a failed assertion does not leave it listening.
 */
package Standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** SendMail to a mail server and URL from a web server, both started by the test on localhost. */
class NetTest extends AppTest {
    @Test
    void sendMailDeliversSubjectRecipientsCopyBodyAndAttachment() throws Exception {
        // dynamicPort lets the test pick a free SMTP port, which the SendMail call then reads.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            start("");
            Path att = Path.of("target/tmp/i5-att.txt");
            Files.writeString(att, "attached");
            // {F:NAME} is computed in both Subject and Content, and #$ stands for a masked
            // semicolon. AttFiles names the file written just above.
            execute("{SendMail:Hello {F:NAME};Sender:me@localhost;Recipients:to1@localhost, to2@localhost;CopyTo:cc@localhost;"
                    + "BlindCopyTo:bcc@localhost;Content:Dear {F:NAME}#$ see the file;AttFiles:" + att + ";Host:localhost;Port:"
                    + mail.getSmtp().getPort() + ";}");
            assertEquals("", output());
            MimeMessage[] got = mail.getReceivedMessages();
            // Four deliveries: to1, to2, cc and bcc each receive a copy.
            assertEquals(4, got.length);
            MimeMessage m = got[0];
            assertEquals("Hello World", m.getSubject());
            assertEquals("[me@localhost]", Arrays.toString(m.getFrom()));
            assertEquals("[to1@localhost, to2@localhost]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
            assertEquals("[cc@localhost]", Arrays.toString(m.getRecipients(Message.RecipientType.CC)));
            // The blind copy is delivered but is not named in the headers.
            assertEquals(null, m.getRecipients(Message.RecipientType.BCC));
            Multipart body = (Multipart) m.getContent();
            // Part 0 is the text body, and part 1 is the attachment, named by its file name
            // without the directory.
            assertEquals("Dear World; see the file", body.getBodyPart(0).getContent());
            Part file = body.getBodyPart(1);
            assertEquals("i5-att.txt", file.getFileName());
            assertEquals("attached", new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            mail.stop();
        }
    }

    @Test
    void sendMailRecordsWhatStopsIt() throws Exception {
        start("");
        // Port 1 has no listener, so the connection fails. The next three calls give no Sender,
        // name a missing attachment and give a non-numeric port.
        execute("{SendMail:S;Sender:me@localhost;Recipients:to@localhost;Host:localhost;Port:1;}");
        execute("{SendMail:S;Recipients:to@localhost;Host:localhost;}");
        execute("{SendMail:S;Sender:me@localhost;Recipients:to@localhost;AttFiles:target/tmp/i5-none.txt;Host:localhost;}");
        execute("{SendMail:S;Sender:me@localhost;Recipients:to@localhost;Host:localhost;Port:x;}");
        String out = output();
        // The first failure's message is expected first in the output.
        assertTrue(out.startsWith("MESSAGE LUI-00111: Couldn't connect to host, port: localhost, 1"), out);
        assertTrue(out.contains("MESSAGE LUI-00111: Sender address required\n"), out);
        assertTrue(out.contains("MESSAGE LUI-00111: File 'target/tmp/i5-none.txt' not exists\n"), out);
        assertTrue(out.contains("MESSAGE LUI-00111: SMTP Port must be a number between 1 and 65536\n"), out);
    }

    @Test
    void urlGivesThePageOrRecordsWhyNot() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/i5", x -> {
            byte[] b = "<p>Hello</p>".getBytes(StandardCharsets.UTF_8);
            // Only /i5/page gets 200. Any other path under /i5 gets 404 with the same body.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/i5/page") ? 200 : 404, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        try {
            start("");
            String site = "http://localhost:" + http.getAddress().getPort() + "/i5/";
            assertEquals("<p>Hello</p>", compute("{URL:" + site + "page}"));
            assertEquals("", output());
            assertEquals("", compute("{URL:" + site + "missing}"));
            // The calls for the 404 page, the closed port 1 and the malformed address each return
            // empty.
            assertEquals("", compute("{URL:http://localhost:1/}"));
            assertEquals("", compute("{URL:no address}"));
            // Each of the three failures records one LUI-00110 message.
            assertEquals(3, output().split("MESSAGE LUI-00110: ").length - 1, output());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            http.stop(0);
        }
    }
}
