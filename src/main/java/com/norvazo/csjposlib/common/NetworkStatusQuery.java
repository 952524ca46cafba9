/*
 * Performs one SNMP v2c GET over a fresh UDP session and reduces the answer to an int. query opens
 * a transport and listens on it, then builds the target from the host, the port setting and the
 * community. It asks once for PORT_STATE with portNumber appended, and closes the session on every
 * path. Every failure folds into -1 instead of an exception: an unresolvable host, no reply, an
 * error status, an empty answer or a non-integer value.
 */
package com.norvazo.csjposlib.common;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Asks a device's network adapter, by SNMP GET, for the state of one of its ports. The SNMP port
 * is the setting csjposlib.snmp.port (default 161).
 */
public class NetworkStatusQuery {
    /** The adapter's port-state table, indexed by port number (an example-enterprise arc). */
    public static final OID PORT_STATE = new OID("1.3.6.1.4.1.32473.1.1");

    /** The integer the adapter answers for the port, or -1 when nothing usable came in time. */
    public int query(int portNumber, String address, String community, int timeoutMs) {
        Snmp snmp = null;
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            // The session must be listening to receive the reply; without it send would come back
            // with no response.
            snmp.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<>(
                new UdpAddress(InetAddress.getByName(address), Integer.getInteger("csjposlib.snmp.port", 161)),
                new OctetString(community));
            target.setVersion(SnmpConstants.version2c);
            // SNMP4J reads this as milliseconds; zero or a negative timeout is raised to 1 ms.
            target.setTimeout(Math.max(timeoutMs, 1));
            // With no retries, the wait for an answer is bounded by a single timeout.
            target.setRetries(0);
            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            // append changes the OID it is called on, so the constant is copied first. For port 3
            // the request asks for PORT_STATE followed by .3.
            pdu.add(new org.snmp4j.smi.VariableBinding(new OID(PORT_STATE).append(portNumber)));
            ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
            PDU response = event == null ? null : event.getResponse();
            // A null event or response means nothing arrived within the timeout.
            if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0) {
                return -1;
            }
            Variable state = response.get(0).getVariable();
            // Only an Integer32 value is accepted; a string or counter answer also gives -1.
            return state instanceof Integer32 ? state.toInt() : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            // Runs on every path, including the early returns, so the UDP socket is always
            // released.
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
