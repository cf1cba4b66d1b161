/*
 * Holds the product ids and payload prefixes used by the donation screen, tells whether an
 * inventory holds an ad-removing product, and builds the billing public key from app values. SKU_1
 * is the only product not counted as removing ads.
 */
package com.jalribex.alarmbase.iab;

import com.jalribex.alarmbase.settings.AbsAppValues;

public class IabUtils {
    static final String SKU_1 = "alarm_one";
    static final String SKU_2 = "alarm_two";
    static final String SKU_5 = "alarm_five";
    static final String SKU_10 = "alarm_ten";
    static final String SKU_18 = "alarm_eighteen";
    
    /**
     * Each prefix is combined with a per-click nonce to form a purchase payload.
     */
    static final String VERIFY_1 = "alarm1";
    static final String VERIFY_2 = "alarm2";
    static final String VERIFY_5 = "alarm5";
    static final String VERIFY_10 = "alarm10";
    static final String VERIFY_18 = "alarm18";
	
	public static boolean isAdHiderPurchased(Inventory inv) {
		// A null inventory gives false; owning any one of the four larger products gives true.
		if (inv != null && (inv.hasPurchase(IabUtils.SKU_2) ||
				inv.hasPurchase(IabUtils.SKU_5) ||
				inv.hasPurchase(IabUtils.SKU_10) ||
				inv.hasPurchase(IabUtils.SKU_18))) {
			return true;
		} else {
			return false;
		}
	}
    
    
    /**
     * Joins get645 through get641 in that order and reverses the whole result; for example, parts
     * "ab" and "cd" join to "abcd" and come back as "dcba".
     */
    public static String parser(AbsAppValues appVals) {
        StringBuffer buff = new StringBuffer();
        buff.append(appVals.get645());
        buff.append(appVals.get644());
        buff.append(appVals.get643());
        buff.append(appVals.get642());
        buff.append(appVals.get641());
        return parser(buff.toString());
    }
    
    // reverses the given string
    private static String parser(String s) {
        StringBuilder outputBuilder = new StringBuilder();
        // Walks from the last char to the first, appending each one to build the reversed string.
        for (int i = s.length() - 1; i >= 0; i--) {
            outputBuilder.append(s.charAt(i));
        }
        return outputBuilder.toString();
    }

}
