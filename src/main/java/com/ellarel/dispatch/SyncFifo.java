/*
 * Opens a pair of named pipes to a server through a handshake and exposes them as data streams.
 * The constructor first writes a START_SESSION request carrying a random token to the server's
 * main pipe, as a 4-byte size followed by the protobuf bytes. It then polls for two pipes named
 * after that token and opens one for reading and one for writing. Both waits retry up to
 * CONNECT_RETRIES times with a doubling sleep; if the pipes never appear, the constructor returns
 * without streams and both getters throw.
 */
package com.ellarel.dispatch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import ui.dispatch.pb.Dispatch;

// This is the synchronous java fifo wrapper.

public class SyncFifo {
    public SyncFifo(String mainFifoName,
                    boolean verbose)
        throws Exception {
        m_mainFifoName = mainFifoName;
        // A random UUID makes the reply pipe names unique to this client, so several clients can
        // connect through one main pipe.
        m_connectToken = UUID.randomUUID().toString();
        m_verbose      = verbose;

        // Establish connection via the main fifo: write a start-session request carrying
        // a unique token, then wait for the read/write fifos named after that token.

        sendConnectRequest();

        // Names are FIFO_PREFIX + token + _1 for reading and _0 for writing; on Linux with token t
        // that gives /tmp/xrct_1 and /tmp/xrct_0.
        StringBuilder rfifoname = new StringBuilder(SyncFifo.FIFO_PREFIX)
            .append(m_connectToken)
            .append('_');
        StringBuilder wfifoname = new StringBuilder(rfifoname);
        rfifoname.append('1');
        wfifoname.append('0');

        // Sleeps are 160, 320, 640, 1280, 2560 and 5120 ms, about 10 s in total before the loop
        // gives up.
        long  sleepTime = SyncFifo.RETRY_PERIOD;
        Path  rpath    = Paths.get(rfifoname.toString());
        Path  wpath    = Paths.get(wfifoname.toString());
        for(int i = 0; i < SyncFifo.CONNECT_RETRIES; i++ ) {
            if(doOutput()) {
                System.out.printf("JAVA CLIENT SyncFifo: read/write connect attempt %d%n",
                                  i+1);
            }
            // The sleep comes before the check, so even a server that is already ready costs at
            // least one 160 ms wait.
            Thread.sleep(sleepTime);
            sleepTime <<= 1;
            // Both pipes must exist before either is opened. On POSIX systems opening a FIFO
            // blocks until the peer opens the other end, so these opens can also wait on the
            // server.
            if(Files.exists(rpath) && Files.exists(wpath)) {
                try {
                    if(doOutput()) {
                        System.out.printf("JAVA CLIENT SyncFifo: creating read stream for fifo %s%n",
                                          rfifoname.toString());

                        System.out.printf("JAVA CLIENT SyncFifo: creating write stream for fifo %s%n",
                                          wfifoname.toString());
                    }
                    m_inputStream  = new DataInputStream(new FileInputStream(rfifoname.toString()));
                    m_outputStream = new DataOutputStream(new FileOutputStream(wfifoname.toString()));
                    return;
                } catch(Exception e) {
                    // The read stream may be open if only the write open failed, so it is closed
                    // before the exception is rethrown to the caller.
                    if(m_inputStream != null) {
                        m_inputStream.close();
                    }
                    m_inputStream  = null;
                    m_outputStream = null;
                    System.err.printf("JAVA CLIENT SyncFifo: exception trying to connect to pipes: %s%n",
                                      e);
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    /**
     * Returns normally whether or not the request was written; after CONNECT_RETRIES failed
     * attempts the constructor still goes on to wait for the reply pipes.
     */
    void sendConnectRequest() throws InterruptedException {
        Dispatch.Session.Builder sessBuilder = Dispatch.Session.newBuilder();
        // The token serves as both UUID and name of the requested session, and the reply pipes are
        // looked up under that token.
        sessBuilder.setUuid(m_connectToken).setName(m_connectToken);

        Dispatch.Request.Builder reqBuilder = Dispatch.Request.newBuilder();
        reqBuilder.setType(Dispatch.Request.RequestType.START_SESSION)
            .setSession(sessBuilder);

        Dispatch.Request initReq = reqBuilder.build();
        long  sleepTime = SyncFifo.RETRY_PERIOD;
        Path  mainpath  = Paths.get(m_mainFifoName);
        for(int i = 0; i < SyncFifo.CONNECT_RETRIES; i++ ) {
            Thread.sleep(sleepTime);
            sleepTime <<= 1;
            if(doOutput()) {
                System.out.printf("JAVA CLIENT SyncFifo: client connect attempt %d to server fifo %s%n",
                                  i+1,
                                  m_mainFifoName);
            }

            // make sure main fifo is set up and ready to go:
            try {
                // isWritable checks only the path's permissions; opening a FIFO that has no reader
                // can still block or fail, and an IOException then leads to another retry.
                if(Files.exists(mainpath) && Files.isWritable(mainpath)) {
                    // The main fifo is opened only for this one connect message, and closed after
                    // it even when a write fails.
                    try (DataOutputStream os = new DataOutputStream(new FileOutputStream(m_mainFifoName))) {
                        // message size followed by the message bytes
                        if(doOutput()) {
                            System.out.printf("JAVA CLIENT SyncFifo: writing size %d%n",
                                              initReq.getSerializedSize());
                        }
                        // writeInt is big-endian, so a 30-byte request goes out as 00 00 00 1E
                        // followed by the 30 message bytes.
                        os.writeInt(initReq.getSerializedSize());
                        if(doOutput()) {
                            System.out.printf("JAVA CLIENT SyncFifo: writing message data, with token %s%n",
                                              m_connectToken);
                        }
                        initReq.writeTo(os);
                    }
                    if(doOutput()) {
                        System.out.println("JAVA CLIENT SyncFifo: initiated connection on rule service main fifo.");
                    }
                    return;
                } else if(doOutput()) {
                    System.out.printf("JAVA CLIENT SyncFifo: main fifo not available yet, will wait...%n");
                }
            } catch(IOException e) {
                // An IOException from the open or the writes is swallowed, and the loop retries
                // after the next, longer sleep.
                if(doOutput()) {
                    System.out.printf("JAVA CLIENT SyncFifo: failed to send init message to server fifo%n");
                }
            }
        }
    }

    public void setVerbose(boolean verbose) {
        m_verbose = verbose;
        return;
    }

    boolean isVerbose() {
        return m_verbose;
    }

    // This method returns true if the class should create any type of informational output.
    boolean doOutput() {
        return m_verbose;
    }

    // getInputStream() returns a DataInputStream if one has been connected; else it throws.
    public DataInputStream getInputStream() throws Exception {
        // The streams are null when the constructor's wait ran out, so this throw is how callers
        // learn that no connection formed.
        if(m_inputStream == null) {
            throw new Exception("Client has no connected read fifo");
        }
        return m_inputStream;
    }

    // getOutputStream() returns a DataOutputStream if one has been connected; else it throws.
    public DataOutputStream getOutputStream() throws Exception {
        // The constructor sets both streams or neither, so checking the read stream also covers
        // the write stream.
        if(m_inputStream == null) {
            throw new Exception("Client has no connected read fifo");
        }
        return m_outputStream;
    }

    /**
     * Shared by both connect loops; these are non-final statics, so changing them affects every
     * later SyncFifo.
     */
    static int  CONNECT_RETRIES = 6;
    /**
     * Initial sleep in milliseconds, doubled after each attempt.
     */
    static int  RETRY_PERIOD    = 160;

    private boolean     m_verbose = false;
    private String      m_mainFifoName;
    private String      m_connectToken;
    private DataInputStream   m_inputStream;
    private DataOutputStream  m_outputStream;

    /**
     * On Windows the prefix names a pipe in the local named-pipe namespace; elsewhere it is a file
     * path under /tmp.
     */
    public static String FIFO_PREFIX      = ServerHandle.isWindows() ? "\\\\.\\pipe\\xrc" : "/tmp/xrc";
    /**
     * Main pipe name is the prefix plus main, for example /tmp/xrcmain; the constructor takes its
     * main pipe name as a parameter rather than reading this field.
     */
    public static String MAIN_FIFO_PREFIX = SyncFifo.FIFO_PREFIX + "main";
}
