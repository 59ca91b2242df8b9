// Stand-in for the rule check server xrcserver, a host program that can't be had here. It plays
// the server's side of the wire format for the dispatch client: framed Request and Response
// messages over TCP on loopback and over named pipes. Started by stubs/xrcserver.

import com.ellarel.dispatch.SyncFifo;
import com.google.protobuf.Any;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ui.dispatch.pb.Dispatch;
import ui.dispatch.pb.Dispatch.Request;
import ui.dispatch.pb.Dispatch.Response;
import ui.dispatch.pb.Dispatch.Session;

public class XrcServer {
    public static final String VERSION = "xrcserver stand-in 1.0";

    // Arguments as ServerHandle passes them: port, "0" (ignored), uuid, then "-v" when verbose.
    public static void main(String[] args) throws Exception {
        XrcServer server = new XrcServer(args[2], args.length > 3 && args[3].equals("-v"));
        server.run(Integer.parseInt(args[0]));
    }

    public XrcServer(String token, boolean verbose) {
        m_token   = token;
        m_verbose = verbose;
    }

    void run(int port) throws Exception {
        m_listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(this::cleanUp));
        Path mainFifo = makeFifo(SyncFifo.MAIN_FIFO_PREFIX + m_token);
        new Thread(() -> serveMainFifo(mainFifo)).start();
        System.out.printf("XRCSERVER STUB: listening on port %d and fifo %s%n", port, mainFifo);

        // Each connection is served on its own thread until the listener is closed.
        while (!m_listener.isClosed()) {
            try {
                Socket socket = m_listener.accept();
                new Thread(() -> {
                    try {
                        serve(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        System.err.printf("XRCSERVER STUB: socket failed: %s%n", e);
                    }
                }).start();
            } catch (IOException e) {
                if (!m_listener.isClosed()) {
                    System.err.printf("XRCSERVER STUB: accept failed: %s%n", e);
                }
            }
        }
    }

    // Each framed START_SESSION on the main fifo carries a connect token in its session uuid; the
    // pair "<prefix><token>_1" (answers) and "_0" (requests) is made and served for it.
    void serveMainFifo(Path mainFifo) {
        while (true) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(mainFifo.toFile()))) {
                Request request;
                while ((request = readRequest(in)) != null) {
                    String token = request.getSession().getUuid();
                    Path wpath = makeFifo(SyncFifo.FIFO_PREFIX + token + "_1");
                    Path rpath = makeFifo(SyncFifo.FIFO_PREFIX + token + "_0");
                    // The client opens _1 before _0, so they are opened in that order here too.
                    new Thread(() -> {
                        try {
                            OutputStream out = new FileOutputStream(wpath.toFile());
                            serve(new FileInputStream(rpath.toFile()), out);
                        } catch (IOException e) {
                            System.err.printf("XRCSERVER STUB: fifo pair %s failed: %s%n", token, e);
                        }
                    }).start();
                }
            } catch (IOException e) {
                System.err.printf("XRCSERVER STUB: main fifo failed: %s%n", e);
                return;
            }
        }
    }

    // Returns null when the writer has closed its end.
    Request readRequest(DataInputStream in) throws IOException {
        int size;
        try {
            size = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] buf = new byte[size];
        in.readFully(buf);
        return Request.parseFrom(buf);
    }

    void serve(InputStream input, OutputStream output) throws IOException {
        try (DataInputStream in = new DataInputStream(input);
             DataOutputStream out = new DataOutputStream(output)) {
            Request request;
            while ((request = readRequest(in)) != null) {
                if (m_verbose) {
                    System.out.printf("XRCSERVER STUB: %s request%n%s", request.getType(), request);
                }
                Response response = answer(request);
                out.writeInt(response.getSerializedSize());
                response.writeTo(out);
                out.flush();
                if (m_listener.isClosed()) {
                    System.exit(0);
                }
            }
        }
    }

    synchronized Response answer(Request request) {
        Session session = request.getSession();
        String uuid = session.getUuid();
        switch (request.getType()) {
        case EXCHANGE_TOKEN :
            return request.getExchangeToken().getToken().equals(m_token) ? status(0) : error(1);
        case GET_VERSION :
            return Response.newBuilder()
                .setVersion(Dispatch.Version.newBuilder().setVersion(VERSION))
                .build();
        case START_SESSION :
            if (uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString();
            }
            m_sessions.put(uuid, session.toBuilder().setUuid(uuid).build());
            m_messages.put(uuid, new ArrayList<Any>());
            return Response.newBuilder().setSession(Session.newBuilder().setUuid(uuid)).build();
        case STOP_SERVER :
            if (!request.getExchangeToken().getToken().equals(m_token)) {
                return error(1);
            }
            // Listener and fifos go before the answer; serve exits once it is written.
            cleanUp();
            return status(0);
        default :
            break;
        }

        if (!m_sessions.containsKey(uuid)) {
            return error(2);
        }
        switch (request.getType()) {
        case GET_SESSION :
            return Response.newBuilder().setSession(m_sessions.get(uuid)).build();
        case STOP_SESSION :
            m_sessions.remove(uuid);
            m_messages.remove(uuid);
            return status(0);
        case RESET_SESSION :
            m_messages.get(uuid).clear();
            return status(0);
        case EXTENSION_MESSAGE :
            m_messages.get(uuid).add(request.getPayload());
            return status(0);
        case WRITE_OUTPUT :
            return writeOutput(m_sessions.get(uuid));
        default :
            return error(3);
        }
    }

    // Writes the session's kept messages, as text, to the files whose mode a server writes.
    Response writeOutput(Session session) {
        StringBuilder text = new StringBuilder();
        for (Any message : m_messages.get(session.getUuid())) {
            text.append(message.toString());
        }
        for (Dispatch.File outputFile : session.getOutputFilesList()) {
            if (outputFile.getMode() == Dispatch.File.Mode.CLIENT_ONLY) continue;
            try {
                Path path = Paths.get(outputFile.getPath()).toAbsolutePath();
                Files.createDirectories(path.getParent());
                Files.writeString(path, text);
            } catch (IOException e) {
                System.err.printf("XRCSERVER STUB: failed to write '%s': %s%n", outputFile.getPath(), e);
                return error(4);
            }
        }
        return status(0);
    }

    Response status(int code) {
        return Response.newBuilder().setStatus(Dispatch.Status.newBuilder().setCode(code)).build();
    }

    Response error(int code) {
        return status(code).toBuilder().setType(Response.ResponseType.ERROR_RESPONSE).build();
    }

    synchronized Path makeFifo(String name) throws IOException {
        try {
            if (new ProcessBuilder("mkfifo", name).inheritIO().start().waitFor() != 0) {
                throw new IOException("mkfifo failed for " + name);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Path path = Paths.get(name);
        m_fifos.add(path);
        return path;
    }

    synchronized void cleanUp() {
        try {
            m_listener.close();
        } catch (IOException e) {
            System.err.printf("XRCSERVER STUB: failed to close listener: %s%n", e);
        }
        for (Path path : m_fifos) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                System.err.printf("XRCSERVER STUB: failed to remove fifo %s: %s%n", path, e);
            }
        }
        m_fifos.clear();
    }

    private String     m_token;
    private boolean    m_verbose;
    private ServerSocket m_listener;
    private List<Path> m_fifos = new ArrayList<Path>();
    private HashMap<String, Session>   m_sessions = new HashMap<String, Session>();
    private HashMap<String, List<Any>> m_messages = new HashMap<String, List<Any>>();
}
