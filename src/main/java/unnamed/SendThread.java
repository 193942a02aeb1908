package unnamed;

/**
 * Sends the current SMS pack off the paint thread. A send that goes through counts one message
 * for the slot, saves, and shows the confirm screen; a failed send shows the failure screen and
 * grants nothing.
 */
public final class SendThread extends Thread
{
    /**
     * The sending flag is raised here, on the key thread that creates the thread, so a second
     * select before run() starts cannot start a second send.
     */
    public SendThread()
    {
        // This runs before start(), so the flag is already up when the constructor returns.
        SmsPackManager.setSending(true);
    }

    public void run()
    {
        // The slot is read before sending, so the count goes to the slot that was sent even if
        // currentSlot changes meanwhile.
        byte slot = SmsPackManager.currentSlot;
        boolean ok = false;
        try
        {
            // An exception counts as a failed send.
            ok = SmsPackManager.sendCurrentPack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (ok)
        {
            // Nothing else counts sent messages; onKey compares the count with the slot's fee.
            SmsPackManager.getSentCounts()[slot]++;
            SmsPackManager.save();
            SmsPackManager.startConfirm(true);
        }
        else
        {
            SmsPackManager.markFailed(true);
        }
        // The flag is cleared last, after the save and the screen change.
        SmsPackManager.setSending(false);
    }
}
