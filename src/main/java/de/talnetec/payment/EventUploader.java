/*
 * Buffers events and uploads them in batches on a scheduled executor. Each addEventsToUpload
 * cancels the pending delayed upload. It then schedules a new one eventBufferingPeriod seconds
 * later, or runs one at once when the buffer has reached eventThreshold. A task takes the whole
 * buffer when it first runs, sends it through EventLoggingRestAdapter, and retries on non-4xx
 * failures with growing delays. stopIfDone tells the complete listener once the buffer is empty
 * and no task is counted as running.
 */
package de.talnetec.payment;

import de.talnetec.papi.PapiError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*package*/ class EventUploader {

    private static final int DEFAULT_RETRY_COUNT = 3;

    private final EventLoggingRestAdapter restAdapter;

    /**
     * Written only in scheduleUpload and read in the synchronized helpers. Only delayed uploads
     * are stored here, not immediate ones or retries.
     */
    private volatile ScheduledFuture<?> lastScheduledUpload = null;

    private final List<Event> uploadEvents = new ArrayList<>();
    /**
     * Static, so this lock is shared by all EventUploader instances. It guards uploadEvents and
     * runningUploads.
     */
    private final static Object EVENT_LIST_LOCK = new Object();
    /**
     * Counts tasks that have taken a batch and not yet finished. Retries of a batch keep it
     * counted until uploadDone.
     */
    private int runningUploads = 0;

    /**
     * In seconds. It serves both as the buffering delay and as the step of the linear retry delay.
     */
    private final int eventBufferingPeriod;
    private final int eventThreshold;
    private final int retryCount;

    private final ScheduledExecutorService executor;
    private OnUploadCompleteListener completeListener;

    public EventUploader(EventLoggingRestAdapter restAdapter, int eventBufferingPeriod, int eventThreshold, int retryCount, ScheduledExecutorService executor) {
        this.restAdapter = restAdapter;
        this.eventBufferingPeriod = eventBufferingPeriod;
        this.eventThreshold = eventThreshold;
        this.retryCount = retryCount;
        this.executor = executor;
    }


    public EventUploader(EventLoggingRestAdapter restAdapter, int eventBufferingPeriod, int eventThreshold) {
        this( restAdapter, eventBufferingPeriod, eventThreshold, DEFAULT_RETRY_COUNT, Executors.newSingleThreadScheduledExecutor() );
    }

    public void addEventsToUpload(List<Event> events){
        // cancel(false) lets a task that is already running finish. A cancelled task that never
        // ran never takes the buffer, so its events wait for the next task.
        cancelScheduledUpload();

        int nbEventUploadRequests;
        synchronized (EVENT_LIST_LOCK){
            uploadEvents.addAll( events );
            nbEventUploadRequests = uploadEvents.size( );
        }
        // Example with eventThreshold 10: 4 buffered events plus 3 new gives 7, which restarts the
        // delay; adding 5 more gives 12, which uploads now.
        if (nbEventUploadRequests > 0){
            if (nbEventUploadRequests < eventThreshold){
                scheduleEventsUpload( );
            }else{
                uploadEventsNow( );
            }
        }else{
            // Reached only when both the buffer and the added list are empty, so adding an empty
            // list works as a completion check.
            stopIfDone( );
        }
    }

    public OnUploadCompleteListener getCompleteListener() {
        return completeListener;
    }

    public void setCompleteListener(OnUploadCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    private synchronized boolean isUploadScheduled(){
        return (lastScheduledUpload != null) && !lastScheduledUpload.isCancelled() && !lastScheduledUpload.isDone();
    }

    private synchronized void cancelScheduledUpload(){
        if (lastScheduledUpload != null){
            lastScheduledUpload.cancel( false );
        }
    }

    private synchronized void scheduleEventsUpload( ) {
        EventsUploadTask uploadTask = new EventsUploadTask(restAdapter, retryCount, eventBufferingPeriod);
        scheduleUpload(uploadTask, eventBufferingPeriod);
    }

    private synchronized void uploadEventsNow( ) {
        EventsUploadTask uploadTask = new EventsUploadTask(restAdapter, retryCount, eventBufferingPeriod);
        uploadNow(uploadTask);
    }

    private synchronized void scheduleUpload(EventsUploadTask eventsUploadTask, long seconds){
        lastScheduledUpload = executor.schedule( eventsUploadTask, seconds, TimeUnit.SECONDS );
    }

    /**
     * Immediate tasks are not stored in lastScheduledUpload, so cancelScheduledUpload cannot stop
     * them.
     */
    private synchronized void uploadNow(EventsUploadTask eventsUploadTask){
        executor.execute( eventsUploadTask );
    }

    /**
     * The listener runs while EVENT_LIST_LOCK is held, either on the caller's thread through
     * addEventsToUpload or on the executor thread after an upload.
     */
    private void stopIfDone(){
        synchronized (EVENT_LIST_LOCK ){
            if ((uploadEvents.isEmpty( ))&&(runningUploads==0)&&(completeListener != null)){
                completeListener.onUploadCompleted( );
            }
        }
    }

    /**
     * One task owns one batch across its retries. The same instance is rescheduled, so its fields
     * carry the batch and the retry count.
     */
    private class EventsUploadTask implements Runnable {

        private final EventLoggingRestAdapter restAdapter;

        private int retries = 0;
        private final int retryCount;
        private final long retrySeconds;
        private List<Event> mEvents = null;

        private EventsUploadTask(EventLoggingRestAdapter restAdapter, int retryCount, int retrySeconds) {
            this.restAdapter = restAdapter;
            this.retryCount = retryCount;
            this.retrySeconds = retrySeconds;
        }

        @Override
        public void run() {
            // mEvents is null only on the first run. Retries resend the same batch without taking
            // new events and without counting the task again.
            if (mEvents == null){
                synchronized (EVENT_LIST_LOCK) {
                    mEvents = new ArrayList<>( uploadEvents );
                    uploadEvents.clear( );
                    runningUploads++;
                }
            }
            performUpload( mEvents );
        }

        private void performUpload(List<Event> events){
            // An empty batch, for example when an earlier task already drained the buffer, is
            // treated as finished.
            if (!events.isEmpty( )) {
                try {
                    restAdapter.sendEvents( events );
                    uploadDone( );
                }catch(PapiError papiError){
                    if (papiError.getResponse( )!=null){
                        int statusCode = papiError.getResponse( ).getStatusCode();
                        // A 4xx status is treated as final and the batch is dropped. Other
                        // statuses, and failures without a response, go to retry.
                        if (isClientError( statusCode )){
                            uploadDone( );
                        }else{
                            retryOrWaitOrStop( );
                        }
                    }else{
                        retryOrWaitOrStop( );
                    }

                }
            }else{
                uploadDone( );
            }
        }

        private boolean isClientError(int httpStatusCode){
            return ( httpStatusCode >=400 ) && (httpStatusCode < 500);
        }

        private void retryOrWaitOrStop() {
            if (retries < retryCount){
                retries++;
                // Linear backoff: with retrySeconds 30 and retryCount 3, retries run after 30, 60
                // and 90 seconds, and then the batch is dropped through uploadDone.
                long delay = retries * retrySeconds;
                // The retry is scheduled directly on the executor and not stored in
                // lastScheduledUpload, so a later addEventsToUpload does not cancel it.
                executor.schedule( this, delay, TimeUnit.SECONDS );
            }else{
                uploadDone( );
            }
        }

        private void uploadDone() {
            synchronized ( EVENT_LIST_LOCK ){
                // The decrement is made under the lock before stopIfDone reads runningUploads
                // under the same lock.
                runningUploads--;
            }
            stopIfDone( );
        }

    }

    /**
     * Called from stopIfDone when no buffered events and no running uploads remain.
     */
    public interface OnUploadCompleteListener {
        void onUploadCompleted( );
    }


}
