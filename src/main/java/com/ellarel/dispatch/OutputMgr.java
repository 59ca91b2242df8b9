/*
 * Maps the output files listed in each registered session onto local file streams, and writes each
 * message sent for that session into them in a format chosen by each file's type. addSession
 * stores the session under its UUID and opens a truncating stream for each file whose mode suits
 * the client locality given at construction. outputMessage looks the session up and writes to
 * those streams, and removeSession closes them and drops the session. Streams are keyed by file
 * path in one map shared by all sessions, so a path already open is not opened again for another
 * session.
 */
package com.ellarel.dispatch;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Vector;

import ui.dispatch.pb.Dispatch;

// OutputMgr manages the output files associated with a particular session. Before outputMessage is
// called for a session, addSession must have been called with that session.
public class OutputMgr {

    // client locality
    public enum ClientMode {
        OM_SERVER,
        OM_CONNECTED_CLIENT,
        OM_UNCONNECTED_CLIENT
    }

    /**
     * Fixed at construction; addSession uses it to decide which file modes get a local stream.
     */
    private ClientMode m_clientMode;

    public OutputMgr(ClientMode clientMode) {
        m_clientMode = clientMode;

        // Including default-valued fields makes JSON entries list fields even when they hold their
        // default values.
        m_jsonPrinter = JsonFormat.printer().includingDefaultValueFields();
        return;
    }


    // Closes any remaining file streams; removeSession() should normally be used instead.
    @Override
    protected void finalize() {
        // Keys are copied first because removeSession deletes from m_sessions, and removing
        // entries while iterating its keySet would throw ConcurrentModificationException.
        Vector<String> vect = new Vector<String>(m_sessions.size());
        for(String k : m_sessions.keySet()) {
            vect.addElement(k);
        }
        for(String uuid : vect) {
            removeSession(uuid);
        }
        return;
    }


    public void outputMessage(Message message,
                              String sessionUuid) {
        // Unknown UUIDs are ignored silently, so messages for a session never added, or already
        // removed, are dropped.
        if(!m_sessions.containsKey(sessionUuid)) return;

        Dispatch.Session session = m_sessions.get(sessionUuid);

        for(Dispatch.File outputFile : session.getOutputFilesList()) {
            String filename = outputFile.getPath();

            // if the file is not being mapped to the local file system, then do nothing.
            if(!m_localStreams.containsKey(filename)) continue;

            FileOutputStream stream = m_localStreams.get(filename);

            Dispatch.File.Type fileType = outputFile.getType();
            try {
                switch(fileType) {
                case BINARY_PROTOBUF :
                    // Each message is preceded by its varint length, so the messages stay apart.
                    message.writeDelimitedTo(stream);
                    break;
                case TEXT_PROTOBUF :
                    // Text-format messages are written back to back with no delimiter between
                    // them, using the platform default charset.
                    stream.write(message.toString().getBytes());
                    break;
                case JSON :
                    String msgJson = m_jsonPrinter.print(message);
                    // Each JSON object is wrapped in <ENTRY> and </ENTRY> lines so that
                    // consecutive multi-line objects can be told apart when the file is read.
                    stream.write("<ENTRY>\n".getBytes());
                    stream.write(msgJson.getBytes());
                    stream.write("</ENTRY>\n".getBytes());
                    break;
                default :
                    System.out.printf("WARNING: JAVA OutputMgr file type %s is not supported for local file write; filename: %s%n",
                                      fileType.toString(),
                                      filename);
                    // continue skips the flush below, since nothing was written for an unsupported
                    // type.
                    continue;
                }
                stream.flush();
            } catch (Exception e) {
                // A write failure on one file is reported, and the loop goes on to the session's
                // other files.
                System.err.printf("ERROR: JAVA OutputMgr encoutered exception writing to file '%s'. Exception: %s%n",
                                  filename,
                                  e);
            }
        }
        return;
    }


