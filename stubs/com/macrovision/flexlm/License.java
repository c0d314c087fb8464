/*
 * Stand-in for the FLEXlm client library and its license server: a license server that grants
 * nothing, so every checkout is refused with the major code that the license path gives.
 */
package com.macrovision.flexlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * One feature to be checked out from a license file or a license server.
 * <p>
 * The license path is either "port@host" (an empty port means 27000) or the path of a license
 * file. A checkout is refused with:
 * <ul>
 * <li>-1 when the license file does not exist or cannot be read;</li>
 * <li>-5 when the file has no FEATURE or INCREMENT line for the feature;</li>
 * <li>-8 when the feature is uncounted (the file has no SERVER line): its signature cannot be
 * checked, since this library holds no vendor key;</li>
 * <li>for a server, from "port@host" or the file's "SERVER host hostid [port]" line: -14 when the
 * host name does not resolve, -15 when nothing accepts a connection at host:port, -4 when
 * something does (it grants no license). Only loopback addresses are connected to; any other
 * host gets -15 at once.</li>
 * </ul>
 */
public class License {

    /** Major codes of the refusals. */
    public static final int NO_LICENSE_FILE = -1;
    public static final int NO_LICENSE_AVAILABLE = -4;
    public static final int NO_SUCH_FEATURE = -5;
    public static final int BAD_SIGNATURE = -8;
    public static final int UNKNOWN_HOST = -14;
    public static final int CANNOT_CONNECT = -15;

    /** Minor codes: where the refusal arose. */
    static final int MINOR_SPECIFIER = 1;
    static final int MINOR_PATH = 2;
    static final int MINOR_FILE = 3;
    static final int MINOR_FEATURE = 4;
    static final int MINOR_SIGNATURE = 5;
    static final int MINOR_HOST = 6;
    static final int MINOR_NOT_LOOPBACK = 7;
    static final int MINOR_CONNECT = 8;
    static final int MINOR_SERVER = 9;

    public static final int DEFAULT_PORT = 27000;

    /** Longest wait for a connection, in milliseconds. */
    private static final int CONNECT_TIMEOUT = 2000;

    private final FeatureSpecifier feature;
    private final String licensePath;
    private final LicenseCallback callback;
    private final ConnectionDataAdapter connectionData;
    private final Heartbeat heartbeat;
    private int queueMode;
    private int checkedOut;
    private int lastMajor;

    /**
     * @throws FlexlmException -5 without a feature, -1 without a license path, or what the
     *             connection data throws from initHeartbeat
     */
    public License(FeatureSpecifier feature, String licensePath, LicenseCallback callback,
                   ConnectionDataAdapter connectionData) throws FlexlmException {
        if (feature == null) {
            throw new FlexlmException("No feature given.", NO_SUCH_FEATURE, MINOR_SPECIFIER);
        }
        if (licensePath == null || licensePath.trim().length() == 0) {
            throw new FlexlmException("No license file or license server given.", NO_LICENSE_FILE, MINOR_PATH);
        }
        this.feature = feature;
        this.licensePath = licensePath.trim();
        this.callback = callback;
        this.connectionData = connectionData;
        this.heartbeat = new Heartbeat(this, connectionData);
        if (connectionData != null) {
            connectionData.initHeartbeat(heartbeat);
        }
    }

    public void setQueueMode(int mode) {
        queueMode = mode;
    }

    /**
     * Asks for count licenses of the feature. Never granted: the refusal is told to the callback
     * and then thrown.
     *
     * @throws FlexlmException always, with the major code of the refusal
     */
    public boolean checkout(int count) throws FlexlmException {
        final FlexlmException fe = refusal(count);
        lastMajor = fe.getMajor();
        if (callback != null) {
            callback.checkoutRefused(feature.getName(), fe);
        }
        throw fe;
    }

    /**
     * Gives back the licenses held; with none held (always, here) it does nothing.
     */
    public void checkin() throws FlexlmException {
        if (checkedOut == 0) {
            return;
        }
        checkedOut = 0;
    }

    int getCheckedOut() {
        return checkedOut;
    }

