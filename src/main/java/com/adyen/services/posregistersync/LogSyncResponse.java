package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

/**
 * Result of a logSync; ACCEPTED means the PSP stored the log.
 */
public class LogSyncResponse {

    public enum LogSyncStatus {
        ACCEPTED,
        ERROR
    }

    @XmlElement(required = true)
    private LogSyncStatus status;

    public LogSyncStatus getStatus() {
        return status;
    }

    public void setStatus(LogSyncStatus status) {
        this.status = status;
    }
}