    void addSession(Dispatch.Session session) {
        String sessionUuid = session.getUuid();

        // Protobuf getters return an empty string rather than null for unset fields, so the empty
        // check is what rejects a session with no UUID.
        if(sessionUuid == null || sessionUuid.isEmpty()) {
            System.err.println("ERROR: JAVA OutputMgr addSession supplied session with no UUID.");
            return;
        }

        if(m_sessions.containsKey(sessionUuid)) {
            System.err.printf("ERROR: Java OutputMgr already has a session with UUID %s%n",
                              sessionUuid);
            return;
        }
        // The session is stored before its files are opened, so it stays registered even if every
        // file below is skipped or fails to open.
        m_sessions.put(sessionUuid, session);

        for (Dispatch.File outputFile : session.getOutputFilesList()) {
            String filename = outputFile.getPath();

            if(filename == null || filename.isEmpty()) {
                System.err.printf("ERROR: Java OutputMgr called with empty output file name for session with UUID %s%n",
                                  sessionUuid);
                continue;
            }
            // A path already open, for this or another session, is not opened twice. outputMessage
            // for either session then writes to the shared stream, and whichever session is
            // removed first closes it.
            if(m_localStreams.containsKey(filename)) {
                System.err.printf("ERROR: Java OutputMgr already has file stream for file %s%n",
                                  filename);
                continue;
            }
            Dispatch.File.Mode fileMode = outputFile.getMode();
            Path filePath;

            // skip files whose mode does not apply to this client locality
            switch (m_clientMode) {
            // A server opens every file except CLIENT_ONLY ones.
            case OM_SERVER :
            {
                if(fileMode == Dispatch.File.Mode.CLIENT_ONLY) continue;
            }
            break;
            case OM_CONNECTED_CLIENT :
            {
                // No break follows, so a connected client falls through and also skips SERVER_ONLY
                // files. It opens only files that are neither LOCAL_IF_NO_CONNECT nor SERVER_ONLY.
                if(fileMode == Dispatch.File.Mode.LOCAL_IF_NO_CONNECT) continue;
            }
            case OM_UNCONNECTED_CLIENT :
            {
                // An unconnected client skips only SERVER_ONLY files, so LOCAL_IF_NO_CONNECT and
                // CLIENT_ONLY files get local streams.
                if(fileMode == Dispatch.File.Mode.SERVER_ONLY) continue;
            }
            break;
            default :
                continue;
            }

            // The stream map stays keyed by the path as given, not by this absolute form, so
            // ./out/a.json and out/a.json count as different files.
            filePath = Paths.get(filename)
                .toAbsolutePath()
                .normalize();

            try {
                Path parent = filePath.getParent();
                if(!Files.exists(parent)) {
                    Files.createDirectories(parent);
                }
            } catch (IOException e) {
                System.err.printf("ERROR: Java OutputMgr failed to get or create directory for file '%s'. Exception: %s%n",
                                  filePath.toString(), e);
                continue;
            }
            try {
                // append=false truncates any existing file, so each addSession starts its files
                // empty.
                FileOutputStream stream = new FileOutputStream(filePath.toFile(), false);
                m_localStreams.put(filename, stream);
            } catch (Exception e) {
                System.err.printf("ERROR: Java OutputMgr unable to open file '%s' for writing. Exception: %s%n",
                                  filePath.toString(), e);
                continue;
            }
        }
        return;
    }


    public void removeSession(String sessionUuid) {
        if(!m_sessions.containsKey(sessionUuid)) {
            System.err.printf("ERROR: Java OutputMgr could not find session corresponding to UUID %s%n",
                              sessionUuid);
            return;
        }

        Dispatch.Session session = m_sessions.get(sessionUuid);

        for (Dispatch.File outputFile : session.getOutputFilesList()) {
            String filename = outputFile.getPath();
            if(!m_localStreams.containsKey(filename)) continue;

            FileOutputStream stream = m_localStreams.get(filename);
            try {
                stream.close();
            } catch (IOException e) {
                System.err.printf("ERROR: Java OutputMgr failed to close file '%s'. Exception: %s%n",
                                  filename, e);
            }
            // The entry is removed even when close fails, so a later addSession can open the path
            // again.
            m_localStreams.remove(filename);
        }
        m_sessions.remove(sessionUuid);

        return;
    }


    /**
     * Session UUID to session; filled by addSession and emptied by removeSession.
     */
    HashMap<String, Dispatch.Session> m_sessions = new HashMap<String,Dispatch.Session>();
    /**
     * File path as written in the session, mapped to its open stream; only files that passed the
     * mode check and opened successfully have an entry.
     */
    HashMap<String, FileOutputStream> m_localStreams = new HashMap<String,FileOutputStream>();

    JsonFormat.Printer m_jsonPrinter;
}
