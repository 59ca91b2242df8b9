package com.ellarel.dispatch;

import ui.dispatch.pb.Dispatch;

// Service Interface.
public interface ServiceIface {

    // exchangeToken
    boolean exchangeToken(Dispatch.ExchangeToken token_msg) throws Exception;

    // getVersion
    Dispatch.Version getVersion() throws Exception;

    // startSession
    Dispatch.Session startSession(Dispatch.Session session_msg) throws Exception;

    // stopSession()
    void stopSession(Dispatch.Session session_msg) throws Exception;

    // resetSession()
    // Returns true, if successful.
    boolean resetSession(Dispatch.Session session_msg) throws Exception;

    // getSession()
    // Return session identified by session_msg.uuid.
    Dispatch.Session getSession(Dispatch.Session session_msg) throws Exception;

    // writeOutput
    void writeOutput(Dispatch.Session session_msg) throws Exception;

    // stopServer
    boolean stopServer();
}
