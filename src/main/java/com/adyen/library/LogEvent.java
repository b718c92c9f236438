/*
 * Carries one log entry: its LogType, tag, terminal id, diagnose event type, tender reference,
 * timestamp, component details, three free keys and a data payload. Every setter returns this, so
 * an entry can be built in one chained expression. toString lays the fields out as a multi-line
 * block for reading in logs. LogType separates transaction entries from diagnose entries and is
 * the argument AdyenLibraryInterface.getLogs takes.
 */
package com.adyen.library;

import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

public class LogEvent {

    private LogType logType;

    private String tag;

    private String uniqueTerminalId;

    private DiagnoseSyncRequest.EventType eventType;

    private String tenderReference;

    /**
     * A boxed Long, so an unset timestamp stays null and prints as null rather than 0.
     */
    private Long timeStamp;

    private String component;

    private String componentDetail;

    /**
     * key1 to key3 are untyped strings; this class gives them no meaning beyond storing and
     * printing them.
     */
    private String key1;

    private String key2;

    private String key3;

    private String data;

    public LogType getLogType() {
        return logType;
    }

    /**
     * Returning this lets calls chain, for example new
     * LogEvent().setLogType(LogType.DIAGNOSE).setTag(tag).setData(data).
     */
    public LogEvent setLogType(final LogType logType) {
        this.logType = logType;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public LogEvent setTag(final String tag) {
        this.tag = tag;
        return this;
    }

    public DiagnoseSyncRequest.EventType getEventType() {
        return eventType;
    }

    public LogEvent setEventType(final DiagnoseSyncRequest.EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public String getUniqueTerminalId() {
        return uniqueTerminalId;
    }

    public LogEvent setUniqueTerminalId(final String uniqueTerminalId) {
        this.uniqueTerminalId = uniqueTerminalId;
        return this;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public LogEvent setTenderReference(final String tenderReference) {
        this.tenderReference = tenderReference;
        return this;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public LogEvent setTimeStamp(final Long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public String getComponent() {
        return component;
    }

    public LogEvent setComponent(final String component) {
        this.component = component;
        return this;
    }

    public String getComponentDetail() {
        return componentDetail;
    }

    public LogEvent setComponentDetail(final String componentDetail) {
        this.componentDetail = componentDetail;
        return this;
    }

    public String getKey1() {
        return key1;
    }

    public LogEvent setKey1(final String key1) {
        this.key1 = key1;
        return this;
    }

    public String getKey2() {
        return key2;
    }

    public LogEvent setKey2(final String key2) {
        this.key2 = key2;
        return this;
    }

    public String getKey3() {
        return key3;
    }

    public LogEvent setKey3(final String key3) {
        this.key3 = key3;
        return this;
    }

    public String getData() {
        return data;
    }

    public LogEvent setData(final String data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        // logType and eventType are printed only when non-null, because calling name() on null
        // would throw a NullPointerException. The other fields are appended directly and show null
        // when unset.
        final StringBuffer sb = new StringBuffer("\nLogEvent\n-----------------\n");
        sb.append("tag       : ").append(getTag()).append("\n");
        if (getLogType() != null) {
            sb.append("logType        : ").append(getLogType().name()).append("\n");
        }
        if (getEventType() != null) {
            sb.append("eventType        : ").append(getEventType().name()).append("\n");
        }
        sb.append("uniqueTerminalId       : ").append(getUniqueTerminalId()).append("\n");
        sb.append("tenderReference       : ").append(getTenderReference()).append("\n");
        sb.append("component       : ").append(getComponent()).append("\n");
        sb.append("componentDetail       : ").append(getComponentDetail()).append("\n");
        // Only data goes through Util.getCondensedString, rather than being appended as stored.
        sb.append("data       : ").append(Util.getCondensedString(getData())).append("\n");
        sb.append("key1       : ").append(getKey1()).append("\n");
        sb.append("key2       : ").append(getKey2()).append("\n");
        sb.append("key3       : ").append(getKey3()).append("\n");
        sb.append("timestamp       : ").append(getTimeStamp()).append("\n");
        sb.append("-----------------\n");
        return sb.toString();
    }

    public enum LogType {
        TRANSACTION, DIAGNOSE
    }
}
