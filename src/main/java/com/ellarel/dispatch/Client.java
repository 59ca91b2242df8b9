/*
 * Connects a client to a dispatch server and exchanges length-prefixed protobuf Request and
 * Response messages over either a loopback TCP socket or a pair of named FIFOs from SyncFifo.
 * startServerAndConnect launches a server through ServerHandle with this client's token and a
 * port, then tries sockets with backoff and a token handshake, and falls back to FIFOs. connect
 * attaches to an already running server. Once connected, each request method builds a Request,
 * passes it through sendAndReceive, which writes and reads under the object's lock, and then
 * checks the Response type and status. startSession lazily creates an OutputMgr that
 * dispatchMessage feeds before forwarding messages.
 */
package com.ellarel.dispatch;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import ui.dispatch.pb.Dispatch.ExchangeToken;
import ui.dispatch.pb.Dispatch.Request;
import ui.dispatch.pb.Dispatch.Request.RequestType;
import ui.dispatch.pb.Dispatch.Response;
import ui.dispatch.pb.Dispatch.Response.ResponseType;
import ui.dispatch.pb.Dispatch.Session;
import ui.dispatch.pb.Dispatch.Version;

public class Client implements ServiceIface {
    /**
     * Produces a random UUID string, used as the initial handshake token and as the session id
     * when startSession runs without a connection.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Stored by the constructor and printed in its log line; no method shown here branches on it.
     */
    public enum ConnectMode {
        CM_CONNECT_TO_EXISTING_SERVER,
        CM_NEVER_CONNECT,
        CM_START_SERVER_IF_NECESSARY,
        CM_ALWAYS_START_NEW_SERVER;
    }

    /**
     * Sent in every ExchangeToken request and passed to the server at start; it also suffixes the
     * FIFO name, so client and server meet on the same pipes only when they share it.
     */
    private String m_token;
    private int m_port;
    /**
     * Stays empty until setSessionUUID gets a non-empty id; dispatchMessage uses it when the
     * caller gives none.
     */
    private String m_defaultSessionID = "";
    
    /**
     * A set port is returned as is. Otherwise binding ServerSocket(0) lets the OS pick a free
     * ephemeral port, which is read and released; for example, the OS may hand back 50123 and that
     * is returned. m_port is not updated, so each call with m_port 0 can yield a new port, which
     * gives startServerAndConnect a fresh port per attempt. 0 comes back if binding fails.
     */
    public int getPort() {
        if (m_port != 0) {
            return m_port;
        }

        int retval = 0;
        try{
            ServerSocket serverSocket = new ServerSocket(0);
            retval = serverSocket.getLocalPort();
            serverSocket.close();
        } catch(IOException e) {
            System.err.printf("ERROR: Java DRC client failed to find a port: %s%n", e);
        }
        return retval;
    }

    public Client(int port, boolean verbose) {
        // Delegates with CM_CONNECT_TO_EXISTING_SERVER as the mode.
        this (ConnectMode.CM_CONNECT_TO_EXISTING_SERVER, port, verbose);
    }

