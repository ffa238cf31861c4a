/*
 * Loads a string table and a grid of item rows from bundled resources, keeps one purchase flag per
 * item row in a record store, and starts purchases through PayPlatform on a background thread. The
 * constructor must run the steps in order: strings, item rows, a flag array sized to the item
 * rows, then stored flags over it. startPayment picks a path from column 6 of the item row and the
 * item's flag. A successful payment sets the flag to 1 and saves all flags at once. Tables and
 * flags are static and shared by every instance; only index belongs to one instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import uc.payment.PayPlatform;

public final class PaymentManager {
    private static String recordStoreName;
    static short[][] itemData;
    static String[] texts;
    public int index;
    static short[][] itemFlags;

    public PaymentManager() {
        new StringItem("", "");
        new Command("点播", 8, 1);
        new Command("退出", 7, 1);
        try {
            loadStrings("/dat/smsStr.dat");
            loadItemData("/dat/sms.dat");
            // Must come after loadItemData and before loadFlags, because loadFlags reads exactly
            // one short per item row into this array; if itemData failed to load it is null, this
            // line throws, and the catch below leaves flags unset.
            PaymentManager.itemFlags = new short[PaymentManager.itemData.length][1];
            loadFlags();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Layout: a short row count n, a short column count n2, then n*n2 shorts row by row; a header
     * of 3 and 7 means 21 shorts follow. Read errors are swallowed, leaving itemData null or
     * partly filled.
     */
    private static void loadItemData(String dataPath) {
        try {
            Object o = new Object();
            final InputStream stream = o.getClass().getResourceAsStream(dataPath);
            final DataInputStream dataInputStream = new DataInputStream(stream);

            final int n = dataInputStream.readShort();
            final int n2 = dataInputStream.readShort();
            PaymentManager.itemData = new short[n][n2];

            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < n2; ++j) {
                    PaymentManager.itemData[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Packs every flag as a short into one byte array and keeps it as record 1, opening the store
     * with create set to true. It adds the record when the store is empty and overwrites it
     * otherwise, so the store holds a single record. It returns false on any exception.
     */
    public static boolean saveFlags() {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(out);

            Object o = null;
            final RecordStore open = RecordStore.openRecordStore(PaymentManager.recordStoreName, true);
            for (int i = 0; i < PaymentManager.itemFlags.length; ++i) {
                for (int j = 0; j < PaymentManager.itemFlags[i].length; ++j) {
                    dataOutputStream.writeShort((int) PaymentManager.itemFlags[i][j]);
                }
            }
            final byte[] byteArray = out.toByteArray();
            if (open.getNumRecords() == 0) {
                open.addRecord(byteArray, 0, byteArray.length);
            } else {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the store without creating it, so on first run the open throws, false is returned and
     * all flags stay 0. Shorts are read back in the row order saveFlags wrote them.
     */
    private static boolean loadFlags() {
        try {
            Object o = null;
            final RecordStore open = RecordStore.openRecordStore(PaymentManager.recordStoreName, false);
            if (open.getNumRecords() == 0) {
                return false;
            }
            final ByteArrayInputStream in = new ByteArrayInputStream(open.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(in);
            for (int i = 0; i < PaymentManager.itemFlags.length; ++i) {
                for (int j = 0; j < PaymentManager.itemFlags[i].length; ++j) {
                    PaymentManager.itemFlags[i][j] = (short) dataInputStream.readShort();
                }
            }
            open.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The index is stored in the field because the payment thread reads it later. With column 6
     * equal to 0, an item whose flag is 1 is not sold again. With column 6 equal to 1, a flagged
     * item first gets updatePaidMoney with its index and 0, then goes on to payment. Any other
     * case goes straight to payment.
     */
    public final void startPayment(final int index) {
        this.index = index;

        if (PaymentManager.itemData[this.index][6] == 0 && PaymentManager.itemFlags[this.index][0] == 1) {
            return;
        } else if (PaymentManager.itemData[this.index][6] == 1 && PaymentManager.itemFlags[this.index][0] == 1) {
            PayPlatform.updatePaidMoney(String.valueOf(this.index), 0);
        }
        new Thread() {
            public final void run() {
                // Arguments come from the item row: the text picked by column 2, column 3, column
                // 4 and the index with a leading "0", the fixed "01", and column 1 times 10. Index
                // 5 gives "05", index 12 gives "012", and column 1 of 2 gives 20. Only a true
                // result sets the flag and saves.
                if (PayPlatform.launchPay(MidletApp.instance, TankFightCanvas.instance,
                        texts[itemData[PaymentManager.this.index][2]], String.valueOf(itemData[PaymentManager.this.index][3]),
                        "0" + String.valueOf(itemData[PaymentManager.this.index][4]), "0" + String.valueOf(PaymentManager.this.index), "01", itemData[PaymentManager.this.index][1] * 10)) {
                    PaymentManager.itemFlags[PaymentManager.this.index][0] = 1;
                    saveFlags();
                }
            }
        }.start();
    }

    /**
     * Layout: a short count, then that many modified-UTF strings read with readUTF; errors leave
     * texts null or partly filled.
     */
    private static void loadStrings(String dataPath) {
        try {
            Object o = new Object();
            final InputStream stream = o.getClass().getResourceAsStream(dataPath);
            final DataInputStream dataInputStream = new DataInputStream(stream);

            final int n = dataInputStream.readShort();
            PaymentManager.texts = new String[n];
            for (int i = 0; i < PaymentManager.texts.length; ++i) {
                PaymentManager.texts[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    static {
        // The same store name is used by saveFlags and loadFlags, so both use one record.
        PaymentManager.recordStoreName = "TankFightSMS1";
    }
}
