package unnamed;

/**
 * One SMS pack as SmsPackManager.selectPack fills it from PackTable: the number it is sent to, the
 * message text, an optional extra, the suffix shown after the offer text, and the amount (the
 * number of messages the pack takes).
 */
public final class PackInfo
{
    public String number;
    public String message;
    public String extra;
    public String suffix;
    /**
     * A count of messages. Each successful send in SendThread adds one to the slot's sent count.
     */
    public int amount;
}
