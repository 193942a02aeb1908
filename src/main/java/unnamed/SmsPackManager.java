/*
 * Runs in-game purchases that are paid by SMS, across six slots whose state is all static and
 * shared. The constructor reads a binary resource of numbers, keys, content prefixes, prices,
 * fees, validity flags and menu texts. It then rewrites message contents for the configured
 * channel, restores per-slot payment state from a record store, and derives the send counts.
 * selectPack loads a pack from PackTable into currentPack and usually switches the canvas to state
 * 24. In that state paint and onKey pick one of four screens (sending, confirm, failure, or pack
 * text) from the flags set through setSending, startConfirm and markFailed.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javay.microedition.io.Connector;

public final class SmsPackManager
{
    private static DeviceInfo deviceInfo;
    private static PhoneInfo phoneInfo;
    private static String[] numbers;
    private static String[] passwords;
    private static String[] decodedNumbers;
    private static String[] channels;
    private static String[] contents;
    private static int[] prices;
    public static int[] fees;
    private static int[] doIndexes;
    private static int[][] feeSplits;
    private static boolean[] valid;
    private static int[][][] results;
    private static String[] services;
    private static String[] updates;
    private static String[] texts;
    private static String[] originalTexts;
    private static String[] recommends;
    private static int channelFlag;
    /**
     * Resource that loadConfig reads through the class's own resource lookup.
     */
    private static String dataResourcePath = "/bin/l1.bin";
    private static boolean isDemo = false;
    /**
     * Key codes are compared against the absolute value of the incoming code, so negative and
     * positive soft-key codes match alike.
     */
    private static int keySelect = 6;
    private static int keyCancel = 7;
    /**
     * Slot numbers, not key codes: isAllowedKey checks slots against this, and those slots become
     * permanently paid once their fee is met.
     */
    private static byte[] allowedKeys = {0, 5};
    public static byte currentSlot = 0;
    
    /**
     * Persisted by saveData. A true entry stops checkSlot and selectPack from offering that slot
     * again.
     */
    public static boolean[] paidSlots = new boolean[6];
    /**
     * One row of six strings per slot, filled by selectPack and persisted. Null cells are stored
     * as the text "null".
     */
    private static String[][] packInfos = new String[6][6];
    private static byte[] slotCounters = new byte[6];
    private static String recordStoreName = "CL_GAME_FEE";
    private static int sentCount = 0;
    public static String supportNumber = null;
    public static String extraNumber = null;
    public static PackInfo currentPack = null;
    /**
     * Cleared by selectPack and tested by sendCurrentPack.
     */
    private static boolean[] pending = new boolean[6];
    /**
     * Set by sendCurrentPack before the SMS goes out and cleared by the next checkSlot for that
     * slot, so one check after a send passes.
     */
    private static boolean[] sent = new boolean[6];
    public static boolean freeSent = false;
    /**
     * Messages paid per slot. onKey treats a slot as complete when this equals fees for the slot.
     */
    private static int[] sentCounts = new int[6];
    private static boolean isSending = false;
    private static boolean isConfirming = false;
    private static boolean sendFailed = false;
    private static byte dotTick = 0;
    private static String[] buttonLabels = {"Ok", "Trở về"};
    
    /**
     * Text area inside the panel. It is built on the first pack-text paint and then kept, so it
     * reflects the panel size passed to that call.
     */
    private static short[] gaugeRect = null;
    private static int lineHeight = Fonts.lineHeight;
    private static int scrollStep = 0;
    /**
     * Height of the wrapped text minus the visible height, from the last paint. Only a positive
     * value enables scrolling and the scroll bar.
     */
    private static int scrollRange = 0;
    /**
     * Zero or negative vertical text offset; onKey keeps it between -scrollRange and 0.
     */
    public static int scrollPos = 0;
    private static int textColor = 0xFFFF00;
    private static int highlightColor = 0xFFFF00;
    private static int borderColor = 0;
    private static int buttonColor = 0xFFFF00;
    private static short panelWidth;
    private static short panelHeight;
    private static short panelX;
    private static short panelY;
    public static Image backgroundImage;

    /**
     * Record 1 holds, in order: six paidSlots booleans, sentCount, six sentCounts ints, then the
     * 36 packInfos strings row by row. loadData reads the same layout back.
     */
    private static void saveData()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        }
        catch (Exception e) {}
        // When the store did not exist it is created with a one-byte placeholder record, so that
        // record id 1 exists for the setRecord call below.
        if (recordStore == null) 
        {
            try 
            {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                recordStore.addRecord(new byte[]{0}, 0, 1);
            } 
            catch (RecordStoreFullException e) 
            {
            } 
            catch (RecordStoreNotFoundException e) 
            {
            } 
            catch (RecordStoreException e) 
            {
            }
        }

        try 
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // An IOException here is swallowed, and whatever was written up to that point is still
            // stored.
            try 
            {
                for (int i = 0; i < 6; ++i) 
                {
                    dos.writeBoolean(paidSlots[i]);
                }
                dos.writeInt(sentCount);
                for (int i = 0; i < 6; ++i) 
                {
                    dos.writeInt(sentCounts[i]);
                }
                for (int i = 0; i < 6; ++i) 
                {
                    for (int j = 0; j < packInfos[i].length; ++j) 
                    {
                        if (packInfos[i][j] != null) 
                        {
                            dos.writeUTF(packInfos[i][j]);
                            Log.debug(new StringBuffer("save smsPackInfos[").append(i).append("][").append(j).append("]:").append(packInfos[i][j]).toString());
                        } 
                        else 
                        {
                            // writeUTF cannot take null, so a literal marker is written; loadData
                            // turns it back into null, which means a stored string equal to "null"
                            // also comes back as null.
                            dos.writeUTF("null");
                        }
                    }
                }
            } 
            catch (IOException e) {}
            dos.close();
            byte[] data = bos.toByteArray();
            // Replaces record 1 whole. If the store could not be opened or created, recordStore is
            // null and the resulting exception is only printed.
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
            bos.close();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns silently when the store does not exist, leaving the in-memory defaults.
     */
    private static void loadData()
    {
        RecordStore recordStore = null;
        try 
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        } 
        catch (RecordStoreFullException e) 
        {
        } 
        catch (RecordStoreNotFoundException e) 
        {
        } 
        catch (RecordStoreException e) 
        {
        }
        if (recordStore == null) 
            return;

        try 
        {
            // A store holding only the one-byte placeholder yields one false boolean and then an
            // EOF, which the outer catch swallows, so the remaining fields keep their defaults.
            byte[] data = recordStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 6; ++i) 
            {
                paidSlots[i] = dis.readBoolean();
            }
            sentCount = dis.readInt();
            for (int i = 0; i < 6; ++i) 
            {
                sentCounts[i] = dis.readInt();
            }
            for (int i = 0; i < 6; ++i) 
            {
                for (int j = 0; j < packInfos[i].length; ++j) 
                {
                    packInfos[i][j] = dis.readUTF();
                    if (packInfos[i][j] == null || packInfos[i][j].equals("null")) 
                    {
                        packInfos[i][j] = null;
                    }
                    Log.debug(new StringBuffer("smsPackInfos[").append(i).append("][").append(j).append("]:").append(packInfos[i][j]).toString());
                }
            }
            dis.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: loadConfig allocates the arrays that prepareContents and computeSendCounts
     * use, isDemo must be set before prepareContents, and loadData must run before
     * computeSendCounts so restored sentCounts feed the split.
     */
    public SmsPackManager()
    {
        deviceInfo = new DeviceInfo(CMIDlet.instance);
        isDemo = DeviceInfo.getMode() == 1;
        loadConfig();
        prepareContents();
        loadData();
        computeSendCounts();
    }

    // Prefixes every SMS content with the channel and device codes required by the current channel
    private static void prepareContents()
    {
        // Each case rewrites contents in place, so this must run only once after loadConfig.
        switch (channelFlag)
        {
            default:
                for (int idx = 0; idx < contents.length; ++idx)
                {
                    contents[idx] = new StringBuffer().append(channels[0]).append(contents[idx]).toString();
                    System.out.println(new StringBuffer("strContents[").append(idx).append("] ").append(contents[idx]).toString());
                }
                break;
                
            // In demo mode, channel 0 leaves the contents exactly as read.
            case 0:
                if (!isDemo) 
                {
                    for (int idx = 0; idx < contents.length; ++idx) 
                    {
                        contents[idx] = new StringBuffer().append(channels[0]).append(DeviceInfo.getGameCode()).append(" ").append(DeviceInfo.getDeviceCode()).append(" ").append(DeviceInfo.getPlatformCode()).append(" ").append(DeviceInfo.getUserCode()).append(" ").append(DeviceInfo.getCarrierCode()).append(" ").append(contents[idx]).toString();
                        System.out.println(new StringBuffer("strContents[").append(idx).append("] ").append(contents[idx]).toString());
                    }
                }
                break;
                
            case 3:
                // phoneInfo is created only for channel 3 and stays null otherwise.
                phoneInfo = new PhoneInfo(CMIDlet.instance);
                for (int idx = 0; idx < contents.length; ++idx)
                {
                    contents[idx] = new StringBuffer().append(contents[0]).append(phoneInfo.getGameCode()).append(" ").append(phoneInfo.getDeviceCode()).append(" ").append(phoneInfo.getUserCode()).append(" 381").append(" ").append(phoneInfo.getCarrierCode()).append(" ").append(contents[idx]).toString();
                    System.out.println(new StringBuffer("strContents[").append(idx).append("] ").append(contents[idx]).toString());
                }
                break;
        }
    }

    /**
     * First restores every display text from originalTexts. Then, for each slot, it stores in
     * feeSplits[idx][0] how many price units are still owed (at least 1) and in feeSplits[idx][1]
     * the per-message amount, capped at the fee.
     */
    private static void computeSendCounts()
    {
        // Undoes any change made to texts, so every call starts from the configured wording.
        for (int idx = 0; idx < originalTexts.length; ++idx) 
        {
            texts[idx] = originalTexts[idx];
        }
        for (int idx = 0; idx < texts.length; ++idx)
        {
            int count;
            // Example with prices[0] of 2: a fee of 5 with 0 sent gives 5/2 = 2; with 4 sent the
            // remainder 1 is below 2, so the count becomes 1. A prices[0] of zero throws
            // ArithmeticException unless the remainder is negative.
            if (fees[idx] - sentCounts[idx] < prices[0]) 
                count = 1;
            else 
                count = (fees[idx] - sentCounts[idx]) / prices[0];
            feeSplits[idx][0] = count;
            
            // The second value is the smaller of the slot's fee and prices[0]. Example: fee 1 with
            // price 2 gives 1.
            feeSplits[idx][1] = (fees[idx] < prices[0]) ? fees[idx] : prices[0];
        }
    }

    /**
     * Reads sections in a fixed order, each as an int count followed by its entries. An exception
     * at any point stops reading and leaves later arrays null, so the steps after it in the
     * constructor fail too.
     */
    private void loadConfig() {
        // A missing resource gives a null stream; the first readInt then throws inside the try and
        // is only printed.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataResourcePath));
        try {
            int len = dis.readInt();
            System.out.println(new StringBuffer("number len =").append(len).toString());
            numbers = new String[len];
            for (int idx = 0; idx < len; ++idx) {
                numbers[idx] = dis.readUTF();
                System.out.println(new StringBuffer("number=").append(numbers[idx]).toString());
            }
            len = dis.readInt();
            System.out.println(new StringBuffer("password len =").append(len).toString());
            passwords = new String[len];
            // Sized by the password count but indexes numbers, so the file must not hold more
            // passwords than numbers.
            decodedNumbers = new String[len];
            for (int idx = 0; idx < len; ++idx) {
                passwords[idx] = dis.readUTF();
                System.out.println(new StringBuffer("password[").append(idx).append("]=").append(passwords[idx]).toString());
                decodedNumbers[idx] = xorDecode(numbers[idx], passwords[idx]);
                System.out.println(new StringBuffer("number[").append(idx).append("]=").append(decodedNumbers[idx]).toString());
            }
            len = dis.readInt();
            System.out.println(new StringBuffer("chanel len =").append(len).toString());
            channels = new String[len];
            for (int idx = 0; idx < len; ++idx) {
                channels[idx] = dis.readUTF();
                System.out.println(new StringBuffer("chanel=").append(channels[idx]).toString());
            }
            len = dis.readInt();
            contents = new String[len];
            System.out.println(new StringBuffer("contents len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                contents[idx] = dis.readUTF();
                System.out.println(new StringBuffer("contents[").append(idx).append("]=").append(contents[idx]).toString());
            }
            len = dis.readInt();
            prices = new int[len];
            System.out.println(new StringBuffer("price len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                prices[idx] = dis.readInt();
                System.out.println(new StringBuffer("price[").append(idx).append("] = ").append(prices[idx]).append(" ").toString());
            }
            len = dis.readInt();
            fees = new int[len];
            // Allocated with fees so computeSendCounts has one pair per fee entry.
            feeSplits = new int[len][2];
            System.out.println(new StringBuffer("fee len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                fees[idx] = dis.readInt();
                System.out.println(new StringBuffer("fee[").append(idx).append("] = ").append(fees[idx]).append(" ").toString());
            }
            len = dis.readInt();
            doIndexes = new int[len];
            System.out.println(new StringBuffer("doIndex len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                doIndexes[idx] = dis.readInt();
                System.out.println(new StringBuffer("doIndex[").append(idx).append("] = ").append(doIndexes[idx]).append(" ").toString());
            }
            len = dis.readInt();
            valid = new boolean[len];
            System.out.println(new StringBuffer("boolValid len = ").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                valid[idx] = dis.readBoolean();
                System.out.println(new StringBuffer("VALID[").append(idx).append("]=").append(valid[idx]).toString());
            }
            len = dis.readInt();
            results = new int[len][][];
            System.out.println(new StringBuffer("RESULT len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                // Each row is stored as a pair count followed by that many int pairs.
                int innerLen = dis.readInt();
                results[idx] = new int[innerLen][2];
                for (int j = 0; j < results[idx].length; ++j) {
                    for (int k = 0; k < results[idx][j].length; ++k) {
                        results[idx][j][k] = dis.readInt();
                        System.out.print(new StringBuffer("RESULT[").append(idx).append("][").append(j).append("][").append(k).append("] =").append(results[idx][j][k]).append("   ").toString());
                    }
                }
                System.out.println();
            }
            len = dis.readInt();
            services = new String[len];
            System.out.println(new StringBuffer("strServices len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                services[idx] = dis.readUTF();
                System.out.println(new StringBuffer("strServices[").append(idx).append("]=").append(services[idx]).toString());
            }
            len = dis.readInt();
            updates = new String[len];
            System.out.println(new StringBuffer("strUpdate len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                updates[idx] = dis.readUTF();
                System.out.println(new StringBuffer("strUpdate[").append(idx).append("]=").append(updates[idx]).toString());
            }
            len = dis.readInt();
            texts = new String[len];
            // Untouched copy that computeSendCounts copies back into texts.
            originalTexts = new String[len];
            System.out.println(new StringBuffer("texts len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                texts[idx] = dis.readUTF();
                originalTexts[idx] = texts[idx];
            }
            len = dis.readInt();
            recommends = new String[len];
            System.out.println(new StringBuffer("strRecommand len =").append(len).toString());
            for (int idx = 0; idx < len; ++idx) {
                recommends[idx] = dis.readUTF();
                System.out.println(new StringBuffer("strRecommand[").append(idx).append("]=").append(recommends[idx]).toString());
                // Entries starting with '#' are disabled
                if (recommends[idx].charAt(0) == '#') {
                    recommends[idx] = "";
                }
            }
            // Needs at least eight entries. Entries 0 and 6 become main-menu labels and 1 and 7
            // become phone numbers, each possibly emptied by the check above.
            GameCanvas.mainMenuItems[2] = recommends[0];
            supportNumber = recommends[1];
            GameCanvas.mainMenuItems[3] = recommends[6];
            extraNumber = recommends[7];
            // Read last and used by prepareContents to choose how contents are prefixed.
            channelFlag = dis.readInt();
            System.out.println(new StringBuffer("CHANNEL_FLAG=======").append(channelFlag).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // XORs every byte of the encoded string with each key byte in turn
    private static final String xorDecode(String encoded, String key)
    {
        // getBytes and new String use the platform default encoding.
        byte[] encBytes = encoded.getBytes();
        byte[] keyBytes = key.getBytes();
        for (int idx = 0; idx < encBytes.length; ++idx)
        {
            for (int j = 0; j < keyBytes.length; ++j)
            {
                // XORing with each key byte in turn equals one XOR with all key bytes combined.
                // For example, key bytes 0x01 and 0x03 act as a single mask 0x02, and an empty key
                // leaves the bytes unchanged.
                encBytes[idx] = (byte) (keyBytes[j] ^ encBytes[idx]);
            }
        }
        return new String(encBytes);
    }

    /**
     * Null or empty urls return before the game loop is touched. Otherwise GameCanvas.running is
     * cleared, the platform request is made between two 200 ms pauses, and input is cleared even
     * when the request throws.
     */
    public static final void openUrl(String url, boolean flag)
    {
        if (url == null || "".equals(url))
            return;

        GameCanvas.running = false;
        try 
        {
            Thread.sleep(200L);
            MIDlet midlet = (MIDlet) CMIDlet.instance;
            midlet.platformRequest(url);
            Thread.sleep(200L);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        Input.clear();
    }

    /**
     * Rebuilds currentPack and its packInfos row from PackTable for the slot, resets the screen
     * flags so state 24 opens on the pack text, and decides whether to switch state.
     */
    public static final void selectPack(byte slot, boolean confirm)
    {
        currentSlot = slot;
        pending[currentSlot] = false;
        // Initialises PackTable before each lookup so getPack and the amounts and labels arrays
        // can be read.
        PackTable.init();
        currentPack = new PackInfo();
        currentPack.extra = null;
        currentPack.suffix = "";
        String[] slotInfo = PackTable.getPack(currentSlot);
        currentPack.number = slotInfo[0];
        currentPack.message = slotInfo[1];
        currentPack.amount = PackTable.amounts[currentSlot];
        packInfos[currentSlot][0] = currentPack.number;
        packInfos[currentSlot][1] = currentPack.message;
        // Row layout: number, message, suffix (always empty here), amount as text, an empty cell,
        // and the slot label.
        packInfos[currentSlot][2] = currentPack.suffix;
        packInfos[currentSlot][3] = String.valueOf(currentPack.amount);
        packInfos[currentSlot][4] = null;
        packInfos[currentSlot][5] = PackTable.labels[currentSlot];
        // Restores the display texts, so a pack always opens with its configured wording.
        computeSendCounts();
        Input.clear();
        GameCanvas.lastKeyCode = 0;
        scrollPos = 0;
        dotTick = 0;
        sendFailed = false;
        isConfirming = false;
        isSending = false;
        // For an invalid slot the pack is still recorded, but the state is not changed.
        if (!valid[currentSlot])
            return;
        if (confirm) 
        {
            // With confirm set, an already paid slot changes nothing; slot 5 additionally pauses
            // the game.
            if (!paidSlots[slot]) 
            {
                GameCanvas.setState(24);
                if (currentSlot == 5)
                {
                    GameCanvas.paused = true;
                }
            }
        } 
        else 
        {
            // Without confirm the slot counter is reset and the purchase screen is always shown.
            slotCounters[currentSlot] = 0;
            GameCanvas.setState(24);
        }
    }

    /**
     * Returns true only when the value appears in allowedKeys; callers pass slot numbers.
     */
    public static final boolean isAllowedKey(byte key)
    {
        for (int idx = 0; idx < allowedKeys.length; ++idx)
        {
            if (key == allowedKeys[idx])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Scroll keys are handled first while the text overflows. The rest depends on the screen, in
     * the same precedence paint uses: confirm, then failure, then pack text.
     */
    public static final void onKey(int keyCode)
    {
        // Zero means no key and is ignored.
        if (keyCode == 0)
            return;
        GameCanvas.lastKeyCode = 0;
        if (scrollRange > 0)
        {
            boolean handled = false;
            switch (Math.abs(keyCode))
            {
            case 2:
            case 56:
                // Example: scrollRange 25 and scrollPos -20 gives 20 >= 15, so the offset clamps
                // to -25 instead of going to -30.
                if ((-scrollPos) >= scrollRange - 10) 
                {
                    scrollPos = -scrollRange;
                } 
                else 
                {
                    scrollPos -= 10;
                }
                handled = true;
                break;
            case 1:
            case 50:
                // Moving up stops at 0. Example: -6 + 10 >= 0, so the offset becomes 0.
                if (scrollPos + 10 >= 0) 
                {
                    scrollPos = 0;
                } 
                else 
                {
                    scrollPos += 10;
                }
                handled = true;
                break;
            }
            if (handled) 
                return;
        }
        int abs = Math.abs(keyCode);
        if (isConfirming) 
        {
            if (abs == keySelect) 
            {
                isConfirming = false;
                // The fee is fully paid. Slots in allowedKeys become permanently paid, while the
                // others reset their count to 0 so the purchase can be repeated, and the result is
                // persisted before leaving the screen.
                if (sentCounts[currentSlot] == fees[currentSlot]) 
                {
                    if (isAllowedKey(currentSlot)) 
                    {
                        paidSlots[currentSlot] = true;
                    } 
                    else 
                    {
                        sentCounts[currentSlot] = 0;
                    }
                    saveData();
                    switch (currentSlot)
                    {
                    case 1:
                        GameCanvas.heroActor.stats[0] = GameCanvas.heroActor.stats[1];
                        GameCanvas.heroActor.stats[2] = GameCanvas.heroActor.stats[3];
                        ((Actor) GameCanvas.heroActor).delay = 50;
                        GameCanvas.heroActor.transition(0, -1, true);
                        // Slot 1 restores two hero stats from their paired values, sets a delay,
                        // and resumes play in state 4.
                        GameCanvas.setState(4);
                        break;
                    case 0:
                        // Slots without a case here stay in state 24; with isConfirming cleared
                        // they return to the pack text.
                        GameCanvas.setState(GameCanvas.previousState);
                        break;
                    case 5:
                        GameCanvas.paused = false;
                        GameCanvas.setState(2);
                        break;
                    }
                    Input.clear();
                } 
                else 
                {
                    // Not fully paid: the split is recomputed and the pack text is shown again for
                    // the next message.
                    computeSendCounts();
                }
            }
        } 
        else if (sendFailed) 
        {
            // Either soft key dismisses the failure screen and returns to the pack text.
            if (abs == keyCancel || abs == keySelect) 
            {
                sendFailed = false;
            }
        } 
        else 
        {
            // isSending keeps a second key press from starting another send while one is running.
            if (abs == keySelect && !isSending) 
            {
                new SendThread().start();
            }
            if (abs == keyCancel && !isSending) 
            {
                // Slots 0 and 5 unpause and go to state 2, slot 1 goes to state 23, and slots 2 to
                // 4 return to the previous state; any other slot keeps the current state.
                switch (currentSlot)
                {
                default:
                    break;
                case 1:
                    GameCanvas.setState(23);
                    break;
                case 0:
                case 5:
                    GameCanvas.paused = false;
                    GameCanvas.setState(2);
                    break;
                case 2:
                    GameCanvas.setState(GameCanvas.previousState);
                    break;
                case 3:
                case 4:
                    GameCanvas.setState(GameCanvas.previousState);
                    break;
                }
                Input.clear();
            }
        }
    }

    /**
     * Centres the panel on a 128 by 160 layout. The screen chosen matches onKey's order: sending
     * first, then confirm, then failure, then the pack text.
     */
    public static final void paint(Graphics g, short width, short height)
    {
        panelWidth = width;
        panelHeight = height;
        panelX = (short) ((128 - panelWidth) / 2);
        panelY = (short) ((160 - panelHeight) / 2);
        g.setFont(Fonts.normal);
        short[] panelRect = {panelX, panelY, panelWidth, panelHeight};
        Collision.drawPanel(g, panelRect, -2060901335, 0xA6A6A6);
        if (isSending) 
        {
            // Advances once per painted frame, so the dots cycle 0 to 3. Past 127 the byte wraps
            // to negative values, whose remainder is zero or negative, so no dots are drawn.
            ++dotTick;
            g.setColor(highlightColor);
            String dots = "";
            for (int i = 0; i < dotTick % 4; ++i) 
            {
                dots = new StringBuffer(String.valueOf(dots)).append(".").toString();
            }
            Collision.drawOutlinedString(g, "\u0110ang g\u1eedi tin!", 64, 80, 33, highlightColor, 0);
            g.drawString(dots, 64 + (Fonts.charWidth << 1), 77, 33);
        } 
        else if (isConfirming) 
        {
            // With the fee met, slot 1 and slots 0 and 5 each get a success message; other slots
            // show only the continue label.
            if (fees[currentSlot] == sentCounts[currentSlot]) 
            {
                switch (currentSlot)
                {
                case 1:
                    Collision.drawWrapped(g, "Chúc mừng đã hồi sinh +2000 kim tiền, &Hệ thống tự động lưu dữ liệu!&Chúc bạn tiếp tục chơi vui vẻ!", 15, panelRect, 17, textColor, 0);
                    break;
                case 0:
                case 5:
                    Collision.drawWrapped(g, "Chúc mừng kích hoạt thành công! Chúc bạn chơi vui vẻ!", 15, panelRect, 17, textColor, 0);
                    break;
                }
            } 
            else if (freeSent) 
            {
                Collision.drawWrapped(g, "Chúc mừng gửi tin nhắn miễn phí thành công!", 15, panelRect, 17, textColor, 0);
            } 
            else 
            {
                // Partial payment shows how many messages have been paid so far.
                Collision.drawWrapped(g, new StringBuffer("Bạn đã trả ").append(sentCounts[currentSlot]).append(" tin! Bạn chưa toàn bộ trả cần thiết phí dụng, đề nghị tiếp tục trả tiền!").toString(), 15, panelRect, 17, textColor, 0);
            }
            Collision.drawOutlinedString(g, "Tiếp", panelX + 2, panelY + panelHeight - 2, 36, buttonColor, 0);
        } 
        else if (sendFailed) 
        {
            Collision.drawWrapped(g, "Gửi tin không thành công!", 0, panelRect, 17, textColor, 0);
            Collision.drawOutlinedString(g, buttonLabels[1], panelX + panelWidth - 2, panelY + panelHeight - 2, 40, buttonColor, 0);
        } 
        else 
        {
            g.setColor(textColor);
            // Paid and remaining message counts are shown only for fees above one message.
            if (fees[currentSlot] > 1) 
            {
                g.drawString(new StringBuffer("Đã trả ").append(sentCounts[currentSlot]).append(" tin").toString(), 64, (panelY + panelHeight) - (Fonts.lineHeight << 1) - 2 - 10 - 5, 17);
                g.drawString(new StringBuffer("Còn ").append(fees[currentSlot] - sentCounts[currentSlot]).append(" tin").toString(), 64, (panelY + panelHeight) - Fonts.lineHeight - 2 - 10 - 5, 17);
            }
            if (gaugeRect == null) 
            {
                gaugeRect = new short[]{(short) (panelX + 10), (short) (panelY + 6), (short) (panelWidth - 20), (short) (panelHeight - (Fonts.lineHeight << 1) - 22)};
            }
            String content;
            if (!sent[currentSlot]) 
            {
                PackInfo pack = currentPack;
            }
            // Display text is the slot's configured text plus the pack suffix.
            content = new StringBuffer(String.valueOf(texts[currentSlot])).append(currentPack.suffix).append("").toString();
            // Scroll bar on the right edge of the text area
            if (scrollRange > 0)
            {
                // Uses scrollRange from the previous frame, since it is recomputed only below.
                // Thumb example: height 80, lineHeight 12, scrollRange 40 and scrollPos -20 give
                // 20 * 68 / 40 = 34 pixels down.
                g.setColor(0);
                g.drawRect(gaugeRect[0] + gaugeRect[2], gaugeRect[1], 3, gaugeRect[3]);
                g.fillRect(gaugeRect[0] + gaugeRect[2], gaugeRect[1] + Math.abs(scrollPos * (gaugeRect[3] - lineHeight) / scrollRange), 3, lineHeight);
            }
            // drawWrapped returns the full wrapped height. Subtracting the visible height gives
            // how far the text can scroll; zero or less disables scrolling.
            scrollRange = Collision.drawWrapped(g, content, scrollPos, gaugeRect, 17, textColor, 0) - gaugeRect[3];
            Collision.drawOutlinedString(g, buttonLabels[0], panelX + 2, panelY + panelHeight - 2, 36, textColor, 0);
            Collision.drawOutlinedString(g, buttonLabels[1], panelX + panelWidth - 2, panelY + panelHeight - 2, 40, textColor, 0);
        }
    }

    private static boolean sendSms(String number, String text)
    {
        String addr = new StringBuffer("sms://").append(number).toString();

        MessageConnection mc;
        TextMessage msg;
        try 
        {
            mc = (MessageConnection) Connector.open(addr);
            msg = (TextMessage) mc.newMessage("text");
            msg.setPayloadText(text);
            mc.send(msg);
            mc.close();
            return true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false and opens the purchase for a valid slot that is neither paid nor flagged as
     * just sent. Slots in allowedKeys open with confirm set, which skips paid slots and pauses on
     * slot 5. Otherwise it clears the sent flag and returns true.
     */
    public static final boolean checkSlot(byte slot)
    {
        if (valid[slot] && !paidSlots[slot] && !sent[slot])
        {
            selectPack(slot, isAllowedKey(slot));
            
            return false;
        }
        sent[slot] = false;
        return true;
    }

    /**
     * Returns its argument so the call can be used inline. While true, paint shows the sending
     * screen and onKey ignores select and cancel.
     */
    public static final boolean setSending(boolean flag)
    {
        isSending = flag;
        return flag;
    }

    /**
     * The sent flag is set before sending, so it stays set even when the SMS fails. Sends
     * currentPack.number and currentPack.message, which come from PackTable rather than the
     * configured contents.
     */
    public static final boolean sendCurrentPack()
    {
        if (!pending[currentSlot]) 
        {
            PackInfo pack = currentPack;
        }
        // Cleared before each send; it selects the free-message text on the confirm screen.
        freeSent = false;
        sent[currentSlot] = true;
        return sendSms(currentPack.number, currentPack.message);
    }

    /**
     * Always returns true; the argument is not read. It moves paint and onKey to the confirm
     * screen.
     */
    public static final boolean startConfirm(boolean flag)
    {
        isConfirming = true;
        return true;
    }

    /**
     * Returns the live array rather than a copy, so changes made by callers affect the fee check
     * in onKey and what saveData persists.
     */
    public static final int[] getSentCounts()
    {
        return sentCounts;
    }

    /**
     * Public entry to saveData, writing the current payment state to record 1.
     */
    public static final void save()
    {
        saveData();
    }

    /**
     * Always returns true; the argument is not read. It shows the failure screen until select or
     * cancel is pressed.
     */
    public static final boolean markFailed(boolean flag)
    {
        sendFailed = true;
        return true;
    }
}
