/*
 * Logs transaction events tied to a tender reference by forwarding sub-tag, message and reference
 * to Util.logTransaction. Every level method makes the same call, so the level is not recorded.
 * The e variant taking a Throwable appends the printed stack trace directly after the message, as
 * LogDiagnose does, and no caller frame or event type is passed.
 */
package com.adyen.library.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogTransaction {

    public static void d(String subTag, String msg, final String tenderReference) {
        Util.logTransaction(subTag, msg, tenderReference);
    }

    public static void e(String subTag, String msg, final String tenderReference) {
        Util.logTransaction(subTag, msg, tenderReference);
    }

    public static void e(String subTag, String msg, Throwable tr, final String tenderReference) {
        StringBuffer errorMsg = new StringBuffer(msg);

        if(tr != null) {
            final StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            final String trace = sw.toString(); // stack trace as a string
            errorMsg.append(trace);
        }
        Util.logTransaction(subTag, errorMsg.toString(), tenderReference);
    }

    public static void w(String subTag, String msg, final String tenderReference) {
        Util.logTransaction(subTag, msg, tenderReference);
    }

    public static void v(String subTag, String msg, final String tenderReference) {
        Util.logTransaction(subTag, msg, tenderReference);
    }

    public static void i(String subTag, String msg, final String tenderReference) {
        Util.logTransaction(subTag, msg, tenderReference);
    }
}
