/*
 * Runs event uploads as a started service. Callers build a start intent with the static factories,
 * which serialize the events to a JSON string extra; onStartCommand parses them back into a list
 * and queues them in an EventUploader created in onCreate. When the uploader reports completion,
 * the service stops itself for the latest start id and detaches its listener.
 */
package de.talnetec.payment;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TalnetecCommunicationService extends Service implements EventUploader.OnUploadCompleteListener {
    /**
     * Passed to EventUploader as its buffering period in seconds, followed by the request cap
     * below.
     */
    private static final int EVENT_BUFFERING_PERIOD_SEC = 10;
    private static final int MAX_BUFFERED_REQUESTS = 25;

    private static final String EXTRA_KEY_SERIALIZED_EVENTS = "serializedEvents";
    private static final Gson GSON = new Gson();

    /**
     * Last startId for the started service. Updated in onStartCommand()
     */
    private int mLastStartedId = -1;

    private EventUploader eventUploader;

    static Intent createUploadEventStartIntent(final Context context, final Event eventToUpload) {
        return createUploadEventsStartIntent(context, Arrays.asList(eventToUpload));
    }

    static Intent createUploadEventsStartIntent(final Context context, final Collection<Event> eventsToUpload) {
        if (context == null) {
            throw new NullPointerException("context=null");
        }
        // events are passed to the service as a JSON string extra
        final String serializedEvents = GSON.toJson(eventsToUpload, new TypeToken<Collection<Event>>(){}.getType());
        final Intent intent = new Intent(context, TalnetecCommunicationService.class);
        intent.putExtra(EXTRA_KEY_SERIALIZED_EVENTS, serializedEvents);
        return intent;
    }

    // initialize EventUploader in onCreate
    @Override
    public void onCreate() {
        super.onCreate();
        final String packageName = getPackageName();
        eventUploader = new EventUploader(RestAdapters.eventLoggingRestAdapter(packageName), EVENT_BUFFERING_PERIOD_SEC, MAX_BUFFERED_REQUESTS);
        eventUploader.setCompleteListener(this);
    }


    @Override
    public IBinder onBind(final Intent intent) {
        // we don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final List<Event> events;
        if (intent != null && intent.hasExtra(EXTRA_KEY_SERIALIZED_EVENTS)) {
            final String serializedEvents = intent.getStringExtra(EXTRA_KEY_SERIALIZED_EVENTS);
            // Written as a Collection but read back as a List; Gson builds a list from the JSON
            // array either way.
            events = GSON.fromJson(serializedEvents, new TypeToken<List<Event>>(){}.getType());
        } else {
            // A null intent or one without the extra queues an empty list.
            events = new ArrayList<Event>();
        }
        // stopSelf(int) stops the service only if this is still the most recent start id, so a
        // later start keeps it running.
        mLastStartedId = startId;
        eventUploader.addEventsToUpload(events);
        // If the process is killed, the system redelivers the last intent, so its events are
        // queued again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onUploadCompleted() {
        stopSelf(mLastStartedId);
        eventUploader.setCompleteListener(null);
    }
}
