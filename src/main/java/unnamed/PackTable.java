package unnamed;

/**
 * The SMS pack of each of the six slots, built from what SmsPackManager loaded from /bin/l1.bin:
 * getPack gives {number, message}, amounts the messages a slot takes (its fee), labels a name
 * that is saved with the pack.
 */
public final class PackTable
{
    /** The number every pack is sent to; a plain setting, not encoded. */
    public static String number = "0000";
    public static int[] amounts = new int[6];
    public static String[] labels = {"Kích hoạt", "Hồi sinh", "Gói 2", "Gói 3", "Gói 4", "Kích hoạt"};
    private static String[] messages = new String[6];

    /** Called by selectPack before each offer; cheap enough to rebuild every time. */
    public static final void init()
    {
        for (int slot = 0; slot < 6; ++slot)
        {
            // For example, slot 2 gets the message "PACK 2".
            messages[slot] = new StringBuffer("PACK ").append(slot).toString();
            // A slot past the end of the loaded fees, or no fees at all, gets amount 0.
            amounts[slot] = (SmsPackManager.fees != null && slot < SmsPackManager.fees.length) ? SmsPackManager.fees[slot] : 0;
        }
    }

    public static final String[] getPack(byte slot)
    {
        // slot must be 0 to 5. The array is new on every call, so the caller may change it.
        return new String[]{number, messages[slot]};
    }
}
