package uc.payment;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing service, which is not rebuilt here. launchPay answers unpaid,
 * unless a test's own call has set answerPaid; nothing else sets it.
 */
public class PayPlatform {
    public static boolean answerPaid = false;

    public static boolean launchPay(MIDlet midlet, Displayable back, String itemName, String price, String serviceCode,
                                    String itemCode, String count, int money) {
        return answerPaid;
    }

    /** The service's record of money paid for an item; the stand-in keeps none. */
    public static void updatePaidMoney(String itemId, int money) {
    }
}
