/*
 * Runs the dispatch client against a real xrcserver process found on the PATH. startServer starts
 * one server over TCP before any test and keeps its client and connect ID in static fields, so the
 * tests share that server and its sessions. OrderAnnotation runs stopServer, whose order is
 * Integer.MAX_VALUE, after every test without @Order. Two tests make their own connections. One
 * starts a second server over named pipes and stops it itself. The other faces a bare loopback
 * ServerSocket that closes each connection at once.
 */
package com.ellarel.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Any;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ui.dispatch.pb.Dispatch;
import ui.dispatch.pb.Dispatch.File.Mode;
import ui.dispatch.pb.Dispatch.File.Type;
import ui.dispatch.pb.Dispatch.Response.ResponseType;
import ui.dispatch.pb.Dispatch.Session;

// Jobs against the stand-in xrcserver, which ServerHandle finds on the PATH. One server started
// over TCP is shared by the tests of this class and stopped by the last one.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    /**
     * The first connection to the shared server; other clients borrow its port and token to reach
     * the same server.
     */
    static Client s_client;
    static String s_connectID;

    @TempDir
    Path m_dir;

    @BeforeAll
    static void startServer() throws Exception {
        // A fresh server is started once for the whole class. Over TCP the connect ID returned is
        // the port, as the first test checks.
        s_client = new Client(Client.ConnectMode.CM_ALWAYS_START_NEW_SERVER, 0, false);
        s_connectID = s_client.startServerAndConnect();
    }

    Dispatch.File file(String name, Mode mode) {
        return Dispatch.File.newBuilder().setPath(m_dir.resolve(name).toString())
            .setType(Type.TEXT_PROTOBUF).setMode(mode).build();
    }

    @Test
    void startServerAndConnectOverTcp() {
        assertTrue(s_client.isConnected());
        assertEquals(Integer.toString(s_client.getPort()), s_connectID);
    }

    @Test
    void peerClosingDuringHandshakeFailsTheAttempt() throws Exception {
        // CONNECT_RETRIES is static and shared by every client, so the old value is put back in
        // finally, whatever the outcome; otherwise later tests would connect with a single try.
        int retries = Client.CONNECT_RETRIES;
        Client.CONNECT_RETRIES = 1;
        // A loopback listener on a free port with backlog 1; the thread accepts one connection and
        // closes it at once, so the client's peer hangs up mid-handshake.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    peer.accept().close();
                } catch (IOException e) {
                }
            }).start();
            // trySockets has to report false here; an exception would fail the test.
            assertFalse(new Client(peer.getLocalPort(), false).trySockets(peer.getLocalPort()));
        } finally {
            Client.CONNECT_RETRIES = retries;
        }
    }

    @Test
    void connectToRunningServerAndExchangeTokens() throws Exception {
        // A second client on the same port, given the first client's token, passes the token
        // exchange. The stranger below, given no token, is refused, so with null passed the result
        // follows the token set on the client.
        Client client = new Client(s_client.getPort(), false);
        client.setToken(s_client.getToken());
        assertTrue(client.connect());
        assertTrue(client.exchangeToken(null));
        assertTrue(client.close());
        // After close, a request fails with IOException instead of returning.
        assertThrows(IOException.class, () -> client.getVersion());

        Client stranger = new Client(s_client.getPort(), false);
        assertTrue(stranger.connect());
        assertFalse(stranger.exchangeToken(null));
        stranger.close();
    }

    @Test
    void sessionOnServer() throws Exception {
        assertFalse(s_client.getVersion().getVersion().isEmpty());

        // At session start a connected client creates its CLIENT_ONLY file but not the
        // LOCAL_IF_NO_CONNECT one; the SERVER_ONLY file is the server's to write.
        Session session = s_client.startSession(Session.newBuilder().setName("served")
            .addOutputFiles(file("client.txt", Mode.CLIENT_ONLY))
            .addOutputFiles(file("local.txt", Mode.LOCAL_IF_NO_CONNECT))
            .addOutputFiles(file("server.txt", Mode.SERVER_ONLY))
            .build());
        assertTrue(Files.exists(m_dir.resolve("client.txt")));
        assertFalse(Files.exists(m_dir.resolve("local.txt")));
        assertEquals(session.getUuid(), s_client.getSession(session).getUuid());
        // A uuid the server does not know yields null, not an exception.
        assertNull(s_client.getSession(Session.newBuilder().setUuid("unknown").build()));

        Dispatch.Status first = Dispatch.Status.newBuilder().setCode(1).build();
        Dispatch.Status second = Dispatch.Status.newBuilder().setCode(2).build();
        assertEquals(ResponseType.SUCCESS_RESPONSE, s_client.dispatchMessage(first, session.getUuid()).getType());
        s_client.dispatchMessage(second, session.getUuid());
        // After writeOutput, client.txt holds both messages in text form. server.txt holds the
        // toString text of each packed Any, one after the other.
        s_client.writeOutput(session);
        assertEquals("code: 1\ncode: 2\n", Files.readString(m_dir.resolve("client.txt")));
        assertEquals(Any.pack(first).toString() + Any.pack(second),
                     Files.readString(m_dir.resolve("server.txt")));

        // resetSession clears the messages the server keeps for the session but not the session
        // itself, so a second writeOutput leaves server.txt empty.
        assertTrue(s_client.resetSession(session));
        s_client.writeOutput(session);
        assertEquals("", Files.readString(m_dir.resolve("server.txt")));

        // Once stopped, the uuid is unknown to the server: getSession gives null and resetSession
        // false.
        s_client.stopSession(session);
        assertNull(s_client.getSession(session));
        assertFalse(s_client.resetSession(session));
    }

    @Test
    void dispatchWithoutSessionIsRefused() throws Exception {
        // With no uuid and no default session, a connected client still returns the server's
        // answer, here an ERROR_RESPONSE; an unconnected one would return null.
        Dispatch.Response response = s_client.dispatchMessage(Dispatch.Status.getDefaultInstance(), null);
        assertEquals(ResponseType.ERROR_RESPONSE, response.getType());
    }

    @Test
    void startServerAndConnectOverPipes() throws Exception {
        Client client = new Client(Client.ConnectMode.CM_ALWAYS_START_NEW_SERVER, 0, false);
        client.setNoSockets(true);
        // With sockets off, the connect ID is the main pipe's path, /tmp/xrcmain followed by the
        // token.
        assertEquals("/tmp/xrcmain" + client.getToken(), client.startServerAndConnect());
        assertNotNull(client.getVersion());

        // connect() reaches the same server through the pipes when sockets are off.
        Client second = new Client(0, false);
        // The main pipe is named by the token, so it must be set before connect.
        second.setToken(client.getToken());
        second.setNoSockets(true);
        assertTrue(second.connect());
        assertTrue(second.exchangeToken(null));
        second.close();

        // Stopping this server removes its main pipe. The shared server started by startServer
        // keeps running.
        assertTrue(client.stopServer());
        assertFalse(Files.exists(Path.of("/tmp/xrcmain" + client.getToken())));
        client.close();
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopServer() throws Exception {
        // Runs last through @Order. Afterwards nothing listens on the port and the main pipe is
        // gone, yet close still reports success.
        assertTrue(s_client.stopServer());
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), s_client.getPort()));
        assertFalse(Files.exists(Path.of("/tmp/xrcmain" + s_client.getToken())));
        assertTrue(s_client.close());
    }
}
