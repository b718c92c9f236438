/*
 * Adds a creation date to a sync item and renders the item's ids, partial flag and date as text;
 * SyncActionRequest's XML does not carry this date.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import java.util.Date;

public class SyncItem extends com.adyen.services.posregistersync.SyncItem {

    /**
     * Null until setCreated is called; debug then prints "null".
     */
    private Date created;

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\nSyncItem\n");
        sb.append("--------\n");
        sb.append("terminalId: " + getTerminalId() + "\n");
        sb.append("batchId   : " + getBatchId() + "\n");
        sb.append("partial   : " + (getPartial() ? "true" : "false") + "\n");
        sb.append("created   : " + getCreated() + "\n");
        sb.append("--------\n");

        return sb.toString();
    }
}
