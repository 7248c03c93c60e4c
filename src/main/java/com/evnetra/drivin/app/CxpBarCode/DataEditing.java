/*
 * Receives scanner broadcasts that carry a code string in the "data" extra. When resizing is on,
 * it cuts the code to a 12-character window and then strips leading zeros. It then passes the code
 * to a listener, together with a two-character slice taken only from 23-character codes. The
 * listener and the resize flag are fixed at construction.
 */
package com.evnetra.drivin.app.CxpBarCode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataEditing extends BroadcastReceiver {

    public static final String ACTION_BARCODE_DATA = "action.chilexpress.BARCODE_DATA";
    private OnfinishScannerListener onfinishScannerListener;
    private boolean shouldResize;


    public DataEditing(OnfinishScannerListener onfinishScannerListener, boolean shouldResize) {
        this.onfinishScannerListener = onfinishScannerListener;
        this.shouldResize = shouldResize;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String code = intent.getStringExtra("data");
        String code2 = null;
        // Only a 23-character code yields the second value, which is the characters at indexes 3
        // and 4. Any other length leaves it null for the listener.
        if (code.length() == 23 ){
            code2 = code.substring(3,5);
        }

        // Resizing runs first, so zeros are trimmed from the 12-character window and not from the
        // whole scan. For example, a window of "000123456789" reaches the listener as "123456789".
        if (shouldResize){
            code = resizeCode(code);
            code = trimLeadingZeros(code);
        }

        Log.i("TAG", "onReceive: service code " + code2);
        onfinishScannerListener.finishScanner(code, code2);
    }

    /**
     * For lengths 20 to 23, keeps the 12 characters that end just before the last one (start =
     * length - 13; for 23 that is 10..21). Lengths 10 and 12 pass through unchanged, and any other
     * length gives "".
     */
    public static String resizeCode(String code){

        String code_1 = "";

        if(code.length() ==  23 ){
            code_1 = code.substring(10,22);
        }
        if (code.length() == 22){
            code_1 = code.substring(9,21);
        }
        if (code.length() == 21){
            code_1 = code.substring(8,20);
        }
        if (code.length() == 20){
            code_1 = code.substring(7,19);
        }
        if (code.length() == 10){
            code_1 = code;
        }
        if (code.length() == 12){
            code_1 = code;
        }
        Log.i("TAG", "resizeCode: "+code_1);
        return code_1;
    }

    // Returns an empty string when the code consists only of zeros
    public static String trimLeadingZeros(String code){
        // Returns the code from its first non-zero character onward, so "000450" becomes "450". An
        // empty input also returns "".
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) != '0') {
                return code.substring(i);
            }
        }
        return "";
    }


    /**
     * serviceType receives the slice computed in onReceive, or null.
     */
    public interface OnfinishScannerListener {
        public void finishScanner(String code , String serviceType);
    }
}
