// Stand-in for Google Play services' Wearable data layer, which binds the listener service and
// carries messages to and from the paired watch; neither can run here. Only the members that
// WatchMessagesReceiver calls. Nothing binds the service: the side playing the watch (the start and
// the tests) hands it MessageEvents, and takes every message sent from the queue Wearable.sent.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import java.util.concurrent.LinkedBlockingQueue

class MessageEvent(val sourceNodeId: String, val path: String, val data: ByteArray)

abstract class WearableListenerService : Service() {
    /**
     * Returns null here, unlike the real service, which returns a binder for Play services.
     */
    override fun onBind(intent: Intent?) = null

    open fun onMessageReceived(messageEvent: MessageEvent) {}
}

object Wearable {
    /** Each message sent, as a MessageEvent whose sourceNodeId is the node it was sent to. */
    val sent = LinkedBlockingQueue<MessageEvent>()

    fun getMessageClient(context: Context) = MessageClient()
}

class MessageClient {
    /**
     * Queues the message at once and returns nothing, unlike the real sendMessage, which returns a
     * Task and delivers asynchronously.
     */
    fun sendMessage(nodeId: String, path: String, data: ByteArray) = Wearable.sent.put(MessageEvent(nodeId, path, data))
}
