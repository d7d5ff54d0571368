/*
 * Starts every server stand-in (test code): the HTTPS stand-ins (session backend, Direct Line
 * with its bot, Geolab TypeRight) on 127.0.0.1:443 and the XMPP stand-in (customer-care service and operator) on
 * localhost:5222.
 */
package standin.server;

public final class StandIns {

    private StandIns() {
    }

    public static void startAll() {
        HttpsStandIn.start();
        XmppStandIn.start();
    }
}
