/*
 * Stand-in for the FLEXlm client library and its license server: a license server that grants
 * nothing, so every checkout is refused with the major code that the license path gives.
 */
package com.macrovision.flexlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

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
 * <li>-15 for a server, from "port@host" or the file's "SERVER host hostid [port]" line: there is
 * none to connect to.</li>
 * </ul>
 */
public class License {

    /** Major codes of the refusals. */
    public static final int NO_LICENSE_FILE = -1;
    public static final int NO_SUCH_FEATURE = -5;
    public static final int BAD_SIGNATURE = -8;
    public static final int CANNOT_CONNECT = -15;

    /** Minor codes: where the refusal arose. */
    static final int MINOR_SPECIFIER = 1;
    static final int MINOR_PATH = 2;
    static final int MINOR_FILE = 3;
    static final int MINOR_FEATURE = 4;
    static final int MINOR_SIGNATURE = 5;
    static final int MINOR_CONNECT = 8;

    public static final int DEFAULT_PORT = 27000;

    private final FeatureSpecifier feature;
    private final String licensePath;
    private final LicenseCallback callback;
    private final Heartbeat heartbeat;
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
        this.heartbeat = new Heartbeat(this, connectionData);
        if (connectionData != null) {
            connectionData.initHeartbeat(heartbeat);
        }
    }

    /**
     * No queue is kept: nothing is ever granted.
     */
    public void setQueueMode(int mode) {
    }

    /**
     * Asks for count licenses of the feature. Never granted: the refusal is told to the callback
     * and then thrown.
     *
     * @throws FlexlmException always, with the major code of the refusal
     */
    public boolean checkout(int count) throws FlexlmException {
        final FlexlmException fe = refusal();
        lastMajor = fe.getMajor();
        if (callback != null) {
            callback.checkoutRefused(feature.getName(), fe);
        }
        throw fe;
    }

    /**
     * Gives back the licenses held; none are ever held, so it does nothing.
     */
    public void checkin() throws FlexlmException {
    }

    /**
     * @return the major code of the last refused checkout, 0 before the first
     */
    int getLastMajor() {
        return lastMajor;
    }

    private FlexlmException refusal() {
        final int at = licensePath.indexOf('@');
        if (at >= 0 && licensePath.substring(0, at).matches("\\d*")) {
            return noServer(licensePath.substring(0, at), licensePath.substring(at + 1));
        }
        return readLicenseFile(new File(licensePath));
    }

    private FlexlmException readLicenseFile(File file) {
        if (!file.isFile()) {
            return new FlexlmException("Cannot find license file " + file.getPath() + ".", NO_LICENSE_FILE, MINOR_FILE);
        }
        boolean hasFeature = false;
        String serverHost = null;
        String serverPort = "";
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
                        serverPort = words[3].toUpperCase().startsWith("PORT=") ? words[3].substring(5) : words[3];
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
        return noServer(serverPort, serverHost);
    }

    /**
     * @param port the port given, empty for the default
     */
    private static FlexlmException noServer(String port, String host) {
        // Unlike FLEXlm, which tries the ports 27000 to 27009 when a server is given without a
        // port, this stub only names 27000 in the message and tries no port at all.
        return new FlexlmException("Cannot connect to license server " + (port.length() == 0 ? "" + DEFAULT_PORT : port)
                                   + "@" + host + ".", CANNOT_CONNECT, MINOR_CONNECT);
    }
}
