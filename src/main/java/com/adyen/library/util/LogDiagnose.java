/*
 * Thin logging front end: each level method forwards to Util.logDiagnoses with the message,
 * sub-tag, an event type and a flag for posting it as a diagnose, plus the stack frame of the code
 * that called the logger. Overloads without an event type use VARIOUS, and the Throwable variant
 * of e appends the full stack trace to the message and uses EXCEPTION. Every level calls the same
 * Util method, so the level name itself is not passed on.
 */
package com.adyen.library.util;

import com.adyen.services.posregistersync.DiagnoseSyncRequest;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogDiagnose {
    private static final String tag = "adyen-lib-" + LogDiagnose.class.getSimpleName();

    public static void d(String subTag, String msg, DiagnoseSyncRequest.EventType eventType, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, eventType, postAsDiagnose, getStackTraceElement());
    }

    public static void d(String subTag, String msg, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, DiagnoseSyncRequest.EventType.VARIOUS, postAsDiagnose, getStackTraceElement());
    }

    public static void e(String subTag, String msg, DiagnoseSyncRequest.EventType eventType, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, eventType, postAsDiagnose, getStackTraceElement());
    }

    /**
     * Example: msg "Read failed" with an IOException yields "Read failed" followed directly by the
     * printed trace, with no separator; a null Throwable leaves the message unchanged.
     */
    public static void e(String subTag, String msg, Throwable tr, boolean postAsDiagnose) {
        StringBuffer errorMsg = new StringBuffer(msg);

        if(tr != null) {
            final StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            final String trace = sw.toString(); // stack trace as a string
            errorMsg.append(trace);
        }

        Util.logDiagnoses(errorMsg.toString(), subTag, DiagnoseSyncRequest.EventType.EXCEPTION, postAsDiagnose, getStackTraceElement());
    }


    public static void w(String subTag, String msg, DiagnoseSyncRequest.EventType eventType, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, eventType, postAsDiagnose, getStackTraceElement());
    }

    public static void w(String subTag, String msg, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, DiagnoseSyncRequest.EventType.VARIOUS, postAsDiagnose, getStackTraceElement());
    }

    public static void v(String subTag, String msg, DiagnoseSyncRequest.EventType eventType, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, eventType, postAsDiagnose, getStackTraceElement());
    }

    public static void v(String subTag, String msg, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, DiagnoseSyncRequest.EventType.VARIOUS, postAsDiagnose, getStackTraceElement());
    }


    public static void i(String subTag, String msg, DiagnoseSyncRequest.EventType eventType, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, eventType, postAsDiagnose, getStackTraceElement());
    }

    public static void i(String subTag, String msg, boolean postAsDiagnose) {
        Util.logDiagnoses(msg, subTag, DiagnoseSyncRequest.EventType.VARIOUS, postAsDiagnose, getStackTraceElement());
    }

    /**
     * Index 4 is right only when this is called directly from one of the logging methods above;
     * calling it through any extra layer shifts which frame is returned.
     */
    static public StackTraceElement getStackTraceElement() {
        // get stack element that called the logging method, therefore curIdx 4
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // A stack of four frames or fewer, or any exception, yields null, so Util receives no
            // caller frame.
            if(stackTrace != null && stackTrace.length > 4) {
                return stackTrace[4];
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
