package de.talnetec.payment;

/**
 * Interface definition for a callback to be invoked
 * when the {@link de.talnetec.payment.Talnetec} registration is done.
 */
public interface TalnetecRegistrationListener {

    /**
     * Called when Talnetec object is ready for usage
     * @param talnetec instance of Talnetec object
     */
    void onRegistered(Talnetec talnetec);

    /**
     * Called if something went wrong during registration
     * @param error error containing information about registration fail
     */
    void onError(TalnetecError error);

}
