package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Encapsulates the CreateTender response data
 */
public class CreateTenderResponse {

    /**
     * Use this enumeration to programmatically evaluate the result.
     */
    public enum Status {
        Created,
        Error
    };

    /**
     * Use this enumeration to programmatically evaluate the result. Replaces
     * Status from SoapVersion 6 on.
     */
    public enum CreateStatus {
        Created,
        Error
    };

    /**
     * This reference can be used in subsequent requests to identify the
     * tender.
     * Only if tender has been registered successfully.
     */
    private String tenderReference;

    /**
     * Result status: Created or Error.
     */
    @SoapVersion(removedInVersion = 6)
    private Status status;

    /**
     * If the create tender operation was successful and there was not an
     * existing tender in processor for the indicated PosRegisterId, this
     * indicates the number of seconds to wait before requesting tender status
     * for the first time.
     */
    private long nextTenderStatusPollSeconds;

    /**
     * If Status is Error, this tells us what went wrong.
     */
    private String errorCode;
    /**
     * If Status is Error, this tells us what went wrong.
     */
    private String errorMessage;
    /**
     * Marked as added in SOAP version 3. It may be null, and debug prints it only when set.
     */
    @SoapVersion(addedInVersion = 3)
    private PosResultCode resultCode;
    @SoapVersion(addedInVersion = 6)
    private CreateStatus createStatus;

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String reference) {
        this.tenderReference = reference;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Keeps the legacy status and the version 6 createStatus in step. Each Status maps to the
     * CreateStatus of the same name. A null argument throws NullPointerException at the switch,
     * because switching on a null enum does so.
     */
    private void fillStatus(Status theStatus) {
        this.status = theStatus;

        switch (theStatus) {
            case Created:
                this.createStatus = CreateStatus.Created;
                break;
            case Error:
                this.createStatus = CreateStatus.Error;
                break;

            // Not reached with the two current constants. A Status constant added without its own
            // case would leave createStatus at its previous value.
            default:
                break;
        }
    }

    public void setStatus(Status status) {
        fillStatus(status);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getNextTenderStatusPollSeconds() {
        return nextTenderStatusPollSeconds;
    }

    /**
     * Writes the same field as setNextTenderStatusPollSeconds. Both setter names set the one
     * value.
     */
    public void setNextTenderStatusPoll(long nextTenderPoll) {
        this.nextTenderStatusPollSeconds = nextTenderPoll;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nCreateTenderResponse\n");
        sb.append("--------------------\n");
        sb.append("Tender Reference               : "
                + tenderReference + "\n");
        sb.append("Status                         : " + status + "\n");
        sb.append("CreateStatus                   : " + createStatus + "\n");
        // Compares by name, so Error in either field shows the error details. With both fields
        // null, the details are left out.
        if ((status != null && status.name().equals(Status.Error.name())) ||
              (createStatus != null && createStatus.name().equals(CreateStatus.Error.name()))) {
            sb.append("Error Code                     : " + errorCode + "\n");
            sb.append("Error Message                  : " + errorMessage + "\n");
        }
        if (resultCode != null) {
            sb.append("Result Code                    : " + resultCode + "\n");
        }
        // Always printed. It reads 0 when never set, because the field is a primitive long.
        sb.append("Next Tender Status Poll Seconds: "
                + nextTenderStatusPollSeconds + "\n");
        return sb.toString();
    }

    public PosResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(PosResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public CreateStatus getCreateStatus() {
        return createStatus;
    }

    /**
     * Sets only createStatus, leaving status as it was, so the two fields can disagree after this
     * call.
     */
    public void setCreateStatus(CreateStatus createStatus) {
        this.createStatus = createStatus;
    }

    public void setNextTenderStatusPollSeconds(long nextTenderStatusPollSeconds) {
        this.nextTenderStatusPollSeconds = nextTenderStatusPollSeconds;
    }

}
