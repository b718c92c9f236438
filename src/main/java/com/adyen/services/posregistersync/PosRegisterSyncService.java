package com.adyen.services.posregistersync;

/**
 * Operations of the PSP sync service. RunSoapRequest looks an operation up here by method name
 * before sending it; an operation missing here is never sent.
 */
public interface PosRegisterSyncService {

    SyncActionResponse syncAction(SyncActionRequest request);

    BatchSyncResponse batchSync(BatchSyncRequest request);

    TransactionSyncResponse transactionSync(TransactionSyncRequest request);

    LogSyncResponse logSync(LogSyncRequest request);

    DiagnoseSyncResponse diagnoseSync(DiagnoseSyncRequest request);
}
