// Example caller of the dispatch library: starts xrcserver (the stand-in of stubs/ when that is
// first on the PATH), runs one session and dispatches each remaining argument as a message.
// Usage: Example <session name> <output folder> <message>...

import com.ellarel.dispatch.Client;
import com.google.protobuf.StringValue;

import ui.dispatch.pb.Dispatch;

public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: Example <session name> <output folder> <message>...");
            return;
        }
        // CM_ALWAYS_START_NEW_SERVER makes this client start its own server rather than join one,
        // so the connect ID printed next is the server's port over TCP, as ServerTest checks.
        Client client = new Client(Client.ConnectMode.CM_ALWAYS_START_NEW_SERVER, 0, false);
        System.out.printf("EXAMPLE: connect ID %s%n", client.startServerAndConnect());
        System.out.printf("EXAMPLE: server version %s%n", client.getVersion().getVersion());

        // The two file paths are built from the arguments: session run1 and folder out give
        // out/run1.json, which the client writes, and out/run1_server.txt, which SERVER_ONLY
        // leaves to the server.
        Dispatch.Session session = client.startSession(Dispatch.Session.newBuilder()
            .setName(args[0])
            .addOutputFiles(Dispatch.File.newBuilder()
                            .setPath(args[1] + "/" + args[0] + ".json")
                            .setType(Dispatch.File.Type.JSON)
                            .setMode(Dispatch.File.Mode.CLIENT_ONLY))
            .addOutputFiles(Dispatch.File.newBuilder()
                            .setPath(args[1] + "/" + args[0] + "_server.txt")
                            .setType(Dispatch.File.Type.TEXT_PROTOBUF)
                            .setMode(Dispatch.File.Mode.SERVER_ONLY))
            .build());
        System.out.printf("EXAMPLE: session uuid %s%n", session.getUuid());

        // Arguments from index 2 on are the messages, since 0 and 1 hold the session name and
        // folder; each is wrapped as a StringValue and sent to this session by uuid.
        for (int i = 2; i < args.length; i++) {
            Dispatch.Response response = client.dispatchMessage(StringValue.of(args[i]), session.getUuid());
            System.out.printf("EXAMPLE: dispatched '%s': %s%n", args[i], response.getType());
        }
        // Has the server write its files for the session; getSession then prints the server's own
        // copy of it.
        client.writeOutput(session);
        System.out.printf("EXAMPLE: wrote output; server's session:%n%s", client.getSession(session));
        // The session is stopped while the server still runs, and close comes last, after
        // stopServer.
        client.stopSession(session);
        System.out.printf("EXAMPLE: stopServer %b%n", client.stopServer());
        System.out.printf("EXAMPLE: close %b%n", client.close());
    }
}
