/*
 * Stand-in for the result type of the SmartLink pairing library (see EsptouchTask): the address
 * of the module that answered, or null when none did.
 */
package org.torvalio.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    InetAddress getInetAddress();
}
