/*
 * Finds the server executable, launches it as a child process with a port, a literal 0 and a
 * session UUID as arguments, and keeps the Process so that stop can destroy it. start searches the
 * RDI_BINROOT roots and then the RDI_APPROOT roots for a platform-specific binary, and falls back
 * to the bare executable name. execute builds the ProcessBuilder, strips Java launcher variables
 * from the inherited environment and sends the child's output to this process's console. A verbose
 * flag, set through setVerbose, adds progress messages and passes -v to the server.
 */
package com.ellarel.dispatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

// ServerHandle manages the server process.

public class ServerHandle {

    /**
     * Always returns 0, whether or not the server was found or started; launch failures are only
     * printed to standard error.
     */
    public int start(String uuid, int port) {
        String serverPath;
        String binroot    = System.getenv().getOrDefault("RDI_BINROOT", "");
        String approot    = System.getenv().getOrDefault("RDI_APPROOT", "");
        String platform   = System.getenv().getOrDefault("RDI_PLATFORM", "");
        String opt_ext    = System.getenv().getOrDefault("RDI_OPT_EXT", "");

        String ext = isWindows() ? ".exe" : "";
        // Separator for the multi-entry root variables, following the platform's PATH convention.
        String sep = isWindows() ? ";" : ":";

        serverPath = "";
        // The search runs only when both platform and opt_ext are set and at least one root is
        // set. Example on Linux with RDI_BINROOT=/a:/b, RDI_PLATFORM=lnx64 and RDI_OPT_EXT=.o: the
        // candidates are /a/unwrapped/lnx64.o/xrcserver and then /b/unwrapped/lnx64.o/xrcserver.
        if(!platform.isEmpty() && !opt_ext.isEmpty() &&
            (!binroot.isEmpty() || !approot.isEmpty())) {
            for (String pathRoot : binroot.split(sep)) {
                String candidate = pathRoot + "/unwrapped/" + platform + opt_ext + "/" + ServerHandle.EXEC_NAME + ext;
                File exePath = new File(candidate);
                if(exePath.exists() && !exePath.isDirectory()) {
                    serverPath = candidate;
                    break;
                }
            }
            if(serverPath.isEmpty() && approot != null) {
                for (String pathRoot : approot.split(sep)) {
                    // Under an app root the binary sits one level deeper, in bin/unwrapped.
                    String candidate = pathRoot + "/bin/unwrapped/" + platform + opt_ext + "/" + ServerHandle.EXEC_NAME + ext;
                    File exePath = new File(candidate);
                    if(exePath.exists() && !exePath.isDirectory()) {
                        serverPath = candidate;
                        break;
                    }
                }
            }
        }
        if (serverPath.isEmpty()) {
            // With no candidate found, the bare name is left for the operating system to resolve
            // when the process starts.
            serverPath = ServerHandle.EXEC_NAME + ext;
        }
        if (isVerbose()) {
            System.out.printf("ServerHandle: Constructed path to server: %s%n", serverPath);
        }
        // Arguments are positional: executable, port, the literal 0, then the UUID; -v is appended
        // last when verbose.
        List<String> command = new ArrayList<>(Arrays.asList(serverPath,
                                                             Integer.toString(port),
                                                             "0",
                                                             uuid));
        if (isVerbose()) {
            System.out.printf("ServerHandle: Getting ready to start server%n" +
                              "\tuuid: %s%n" +
                              "\tport: %d%n",
                              uuid,
                              port);

            command.add("-v");
        }
        try {
            // Null workDir and env mean the child runs in the current directory with this
            // process's environment, minus the launcher variables removed in execute.
            execute(null, null, command);
        } catch (Exception e) {
            System.err.printf("ServerHandle: exception while starting server: %s%n",
                              e);
        }
        return 0;
    }


    public void stop() {
        if(m_process != null) {
            // destroy asks the process to end and does not wait for it; clearing the field makes a
            // second stop do nothing.
            m_process.destroy();
            m_process = null;
        }
        return;
    }


    public void execute(File workDir, Map<String, String> env, List<String> cmdArray)
        throws ExecutionException, CancellationException {
        String cmdStr = String.join(" ", cmdArray);
        try {
            if (cmdArray == null) {
                throw new ExecutionException(new NullPointerException
                                             ("Command cannot be null"));
            }
            // ProcessBuilder passes each list element as one argument, so paths with spaces need
            // no quoting; cmdStr is used only in messages.
            ProcessBuilder pbuilder = new ProcessBuilder(cmdArray);

            if (workDir != null) {
                pbuilder.directory(workDir);
            }

            Map<String, String> curEnv = pbuilder.environment();
            if (env != null) {
                // A supplied env replaces the inherited environment entirely instead of adding to
                // it.
                curEnv.clear();
                curEnv.putAll(env);
            } else { // Reset Java Env
                String[] envRestart = {"RDI_START_FROM_JAVA",
                                       "RDI_JAVAARGS",
                                       "RDI_JAVALAUNCH",
                                       "RDI_JAVA_PLATFORM",
                                       "_",
                                       "RDI_PROG",
                                       "RDI_EXECCLASS"};
                for (String entry : envRestart) {
                    if (curEnv.containsKey(entry)) {
                        curEnv.remove(entry);
                    }
                }
            }
            // Merging stderr into stdout and inheriting stdout sends all server output to this
            // process's console, so no pipe has to be drained by this class.
            pbuilder.redirectErrorStream(true);
            pbuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);

            if (isVerbose()) {
                System.out.printf("ServerHandler: About to start with command line:\n" +
                                  "%s\n", cmdStr);
            }
            // Each call replaces m_process, so stop acts only on the most recently started
            // process.
            m_process = pbuilder.start();
            if (isVerbose()) {
                System.out.println("ServerHandle: Server execution started.");
            }
        } catch(Exception e) {
            // Every failure, including the null command, is rethrown wrapped in an
            // ExecutionException whose message carries the command line.
            throw new ExecutionException("Error occurred executing the command: " + cmdStr, e);
        }
    }

    private boolean m_verbose = false;

    public void setVerbose(boolean verbose) {
        m_verbose = verbose;
        return;
    }

    boolean isVerbose() {
        return m_verbose;
    }

    private Process m_process = null;

    public static final String EXEC_NAME  = "xrcserver";

    public static boolean isWindows() {
        // A substring test on the os.name property, so any Windows variant matches.
        return (System.getProperty("os.name").contains("Windows"));
    }

}
