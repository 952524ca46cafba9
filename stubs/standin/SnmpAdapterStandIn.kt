/*
 * Stand-in for the cash changer's network adapter (a device that cannot be had here): a small SNMP
 * responder on UDP 127.0.0.1 at a free port that answers GETs of a port's state, 2 on or 0 off as a
 * run sets it, for the community it was given.
 */
package standin

import com.norvazo.csjposlib.common.NetworkStatusQuery
import org.snmp4j.CommandResponder
import org.snmp4j.CommandResponderEvent
import org.snmp4j.PDU
import org.snmp4j.Snmp
import org.snmp4j.mp.StatusInformation
import org.snmp4j.smi.Address
import org.snmp4j.smi.Integer32
import org.snmp4j.smi.Null
import org.snmp4j.smi.UdpAddress
import org.snmp4j.transport.DefaultUdpTransportMapping
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Replies only to GETs whose community matches. Each OID one index below PORT_STATE gets that
 * port's state, and other OIDs get noSuchObject. Wrong communities and other PDU types get no
 * reply.
 */
class SnmpAdapterStandIn(private val community: String = "public") : Closeable {
    private val transport = DefaultUdpTransportMapping(UdpAddress(InetAddress.getLoopbackAddress(), 0))
    private val snmp = Snmp(transport)
    private val off = ConcurrentHashMap.newKeySet<Int>()

    val port: Int get() = transport.listenAddress.port

    init {
        snmp.addCommandResponder(object : CommandResponder {
            override fun <A : Address> processPdu(event: CommandResponderEvent<A>) = answer(event)
        })
        snmp.listen()
    }

    /** Sets a port on (answered as 2) or off (answered as 0). */
    fun setOn(portNumber: Int, on: Boolean) {
        if (on) off.remove(portNumber) else off.add(portNumber)
    }

    private fun <A : Address> answer(event: CommandResponderEvent<A>) {
        val request = event.pdu ?: return
        if (request.type != PDU.GET || String(event.securityName) != community) return
        val response = PDU(request).apply { type = PDU.RESPONSE }
        for (binding in response.variableBindings) {
            val oid = binding.oid
            binding.variable = if (oid.size() == NetworkStatusQuery.PORT_STATE.size() + 1 && oid.startsWith(NetworkStatusQuery.PORT_STATE))
                Integer32(if (oid.last() in off) 0 else 2) else Null.noSuchObject
        }
        event.messageDispatcher.returnResponsePdu(event.messageProcessingModel, event.securityModel, event.securityName,
            event.securityLevel, response, event.maxSizeResponsePDU, event.stateReference, StatusInformation())
        event.isProcessed = true
    }

    override fun close() = snmp.close()
}
