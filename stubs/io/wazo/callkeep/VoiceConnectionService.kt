/*
 * Stand-in for react-native-callkeep's VoiceConnectionService, the app's Telecom connection
 * service: it keeps the incoming calls Telecom hands it by their UUID and tells whether one was
 * answered and is still live.
 */
package io.wazo.callkeep

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class VoiceConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val uuid = request.extras?.getString(EXTRA_CALL_UUID) ?: UUID.randomUUID().toString()
        val connection = object : Connection() {
            override fun onAnswer() = setActive()
            override fun onReject() = end(DisconnectCause.REJECTED)
            override fun onDisconnect() = end(DisconnectCause.LOCAL)

            private fun end(cause: Int) {
                setDisconnected(DisconnectCause(cause))
                incoming.remove(uuid)
                destroy()
            }
        }
        connection.setRinging()
        incoming[uuid] = connection
        return connection
    }

    companion object {
        const val EXTRA_CALL_UUID = "EXTRA_CALL_UUID"

        private val incoming = ConcurrentHashMap<String, Connection>()

        @JvmStatic
        fun isLiveAnsweredIncomingCall(uuid: String): Boolean =
            incoming[uuid]?.state == Connection.STATE_ACTIVE
    }
}
