/*
 * Prepares a paired card terminal for payments and returns it as a Device built from the terminal
 * library's id and friendly name. runPreparation looks the paired id up among the boarded
 * terminals. It reuses that terminal if it is already the connected default, makes it the default
 * otherwise, and registers it when it is not boarded. startAsync runs this on taskExecutor and
 * posts the outcome to a listener through callbackExecutor, while startAndWait runs it on the
 * calling thread. Library errors are logged as events and then turned into TalnetecError subtypes.
 */
package de.talnetec.payment;

import java.util.Set;
import java.util.concurrent.Executor;

class DevicePreparationTask {

    /**
     * Fixed at construction, so every startAsync or startAndWait call prepares this same device
     * again.
     */
    private final PairedDevice pairedDevice;
    private final AdyenTerminalLibrary terminalLibrary;
    private final EventMerchantLogger eventLogger;
    /**
     * taskExecutor runs the blocking preparation, and callbackExecutor is the only place listener
     * methods are invoked.
     */
    private final Executor taskExecutor;
    private final Executor callbackExecutor;

    public DevicePreparationTask(PairedDevice pairedDevice,
                                 AdyenTerminalLibrary terminalLibrary,
                                 EventMerchantLogger eventLogger,
                                 Executor taskExecutor,
                                 Executor callbackExecutor) {
        this.pairedDevice = pairedDevice;
        this.terminalLibrary = terminalLibrary;
        this.eventLogger = eventLogger;
        this.taskExecutor = taskExecutor;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * A null listener does not skip the work: preparation still runs, and only the callbacks are
     * left out.
     */
    public void startAsync(final DevicePreparationListener listener) {
        taskExecutor.execute( new Runnable() {
            @Override
            public void run() {
                try {
                    // On success, the callback is posted only after runPreparation has returned,
                    // so onDone always receives a fully prepared device.
                    final Device preparedDevice = runPreparation( pairedDevice );
                    if (listener != null) {
                        callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDone( preparedDevice );
                            }
                        });
                    }
                }
                catch (final TalnetecError error){
                    if (listener != null){
                        callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError( error );
                            }
                        });
                    }
                }
                catch( final Throwable unexpectedError ){
                    if (listener != null){
                        callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError( new TalnetecError( unexpectedError.getMessage(), unexpectedError ) );
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Blocking variant that must not be called on the main thread, because the library calls below
     * wait for the terminal. Failures are thrown as TalnetecError instead of being reported to a
     * listener.
     */
    public Device startAndWait( ){
        Utils.throwIfOnMainThread();
        return runPreparation( pairedDevice );
    }

    /**
     * Three outcomes. If the paired id matches a boarded terminal that equals the default and the
     * default is connected, it is reused with no further library call. If it is boarded but
     * another terminal is default, or the default is disconnected, setDefaultTerminal is called.
     * If no boarded terminal matches, it is registered under the paired id and name.
     */
    private Device runPreparation(PairedDevice talnetecPairedDevice) {
        AdyenTerminalData connectedDevice;
        String pairedDeviceId = talnetecPairedDevice.getId();
        String pairedDeviceName = talnetecPairedDevice.getName();
        try {
            AdyenTerminalData candidatePaymentDevice = getRegisteredAdyenDevice(pairedDeviceId);
            if (candidatePaymentDevice != null) {
                AdyenTerminalData currentDefaultDevice = terminalLibrary.getDefaultTerminal();
                // Both checks are required, so a boarded terminal that is already the default but
                // disconnected still goes through setAdyenDefaultDevice.
                if ( candidatePaymentDevice.equals( currentDefaultDevice )
                        && terminalLibrary.isDefaultTerminalConnected( ) ) {
                    connectedDevice = currentDefaultDevice;
                } else {
                    connectedDevice = setAdyenDefaultDevice(candidatePaymentDevice);
                }
            } else {
                // The freshly registered terminal is used as returned; this method does not also
                // pass it to setDefaultTerminal.
                connectedDevice = registerDeviceWithAdyen( pairedDeviceId, pairedDeviceName);
            }
        }catch (AdyenError error){
            throw resolveAdyenError( error );
        }
        // The result's id and name come from the library's terminal data, not from the paired
        // device.
        return new Device(connectedDevice.getId(), connectedDevice.getFriendlyName());
    }

    /**
     * Returns whatever the setDefaultTerminal observable's subscribe() yields. On AdyenError it
     * logs DevicePreparationFailed with the paired device name, status and message, then rethrows
     * the same error unchanged.
     */
    private AdyenTerminalData setAdyenDefaultDevice(AdyenTerminalData postRegisteredAdyenDevice){
        AdyenTerminalData defaultAdyenDevice;
        try{
            BlockingObservable<AdyenTerminalData> setDefaultObservable = terminalLibrary
                    .setDefaultTerminal( postRegisteredAdyenDevice);
            defaultAdyenDevice = setDefaultObservable.subscribe( );
        }catch(AdyenError error){
            // Uses the error's simple class name as a prefix, so an AdyenError.Bluetooth logs as
            // "Bluetooth: " followed by the library message.
            String message = error.getClass().getSimpleName()+": "+error.getAdyenErrorMessage();
            eventLogger.log(
                    Events.EVENT_DEVICE_PREPARATION_FAILED,
                    Events.dataForFailedPreparation(
                            pairedDevice.getName(),
                            error.getAdyenStatus(),
                            message
                    ));
            throw error;
        }
        return defaultAdyenDevice;
    }

    /**
     * Logs three events around registration: a boarding start with the library version before the
     * call, a success with terminal details after it, or a failure before rethrowing.
     */
    private AdyenTerminalData registerDeviceWithAdyen(String deviceAddress, String deviceName) {
        AdyenTerminalData postRegisteredAdyenDevice;
        String adyenLibVersion = terminalLibrary.getLibraryVersion( );
        eventLogger.log( Events.EVENT_ADYEN_BOARD_DEVICE, Events.dataForBoardingStart( deviceName, adyenLibVersion ));
        try{
            BlockingObservable<AdyenTerminalData> registerDeviceObservable = terminalLibrary.registerDevice( deviceAddress, deviceName );
            postRegisteredAdyenDevice = registerDeviceObservable.subscribe( );
            eventLogger.log( Events.EVENT_ADYEN_BOARD_DEVICE_SUCCESS, Events.dataForTerminal( postRegisteredAdyenDevice ) );
        }catch( AdyenError error ){
            // The status is passed through Utils.nullToEmpty before concatenation and is followed
            // by " :" and the library message.
            String message = "Status "+ Utils.nullToEmpty( error.getAdyenStatus()) + " :"+error.getAdyenErrorMessage();
            eventLogger.log( Events.EVENT_ADYEN_BOARD_DEVICE_FAILED, Events.dataForFailedBoarding( deviceName,message ));
            throw error;
        }
        return postRegisteredAdyenDevice;
    }

    /**
     * Only the message is carried over, not the cause. Anything other than a network, Bluetooth or
     * terminal error becomes a plain TalnetecError.
     */
    private TalnetecError resolveAdyenError(AdyenError adyenError) {
        // The checks run in order, and the first matching subtype decides the error class.
        if (adyenError instanceof AdyenError.Network ){
            return new NetworkError(adyenError.getMessage( ) );
        }
        if (adyenError instanceof AdyenError.Bluetooth){
            return new BluetoothError( adyenError.getMessage());
        }
        if (adyenError instanceof AdyenError.Terminal){
            return new DeviceError( adyenError.getMessage() );
        }
        return new TalnetecError( adyenError.getMessage() );
    }

    /**
     * Linear scan comparing terminal ids with the paired id. Null means nothing matched, which
     * sends runPreparation down the registration path.
     */
    private AdyenTerminalData getRegisteredAdyenDevice(String deviceId) {
        Set<AdyenTerminalData> terminals = terminalLibrary.getBoardedTerminals( );
        for (AdyenTerminalData terminal : terminals) {
            if (terminal.getId().equals(deviceId)) {
                return terminal;
            }
        }
        return null;
    }
}
