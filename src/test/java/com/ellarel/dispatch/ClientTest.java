/*
 * Checks the client's local output with no server at all. A client built with CM_NEVER_CONNECT
 * starts a session by itself, and the messages dispatched to it are appended to its files in
 * length-delimited binary, text and JSON form. The second test builds an OutputMgr directly for
 * each client mode and reports which of three files, one per file mode, it opens. JUnit gives each
 * test a fresh temporary folder in m_dir, and file() resolves names against it.
 */
package com.ellarel.dispatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ui.dispatch.pb.Dispatch;
import ui.dispatch.pb.Dispatch.File.Mode;
import ui.dispatch.pb.Dispatch.File.Type;
import ui.dispatch.pb.Dispatch.Session;

// Jobs that need no server: a client that is not connected keeps its sessions' files locally.
class ClientTest {
    @TempDir
    Path m_dir;

    /**
     * An empty name stays an empty path instead of resolving to the folder itself. The first test
     * uses it for a JSON file with no path and still expects the other three files to be written.
     */
    Dispatch.File file(String name, Type type, Mode mode) {
        return Dispatch.File.newBuilder().setPath(name.isEmpty() ? "" : m_dir.resolve(name).toString())
            .setType(type).setMode(mode).build();
    }

    @Test
    void unconnectedSessionWritesEachFormat() throws Exception {
        // CM_NEVER_CONNECT keeps the client off any server, so startSession fills in the uuid and
        // this process's pid itself.
        Client client = new Client(Client.ConnectMode.CM_NEVER_CONNECT, 0, false);
        // out.txt is LOCAL_IF_NO_CONNECT, which an unconnected client opens as it does
        // CLIENT_ONLY, as opened() below also shows.
        Session session = client.startSession(Session.newBuilder().setName("local")
            .addOutputFiles(file("out.pb", Type.BINARY_PROTOBUF, Mode.CLIENT_ONLY))
            .addOutputFiles(file("", Type.JSON, Mode.CLIENT_ONLY))
            .addOutputFiles(file("out.txt", Type.TEXT_PROTOBUF, Mode.LOCAL_IF_NO_CONNECT))
            .addOutputFiles(file("out.json", Type.JSON, Mode.CLIENT_ONLY))
            .build());
        assertFalse(session.getUuid().isEmpty());
        assertEquals(ProcessHandle.current().pid(), session.getPid());

        Dispatch.Status first = Dispatch.Status.newBuilder().setCode(1).build();
        Dispatch.Status second = Dispatch.Status.newBuilder().setCode(2).build();
        // No default session yet: a message without a uuid goes nowhere.
        assertNull(client.dispatchMessage(second, null));
        // The message is written, since it appears first in every file, yet the call still returns
        // null: an unconnected client has no Response to give.
        assertNull(client.dispatchMessage(first, session.getUuid()));
        // From here a null uuid means this session, so second is written after first.
        client.setSessionUUID(session.getUuid());
        client.dispatchMessage(second, null);
        // After stopSession the last dispatch, with an empty uuid, adds nothing: each expected
        // file holds only codes 1 and 2.
        client.stopSession(session);
        client.dispatchMessage(first, "");

        // The binary file must match the two messages as writeDelimitedTo writes them, each
        // preceded by its varint length.
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        first.writeDelimitedTo(binary);
        second.writeDelimitedTo(binary);
        assertArrayEquals(binary.toByteArray(), Files.readAllBytes(m_dir.resolve("out.pb")));
        assertEquals("code: 1\ncode: 2\n", Files.readString(m_dir.resolve("out.txt")));
        // Each JSON entry is the printer's two-space-indented object inside <ENTRY> tags, with a
        // newline after each closing tag.
        assertEquals("<ENTRY>\n{\n  \"code\": 1\n}</ENTRY>\n<ENTRY>\n{\n  \"code\": 2\n}</ENTRY>\n",
                     Files.readString(m_dir.resolve("out.json")));
    }

    @Test
    void outputFilesFollowClientMode() {
        // A server opens SERVER_ONLY and LOCAL_IF_NO_CONNECT files, a connected client only
        // CLIENT_ONLY, and an unconnected client CLIENT_ONLY plus LOCAL_IF_NO_CONNECT.
        assertEquals(Set.of("LOCAL_IF_NO_CONNECT", "SERVER_ONLY"), opened(OutputMgr.ClientMode.OM_SERVER));
        assertEquals(Set.of("CLIENT_ONLY"), opened(OutputMgr.ClientMode.OM_CONNECTED_CLIENT));
        assertEquals(Set.of("CLIENT_ONLY", "LOCAL_IF_NO_CONNECT"), opened(OutputMgr.ClientMode.OM_UNCONNECTED_CLIENT));
    }

    /**
     * Adds one session of three JSON files named <clientMode>/<mode>, one per file mode. It then
     * reduces each key of m_localStreams, a path, to its file name, so the result names the modes
     * whose files were opened. The session uuid is the mode name, which is what removeSession is
     * given afterwards.
     */
    Set<String> opened(OutputMgr.ClientMode clientMode) {
        OutputMgr outputMgr = new OutputMgr(clientMode);
        Session.Builder builder = Session.newBuilder().setUuid(clientMode.name());
        for (Mode mode : List.of(Mode.CLIENT_ONLY, Mode.SERVER_ONLY, Mode.LOCAL_IF_NO_CONNECT)) {
            builder.addOutputFiles(file(clientMode + "/" + mode, Type.JSON, mode));
        }
        outputMgr.addSession(builder.build());
        Set<String> result = new TreeSet<String>();
        for (String path : outputMgr.m_localStreams.keySet()) {
            result.add(Path.of(path).getFileName().toString());
        }
        outputMgr.removeSession(clientMode.name());
        return result;
    }
}
