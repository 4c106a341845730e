package com.branerix.erpln.protocol;

/**
 * Writes the requests of one BDE manager, named by its id. A failed write closes the connection,
 * as with Connector.
 */
public interface BdeConnector
{
    void sendDispatchBde(int a_bdeManId, String a_bdeName, String a_bdeMethod, byte[] a_request);

    void sendDispatchBOD(int a_bdeManId, byte[] a_header, byte[] a_request);

    void sendExecuteDll(int a_bdeManId, byte[] a_request);

    void sendExecuteQuery(int a_bdeManId, byte[] a_request);

    /**
     * A request with no data: 20 start, 22 abort and 24 commit of a local transaction, 26 close.
     */
    void sendSimpleCommand(int a_bdeManId, int a_command);
}
