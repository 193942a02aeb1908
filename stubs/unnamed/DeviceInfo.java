/*
 * Stand-in for the SMS billing SDK's DeviceInfo, which no registry serves: only the members
 * SmsPackManager calls. Mode 0 is a full (not demo) build; every code is empty.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class DeviceInfo
{
    public DeviceInfo(MIDlet midlet)
    {
    }

    public static int getMode()
    {
        return 0;
    }

    public static String getGameCode()
    {
        return "";
    }

    public static String getDeviceCode()
    {
        return "";
    }

    public static String getPlatformCode()
    {
        return "";
    }

    public static String getUserCode()
    {
        return "";
    }

    public static String getCarrierCode()
    {
        return "";
    }
}