    /**
     * @return the major code of the last refused checkout, 0 before the first
     */
    int getLastMajor() {
        return lastMajor;
    }

    private FlexlmException refusal(int count) {
        final int at = licensePath.indexOf('@');
        if (at >= 0 && licensePath.substring(0, at).matches("\\d*")) {
            final String port = licensePath.substring(0, at);
            return askServer(licensePath.substring(at + 1),
                             port.length() == 0 ? DEFAULT_PORT : parsePort(port), count);
        }
        return readLicenseFile(new File(licensePath), count);
    }

    private FlexlmException readLicenseFile(File file, int count) {
        if (!file.isFile()) {
            return new FlexlmException("Cannot find license file " + file.getPath() + ".", NO_LICENSE_FILE, MINOR_FILE);
        }
        boolean hasFeature = false;
        String serverHost = null;
        int serverPort = DEFAULT_PORT;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            StringBuilder entry = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // a trailing backslash continues the entry on the next line
                if (line.endsWith("\\")) {
                    entry.append(line, 0, line.length() - 1).append(' ');
                    continue;
                }
                entry.append(line);
                final String[] words = entry.toString().trim().split("\\s+");
                entry.setLength(0);
                if (words.length < 2 || words[0].startsWith("#")) {
                    continue;
                }
                final String keyword = words[0].toUpperCase();
                if ((keyword.equals("FEATURE") || keyword.equals("INCREMENT")) && words[1].equals(feature.getName())) {
                    hasFeature = true;
                } else if (keyword.equals("SERVER") && serverHost == null) {
                    serverHost = words[1];
                    if (words.length > 3) {
                        final String port = words[3].toUpperCase().startsWith("PORT=") ? words[3].substring(5) : words[3];
                        serverPort = parsePort(port);
                    }
                }
            }
        } catch (IOException e) {
            return new FlexlmException("Cannot read license file " + file.getPath() + ": " + e.getMessage(), NO_LICENSE_FILE, MINOR_FILE);
        }
        if (!hasFeature) {
            return new FlexlmException("No feature " + feature.getName() + " in license file " + file.getPath() + ".", NO_SUCH_FEATURE, MINOR_FEATURE);
        }
        if (serverHost == null) {
            return new FlexlmException("The signature of feature " + feature.getName() + " in license file " + file.getPath()
                                       + " cannot be checked: no vendor key.", BAD_SIGNATURE, MINOR_SIGNATURE);
        }
        return askServer(serverHost, serverPort, count);
    }

    /**
     * @return -1 for a port that is not a number, which no connection can be made to
     */
    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private FlexlmException askServer(String host, int port, int count) {
        final String server = port + "@" + host;
        final InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return new FlexlmException("Unknown license server host " + host + ".", UNKNOWN_HOST, MINOR_HOST);
        }
        InetAddress loopback = null;
        for (InetAddress address : addresses) {
            if (address.isLoopbackAddress()) {
                loopback = address;
                break;
            }
        }
        if (loopback == null) {
            return new FlexlmException("Cannot connect to license server " + server + ": not a loopback address.",
                                       CANNOT_CONNECT, MINOR_NOT_LOOPBACK);
        }
        if (port < 1 || port > 65535) {
            return new FlexlmException("Cannot connect to license server " + server + ": bad port.", CANNOT_CONNECT, MINOR_CONNECT);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(loopback, port), connectTimeout());
        } catch (IOException e) {
            return new FlexlmException("Cannot connect to license server " + server + ": " + e.getMessage(),
                                       CANNOT_CONNECT, MINOR_CONNECT);
        }
        return new FlexlmException("License server " + server + " grants no license of feature " + feature
                                   + " (" + count + " asked for).", NO_LICENSE_AVAILABLE, MINOR_SERVER);
    }

    private int connectTimeout() {
        final int seconds = connectionData == null ? 0 : connectionData.getServerTimeout();
        return seconds > 0 ? Math.min(seconds * 1000, CONNECT_TIMEOUT) : CONNECT_TIMEOUT;
    }
}
