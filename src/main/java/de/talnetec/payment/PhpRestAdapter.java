/*
 * Adds envelope handling to the shared REST adapter. The typed send performs the request, parses
 * the envelope and returns the payload or throws. The raw send passes the response through
 * untouched for callers that also need the meta block.
 */
package de.talnetec.payment;

import de.talnetec.papi.PapiRequestCandidate;
import de.talnetec.papi.PapiResponse;
import de.talnetec.papi.PapiRestAdapter;

final class PhpRestAdapter {

    private final PapiRestAdapter restAdapter;
    private final PhpResponseConverter responseConverter;

    PhpRestAdapter(PapiRestAdapter restAdapter,
                   PhpResponseConverter responseConverter) {
        this.restAdapter = restAdapter;
        this.responseConverter = responseConverter;
    }

    public <SuccessType> SuccessType send(PapiRequestCandidate requestCandidate,
                                                Class<SuccessType> successType) {
        PapiResponse response = restAdapter.send(requestCandidate);
        PhpBackendResponseEntity<SuccessType> phpEntity =
                responseConverter.convertToPhpBackendResponseEntity(response, successType);
        return responseConverter.convertToSuccessType(response, phpEntity);
    }


    public PapiResponse send(PapiRequestCandidate requestCandidate) {
        return restAdapter.send(requestCandidate);
    }
}
