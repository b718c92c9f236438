package com.adyen.services.posregistersync;

/**
 * Result of a diagnoseSync; it uses the LogSyncStatus of logSync.
 */
public class DiagnoseSyncResponse extends LogSyncResponse {
}
