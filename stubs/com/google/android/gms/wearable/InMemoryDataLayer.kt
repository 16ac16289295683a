// Stand-in for Play services and the watch: one in-memory data layer behind the Wearable clients.
// The example and the tests play the watch with it: they connect its nodes, write the bytes of the
// channels it opens, and read the messages the phone sent it.
package com.google.android.gms.wearable

import java.util.concurrent.CopyOnWriteArrayList

object InMemoryDataLayer {
    class WatchNode(
        override val id: String,
        override val displayName: String,
        override val isNearby: Boolean,
    ) : Node

    class WatchChannel(override val nodeId: String, override val path: String, val bytes: ByteArray) :
        ChannelClient.Channel {
        @Volatile
        var isClosed = false
    }

    class Message(val nodeId: String, val path: String, val data: ByteArray)

    private val nodes = CopyOnWriteArrayList<Node>()
    private val received = CopyOnWriteArrayList<Message>()

    fun connectNode(id: String, displayName: String, isNearby: Boolean = true): Node =
        WatchNode(id, displayName, isNearby).also { nodes += it }

    /** The watch on [nodeId] opens a channel on [path] and writes [bytes] into it. */
    fun openChannel(nodeId: String, path: String, bytes: ByteArray) = WatchChannel(nodeId, path, bytes)

    /** What the watch on [nodeId] has received, oldest first. */
    fun messagesReceivedBy(nodeId: String): List<Message> = received.filter { it.nodeId == nodeId }

    /** Disconnects every node and forgets what was received. */
    fun reset() {
        nodes.clear()
        received.clear()
    }

    internal fun connectedNodes(): List<Node> = nodes.toList()

    internal fun deliverToWatch(nodeId: String, path: String, data: ByteArray): Int {
        check(nodes.any { it.id == nodeId }) { "node $nodeId is not connected" }
        received += Message(nodeId, path, data)
        // The returned number counts every message received so far; Play services' sendMessage
        // gives a request id instead.
        return received.size
    }
}
