/*
 * Holds no members of its own and only inherits the shared constant values.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

class StropheWrapper implements StropheWrapperConstants {
}
