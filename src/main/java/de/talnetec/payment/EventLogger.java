package de.talnetec.payment;

import android.content.Context;
import android.content.Intent;

class EventLogger {

    private final Context mContext;

    public EventLogger(Context context){
        mContext = context;
    }

    /**
     * Hands the event to TalnetecCommunicationService through startService and returns without
     * waiting for the upload.
     */
    public void log( Event event ){
        Intent eventUploadServiceStartIntent = TalnetecCommunicationService.createUploadEventStartIntent( mContext, event );
        mContext.startService( eventUploadServiceStartIntent );
    }



}
