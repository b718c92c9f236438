/*
 * Wraps a batch of events in an EventUploadEntity whose only field is the list, and sends it as a
 * POST to "/fapi/v1/logs" through the injected PapiRestAdapter. Nothing is caught here, so
 * EventUploader sees any PapiError thrown by send and uses it to decide whether to retry.
 */
package de.talnetec.payment;

import de.talnetec.papi.PapiHttpMethod;
import de.talnetec.papi.PapiRequestCandidate;
import de.talnetec.papi.PapiRestAdapter;

import java.util.List;

/*package*/ class EventLoggingRestAdapter {

    private PapiRestAdapter restAdapter;

    public EventLoggingRestAdapter(PapiRestAdapter restAdapter) {
        this.restAdapter = restAdapter;
    }

    public void sendEvents(List<Event> events){
        EventUploadEntity body = new EventUploadEntity( events );
        PapiRequestCandidate requestCandidate= PapiRequestCandidate.createWithBody( "/fapi/v1/logs", PapiHttpMethod.POST, body );
        restAdapter.send( requestCandidate );
    }

    /**
     * Its single field named events is the whole request body handed to the request candidate.
     */
    private static class EventUploadEntity{

        private List<Event> events;

        public EventUploadEntity(List<Event> events) {
            this.events = events;
        }
    }
}
