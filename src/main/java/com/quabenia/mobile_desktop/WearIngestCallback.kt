/*
 * Receives a StagedWatchTransfer, through a single method, once it is ready.
 */
package com.quabenia.mobile_desktop

interface WearIngestCallback {
    fun onStagedTransferReady(transfer: StagedWatchTransfer)
}
