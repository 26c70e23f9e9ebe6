// Stand-in for ru.fors.utils.lightsmtp.MimeAddress of the host's SMTP library: one e-mail address.
package ru.fors.utils.lightsmtp;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

public class MimeAddress
{
    final InternetAddress address;

    // Callers pass the pieces of a comma-separated list as they are, so the spaces around them go.
    public MimeAddress(String pAddress) throws AddressException
    {
        address = new InternetAddress(pAddress.trim(), true);
    }
}
