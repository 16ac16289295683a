// Stand-in for Play services' WearableListenerService: a Service whose callbacks Play services
// calls with the watch's messages and channels (here the example and the tests call them).
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class WearableListenerService : Service() {
    /**
     * Binding gives null here; Play services' version returns a binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(messageEvent: MessageEvent) {}

    open fun onChannelOpened(channel: ChannelClient.Channel) {}
}
