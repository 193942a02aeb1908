/*
 * Stand-in for the SMS billing SDK's PhoneInfo, which no registry serves: only the members
 * SmsPackManager calls. Every code is empty.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class PhoneInfo
{
    public PhoneInfo(MIDlet midlet)
    {
    }

    public String getGameCode()
    {
        return "";
    }

    public String getDeviceCode()
    {
        return "";
    }

    public String getUserCode()
    {
        return "";
    }

    public String getCarrierCode()
    {
        return "";
    }
}