    public Client(ConnectMode connectMode, int port, boolean verbose) {
        // Each client gets its own token; no connection is made here, and port 0 means a port is
        // chosen later by getPort.
        m_token = generateUuid();
        m_connectMode = connectMode;
        m_verbose = verbose;
        m_port = port;

        if (doOutput()) {
            System.out.printf("JAVA CLIENT STUB: Created, mode is %s, port set to %d%n", m_connectMode.toString(), m_port);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the streams and socket through close when the object is collected.
        close();
    }

    public void setPort(int port) {
        m_port = port;
    }

    public String getToken() {
        return m_token;
    }

    public void setToken(String token) {
        m_token = token;
    }

    String getConnectionID() {
        // Holds the port number as text after a socket connection, or the FIFO name after a pipe
        // connection; it is null until one succeeds.
        return m_connectID;
    }

    public boolean isConnected() {
        // Set true by connectSockets, connectFifos and trySockets; trySockets sets it back to
        // false after a failed handshake.
        return m_connected;
    }

    public boolean useSockets() {
        return !m_noSockets;
    }

    public boolean getNoSockets() {
        return m_noSockets;
    }

    public void setNoSockets(boolean no) {
        m_noSockets = no;
    }

    public void setVerbose(boolean verbose) {
        m_verbose = verbose;
    }

    boolean doOutput() {
        // Logging turns on when verbose is set or when ELLAREL_CD_DEBUG is present in the
        // environment with any value, even an empty one.
        return m_verbose || isDebug();
    }

    boolean isVerbose() {
        return m_verbose;
    }

    private boolean m_verbose = false;

    public Response dispatchMessage(Message genericMessage, String uuid) throws Exception {
        // Fall back to the default session when no session id is given.
        String sessionID = uuid;
        if (sessionID == null){
            sessionID = "";
        }
        if (sessionID.isEmpty()) {
            sessionID = m_defaultSessionID;
        }
    
        // The message is handed to the output manager only after startSession has created it and a
        // session id resolved; with uuid null and no default, nothing is recorded.
        if (m_outputMgr != null && !sessionID.isEmpty()){
            m_outputMgr.outputMessage(genericMessage, sessionID);
        }

        Response response = null;
        // Without a connection nothing is sent and null is returned, so callers must handle a null
        // response.
        if (isConnected()) {
            // An empty id leaves the Session field out of the request entirely instead of sending
            // an empty uuid.
            Session session = sessionID.isEmpty() ? null : Session.newBuilder().setUuid(sessionID).build();
            // Packing into Any carries the message's type URL, so the server can tell which
            // extension message it received.
            Any any = Any.pack(genericMessage);

            Request.Builder builder = Request.newBuilder()
                    .setType(RequestType.EXTENSION_MESSAGE)
                    .setPayload(any);
            if (session != null) {
                builder.setSession(session);
            }
            Request request = builder.build();

            response = sendAndReceive(request);

            // Error responses are only logged; the response is still returned to the caller.
            if (response.getType() == ResponseType.ERROR_RESPONSE) {
                if (response.hasStatus()){
                    System.out.printf("JAVA CLIENT STUB: dispatchMessage returned error code: %d%n", response.getStatus().getCode());
                }
                else {
                    System.out.println("JAVA CLIENT STUB: dispatchMessage received error without status.");
                }
            }
        }

        return response;
    }

    // Returns an ID string that tells whether a server started and how to connect to it.
    public String startServerAndConnect() throws Exception {
        // A fresh ServerHandle replaces any earlier one on each call, and its logging follows this
        // client's.
        m_serverHandle = new ServerHandle();
        m_serverHandle.setVerbose(doOutput());

        int tryNum = 0;
        // Retries only make sense when each attempt can pick a new port: with m_port 0 and sockets
        // enabled there are 4 attempts, while a fixed port such as 5000 or FIFO-only mode gives
        // exactly 1.
        int numTries = (m_port == 0 && useSockets() ? PORT_RETRIES : 1);

        while(tryNum < numTries) {
            if (doOutput()) {
                System.out.printf("JAVA CLIENT_STUB: startServerAndConnect attempt %d%n", tryNum + 1);
            }
            // A 0 here means getPort could not find a port; the attempt is skipped but still
            // counted.
            int port = getPort();

            if (port != 0) {
                boolean portTaken = false;
                if (doOutput()) {
                    System.out.printf("JAVA CLIENT_STUB: creating server with port: %d%n", port);
                }

                // Make sure we don't have left over server running.
                m_serverHandle.stop();

                try {
                    // A start failure stops the handle and rethrows, ending the method before the
                    // remaining attempts and the FIFO fallback.
                    m_serverHandle.start(getToken(), port);
                }
                catch (Exception e){
                    if (doOutput()) {
                        System.out.printf("JAVA CLIENT_STUB: exception while starting server: %s%n", e);
                    }
                    m_serverHandle.stop();
                    throw e;
                }

                if (useSockets()) {
                    // trySockets returning false, after all its retries, is treated as the port
                    // being taken, so the loop moves to a new port.
                    portTaken = !trySockets(port);

                    if (!portTaken) {
                        return m_connectID;
                    }
                }
            }
            tryNum++;
        }

        // Sockets have failed or are disabled, so the FIFOs named after the token are tried; the
        // server was started with the same token.
        if (connectFifos()) {
            return m_connectID;
        }

        // IF we do have a server connection running BUT cannot connect, turn off the server.
        m_serverHandle.stop();

        // On this path m_connectID keeps whatever an earlier connection set, which is null for a
        // client that never connected.
        return m_connectID;
    }

    @Override
    public boolean stopServer() {
        if (doOutput()) {
            System.out.println("JAVA CLIENT STUB: Starting stopServer request...");
        }

        // The client's own token goes into the request so the server can check who is asking it to
        // stop.
        ExchangeToken.Builder builder = ExchangeToken.newBuilder()
                .setToken(getToken());

        Request request = Request.newBuilder()
                .setType(RequestType.STOP_SERVER)
                .setExchangeToken(builder.build())
                .build();

        Response response = null;

        try {
            // The local server handle is stopped and cleared in the finally block, so it is
            // released even when the exchange throws.
            response = sendAndReceive(request);
        } catch (Exception e) {
            if (doOutput()) {
                System.err.printf("JAVA CLIENT STUB: Caught exception during stop server: %s%n", e);
            }

            // A send or receive failure counts as a successful stop and returns true.
            return true;
        } finally {
            if (m_serverHandle != null) {
                m_serverHandle.stop();
                m_serverHandle = null;
            }
        }

        // Success needs a response with a status that is not an error; an error with a status and
        // any response without one both return false.
        if (response.getType() == ResponseType.ERROR_RESPONSE && response.hasStatus()) {
            System.out.printf("JAVA CLIENT STUB: stopServer returned error code: %d%n", response.getStatus().getCode());
            return false;
        }

        if (!response.hasStatus()) {
            System.out.println("JAVA CLIENT STUB: stopServer did not receive status.");
            return false;
        }

        return true;
    }

    @Override
    public Session getSession(Session session) throws Exception {
        Request request = Request.newBuilder()
                .setType(RequestType.GET_SESSION)
                .setSession(session)
                .build();

        // I/O failures propagate; an error response or a missing session returns null instead.
        Response response = sendAndReceive(request);

        Session retSession = null;
        if (response.getType() == ResponseType.ERROR_RESPONSE && response.hasStatus()) {
            System.out.printf("JAVA CLIENT STUB: getSession returned error code: %d%n", response.getStatus().getCode());
        }
        else if (response.hasSession()) {
            retSession = response.getSession();
        }
        else {
            System.out.println("JAVA CLIENT STUB: getSession did not receive a session.");
        }

        return retSession;
    }

    @Override
    public Session startSession(Session session) throws Exception {
        // The pid of this JVM is added to a copy of the caller's session, so the server can link
        // the session to this process.
        long pid = ProcessHandle.current().pid();

        if (doOutput()) {
            System.out.println("JAVA CLIENT STUB: startSession");
            System.out.printf("JAVA CLIENT STUB: pid: %d%n", pid);
        }

        Session.Builder builder = Session.newBuilder()
                .mergeFrom(session)
                .setPid(pid);

        // When connected, fields in the server's returned session override the caller's; after an
        // error response the session keeps only the caller's fields plus the pid, with no new
        // uuid.
        if (isConnected()) {
            Request request = Request.newBuilder().setType(RequestType.START_SESSION).setSession(builder).build();
            Response response = sendAndReceive(request);

            if (response.getType() == ResponseType.ERROR_RESPONSE && response.hasStatus()) {
                System.out.printf("JAVA CLIENT STUB: startSession returned error code: %d%n", response.getStatus().getCode());
            } else if (response.hasSession()) {
                builder.mergeFrom(response.getSession());
            } else {
                System.out.println("JAVA CLIENT STUB: startSession did not receive a session.");
            }
        }
        else {
            // Without a connection, a locally generated uuid stands in for the id the server would
            // assign.
            builder.setUuid(generateUuid());
        }

        // The output manager is created once, and its mode comes from the connection state at the
        // first startSession call; later changes in connection do not change that mode.
        if (m_outputMgr == null) {
            OutputMgr.ClientMode outputClientMode = isConnected() ? OutputMgr.ClientMode.OM_CONNECTED_CLIENT : OutputMgr.ClientMode.OM_UNCONNECTED_CLIENT;
            m_outputMgr = new OutputMgr(outputClientMode);
        }

        Session retSession = builder.build();
        m_outputMgr.addSession(retSession);

        return retSession;
     }

    @Override
    public void stopSession(Session session) throws Exception {
        if (doOutput()) {
            System.out.println("JAVA CLIENT STUB: stopSession");
        }

        // The session is dropped locally before the server is told, so it is removed from output
        // even if the request fails.
        if (m_outputMgr != null) {
            m_outputMgr.removeSession(session.getUuid());
        }

        if (isConnected()) {
            Request request = Request.newBuilder().setType(RequestType.STOP_SESSION).setSession(session).build();
            Response response = sendAndReceive(request);

            if (response.getType() == ResponseType.ERROR_RESPONSE && response.hasStatus()) {
                System.out.printf("JAVA CLIENT STUB: stopSession returned error code: %d%n", response.getStatus().getCode());
            }
            else if (!response.hasStatus()) {
                System.out.println("JAVA CLIENT STUB: stopSession did not receive a status.");
            }
        }
    }

    /**
     * uuid must be non-null, since isEmpty is called on it; an empty string is ignored, so the
     * default id cannot be cleared this way.
     */
    public void setSessionUUID(String uuid) {
        if (!uuid.isEmpty()) {
            m_defaultSessionID = uuid;
            if (doOutput()) {
                System.out.println("JAVA CLIENT STUB: set session UUID to" + m_defaultSessionID);
            }
        }
    }

    @Override
    public Version getVersion() throws Exception {
        if (doOutput()) {
            System.out.println("JAVA CLIENT STUB: Starting getVersion request...");
        }

        Request request = Request.newBuilder()
                .setType(RequestType.GET_VERSION)
                .build();

        // Returns null on an error response or when no version is present; I/O failures propagate.
        Response response = sendAndReceive(request);

        Version retVersion = null;
        if (response.getType() == ResponseType.ERROR_RESPONSE && response.hasStatus()) {
            System.out.printf("JAVA CLIENT STUB: getVersion returned error code: %d%n", response.getStatus().getCode());
        }
        else if (response.hasVersion()) {
            retVersion = response.getVersion();
        }
        else {
            System.out.println("JAVA CLIENT STUB: getVersion did not receive a version.");
        }

        return retVersion;
    }

    @Override
    public boolean resetSession(Session session) throws Exception {
        if (doOutput()) {
            System.out.println("JAVA CLIENT STUB: Starting resetSession...");
        }

        // Returns false only for an error response that carries a status; an error without a
        // status yields true.
        Request request = Request.newBuilder().setType(RequestType.RESET_SESSION).setSession(session).build();
        Response response = sendAndReceive(request);

        if (response.getType() == ResponseType.ERROR_RESPONSE && response.hasStatus()) {
            System.out.printf("JAVA CLIENT STUB: resetSession returned error code: %d%n", response.getStatus().getCode());
            return false;
        }

        return true;
    }

    @Override
    public void writeOutput(Session session) throws Exception {
        if (doOutput()) {
            System.out.println("JAVA CLIENT STUB: Starting writeReport...");
        }

        // Nothing is returned, so a failed write of output shows only in the log when the error
        // carries a status.
        Request request = Request.newBuilder().setType(RequestType.WRITE_OUTPUT).setSession(session).build();
        Response response = sendAndReceive(request);

        if (response.getType() == ResponseType.ERROR_RESPONSE) {
            if (response.hasStatus()) {
                System.out.printf("JAVA CLIENT STUB: writeReport returned error code: %d%n", response.getStatus().getCode());
            }
        }
    }

    @Override
    public boolean exchangeToken(ExchangeToken token) throws Exception {
        if (doOutput()) {
            System.out.println("JAVA CLIENT STUB: Starting exchangeToken request...");
        }

        // The client's own token from getToken is what gets sent.
        ExchangeToken.Builder builder = ExchangeToken.newBuilder()
                .setToken(getToken());

        Request request = Request.newBuilder()
                .setType(RequestType.EXCHANGE_TOKEN)
                .setExchangeToken(builder.build())
                .build();

        Response response = sendAndReceive(request);

        // Success requires a status that is not an error; an error with a status or a response
        // without any status returns false.
        if (response.getType() == ResponseType.ERROR_RESPONSE && response.hasStatus()) {
            System.out.printf("JAVA CLIENT STUB: exchangeToken returned error code: %d%n", response.getStatus().getCode());
            return false;
        }

        if (!response.hasStatus()) {
            System.out.println("JAVA CLIENT STUB: exchangeToken did not receive status.");
            return false;
        }

        return true;
    }

    /**
     * Read once when the class loads, so changing the environment afterwards has no effect.
     */
    public static String value_ELLAREL_CD_DEBUG = System.getenv("ELLAREL_CD_DEBUG");
    public static boolean isDebug(){return value_ELLAREL_CD_DEBUG != null;}

    private boolean m_connected = false;
    private ConnectMode m_connectMode;
    private long m_serverPid;
    private String m_connectID;

    private boolean verifyToken() throws Exception {
        // A peer that closes or breaks off during the handshake fails it too.
        boolean verified;
        // An IOException counts as a failed handshake; any other exception from exchangeToken
        // propagates to the caller.
        try {
            verified = exchangeToken(null);
        } catch (IOException e) {
            verified = false;
        }
        if (!verified) {
            if (doOutput()) {
                System.out.println("JAVA CLIENT_STUB: hand shake failure.");
            }
            return false;
        }

        return true;
    }

    private boolean connectFifos() {
        // The FIFO name is SyncFifo.MAIN_FIFO_PREFIX followed by the token, so it matches a server
        // started with that token.
        return connectFifos(SyncFifo.MAIN_FIFO_PREFIX + getToken());
    }

    private boolean connectFifos(String fifoName) {
        try {
            if (doOutput()) {
                System.out.printf("JAVA CLIENT STUB: Attempted to connect to server via pipes using id: %s%n", fifoName);
            }

            // On success both streams come from the FIFO pair and the connect id becomes the FIFO
            // name; m_socket is not touched.
            SyncFifo fifos = new SyncFifo(fifoName, doOutput());
            m_in = fifos.getInputStream();
            m_out = fifos.getOutputStream();
            m_connectID = fifoName;
            m_connected = true;
        }
        catch (Exception e) {
            // Streams are nulled on failure so that close skips them.
            m_in = null;
            m_out = null;
            if (doOutput()) {
                System.out.printf("JAVA CLIENT STUB: Exception trying to connect to server via pipes: %s%n", e);
            }
            return false;
        }

        return true;
    }

    private Socket m_socket;
    private boolean m_noSockets = false;
    private DataInputStream m_in;
    private DataOutputStream m_out;

    private boolean connectSockets(InetAddress host, int port) {
        try {
            m_socket = new Socket(host, port);
            m_in = new DataInputStream(m_socket.getInputStream());
            m_out = new DataOutputStream(m_socket.getOutputStream());
        } catch (IOException e) {
            if (doOutput()) {
                System.out.printf("JAVA CLIENT STUB: Exception trying to connect to server via tcp/ip: %s%n", e);
            }
            return false;
        }

        // Only the socket is opened here; the handshake is left to callers such as trySockets.
        m_connected = true;

        return true;
    }

    public boolean connectSockets(int port) {
        // Try IPv4 loopback
        if (connectSockets(Inet4Address.getLoopbackAddress(), port)) {
            return true;
        }

        // Try IPv6 loopback
        if (connectSockets(Inet6Address.getLoopbackAddress(), port)) {
            return true;
        }

        return false;
    }

    /**
     * Attempt limits and the first backoff delay in milliseconds used by startServerAndConnect and
     * trySockets.
     */
    static int PORT_RETRIES = 4;
    static int CONNECT_RETRIES = 6;
    static int RETRY_PERIOD = 160;

    public boolean trySockets(int port) throws Exception {

        int tryNum = 0;
        long delay = RETRY_PERIOD;
        while (tryNum < CONNECT_RETRIES){
            // Sleeping before the first attempt gives a newly started server time to bind. The
            // delay doubles each time: 160, 320, 640, 1280, 2560 and 5120 ms, for a total wait of
            // 10080 ms when all 6 attempts fail.
            Thread.sleep(delay);
            delay <<= 1;
            if (doOutput()) {
                System.out.printf("JAVA CLIENT_STUB: client connect to running server socket attempt %d%n", tryNum + 1);
            }
            if (connectSockets(port)) {
                if (doOutput()) {
                    System.out.println("JAVA CLIENT_STUB: connected to rule service socket");
                }
                // A socket connection counts only once the token handshake succeeds; after that
                // the port is stored, so getPort returns it from then on.
                if (verifyToken()) {
                    System.out.printf("Running Rule Check Server, on port %d%n", port);
                    m_connected = true;
                    m_port = port;
                    m_connectID = Integer.toString(m_port);
                    return true;
                }
                // A socket that fails the handshake is closed before the next attempt.
                close();
                m_connected = false;
            }  else {
                if (doOutput()) {
                    System.out.printf("JAVA CLIENT_STUB: failed to connect to socket port %d%n", port);
                }
            }

            tryNum++;
        }
        return false;
    }

    public boolean connect(){
       if (m_port == 0) {
            System.out.printf("WARNING: Java client stub trying to connect() to dynamic port, not in startServerAndConnect().");
        }

        // With m_port 0 this is an arbitrary free port chosen by the OS rather than a known
        // server's port, hence the warning above.
        int port = getPort();

        // No handshake is done on this path; a failed socket connection, or sockets being
        // disabled, falls back to the token-named FIFOs.
        if (useSockets()) {
            if (connectSockets(port)) {
                return true;
            }
        }

        return connectFifos();
    }

    public boolean close() {
        // Closing goes output stream, input stream, socket; the first IOException ends the
        // sequence and returns false, leaving the later ones open.
        try {
            if (m_out != null) {
                m_out.close();
            }
            if (m_in != null) {
                m_in.close();
            }
            if (m_socket != null) {
                m_socket.close();
            }
        } catch (IOException e) {
            if (doOutput()) {
                System.out.printf("JAVA CLIENT STUB: Exception trying to close connection: %s%n", e);
            }
            return false;
        }

        return true;
    }

    private ServerHandle m_serverHandle;

    private OutputMgr m_outputMgr;

    /**
     * Frames each message as a 4-byte big-endian length from writeInt followed by the serialized
     * bytes, which is the format doRead expects back.
     */
    private void doWrite(MessageLite message) throws IOException {
        if (doOutput()) {
            long threadID = Thread.currentThread().getId();
            System.out.printf("JAVA CLIENT STUB: client write on thread %d, size of %d%n", threadID, message.getSerializedSize());
        }
        try {
            m_out.writeInt(message.getSerializedSize());
            message.writeTo(m_out);
        }
        catch(IOException e) {
            System.out.printf("JAVA CLIENT STUB: Exception trying to write message: %s%n", e);
            close();
            throw e;
        }
    }

    private Response doRead() throws IOException {
        if (doOutput()) {
            long threadID = Thread.currentThread().getId();
            System.out.printf("JAVA CLIENT STUB: client read on thread %d%n", threadID);
        }
        try {
            // The 4-byte length tells how many bytes follow; with a header of 12, a 12-byte buffer
            // is filled and parsed.
            int headerSize = m_in.readInt();
            if (doOutput()) {
                System.out.printf("JAVA CLIENT STUB: Read header for response, size: %d%n", headerSize);
            }

            if (doOutput()) {
                System.out.println("JAVA CLIENT STUB: About to read from stream.");
            }

            byte[] messageBuf = new byte[headerSize];
            // readFully blocks until the buffer is full, and throws EOFException if the stream
            // ends first.
            m_in.readFully(messageBuf);

            if (doOutput()) {
                System.out.println("JAVA CLIENT STUB: Read from stream.");
            }

            Response response = Response.parseFrom(messageBuf);

            if (doOutput()) {
                System.out.println("JAVA CLIENT STUB: Parsed response.");
            }

            return response;
        }
        catch(IOException e){
            System.out.printf("JAVA CLIENT STUB: Exception trying to read message: %s%n", e);
            close();
            throw(e);
        }
    }

    /**
     * Must be called only after a connection has set the streams; before that m_out is null and
     * doWrite fails with a NullPointerException.
     */
    private Response sendAndReceive(MessageLite message) throws IOException{
        Response response = null;
        try {
            // Keep each request's write and read together.
            synchronized(this) {
                doWrite(message);
                response = doRead();
            }
        }
        catch(IOException e){
            throw(e);
        }

        return response;
    }
}
