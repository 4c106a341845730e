/*
 * Declares the operations of one BDE manager: dispatching a BDE method or a BOD, executing a DLL
 * request or an SQL query, and starting, aborting or committing a local transaction;
 * SessionLayer.getBdeManager hands out instances, one per company asked for.
 */
package com.branerix.erpln.protocol;

import java.io.OutputStream;
import java.util.Vector;

/**
 * A BDE manager on the backend: the requests that run in one company.
 */
public interface JcaHandler
{
    DispatchBdeResult dispatchBDE(String a_bdeName, String a_bdeMethod, byte[] a_request) throws BaanConnectionException;

    int dispatchBOD(byte[] a_header, byte[] a_request) throws BaanConnectionException;

    byte[] executeBaanDll(byte[] a_request, Vector<String> a_errors, OutputStream a_dsMessages) throws BaanConnectionException;

    byte[] executeSQLQuery(byte[] a_request, Vector<String> a_errors) throws BaanConnectionException;

    int startLocalTransaction() throws BaanConnectionException;

    int abortLocalTransaction() throws BaanConnectionException;

    int commitLocalTransaction() throws BaanConnectionException;

    int close() throws BaanConnectionException;

    boolean isRunning();
}
