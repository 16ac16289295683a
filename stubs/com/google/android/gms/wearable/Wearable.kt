// Stand-in for Play services' Wearable data layer API (the served package only talks to Play
// services, which these machines lack): the clients the app calls, answered with real Tasks by
// the in-memory data layer in InMemoryDataLayer.kt.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.io.InputStream

object Wearable {
    /**
     * The context is ignored, and every client works on the one InMemoryDataLayer object rather
     * than reaching Play services.
     */
    fun getNodeClient(context: Context) = NodeClient()

    fun getMessageClient(context: Context) = MessageClient()

    fun getChannelClient(context: Context) = ChannelClient()
}

interface Node {
    val id: String
    val displayName: String
    val isNearby: Boolean
}

/**
 * Unlike Play services' MessageEvent, this one has no request id.
 */
class MessageEvent(val path: String, val data: ByteArray, val sourceNodeId: String)

class NodeClient internal constructor() {
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(InMemoryDataLayer.connectedNodes())
}

class MessageClient internal constructor() {
    /** Fails when the node is not connected; otherwise the watch receives the message. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> =
        runCatching { Tasks.forResult(InMemoryDataLayer.deliverToWatch(nodeId, path, data)) }
            .getOrElse { Tasks.forException(it as Exception) }
}

class ChannelClient internal constructor() {
    interface Channel {
        val nodeId: String
        val path: String
    }

    fun getInputStream(channel: Channel): Task<InputStream> {
        val open = channel as? InMemoryDataLayer.WatchChannel
        if (open == null || open.isClosed) return Tasks.forException(IOException("channel is closed"))
        return Tasks.forResult(open.bytes.inputStream())
    }

    fun close(channel: Channel): Task<Void> {
        (channel as? InMemoryDataLayer.WatchChannel)?.isClosed = true
        return Tasks.forResult(null)
    }
}
