/*
 * Stand-in for the vendor's license verification service (SOAP): a license server, so it refuses
 * every license and serial it is asked about, computing its answer from the request.
 */
package standin;

import com.tormevo.sanctuary.srs.v8.server.services.data.ClientLicenseInfo;
import com.tormevo.sanctuary.srs.v8.server.services.data.SimpleMachineInfo;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.LicenseVerificationResponse;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.LicenseVerificationServices;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.SerialVerificationInfo;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * Published with {@link Endpoint} at http://127.0.0.1:&lt;port&gt;/verification.
 * <ul>
 * <li>verifyLicense answers each license with no slip and code 40 (primary machine) or 46
 * (secondary machine), codes the client turns into a shutdown.</li>
 * <li>verifySerial answers each serial as not active.</li>
 * </ul>
 */
@WebService(endpointInterface = "com.tormevo.sanctuary.srs.v8.server.services.licenseverification.LicenseVerificationServices",
            targetNamespace = "http://licenseverification.services.server.v8.srs.sanctuary.tormevo.com/",
            serviceName = "LicenseVerificationServicesService",
            portName = "LicenseVerificationServicesPort")
public class LicenseVerificationServer implements LicenseVerificationServices {

    public static final int DEFAULT_PORT = 8085;

    /** Refusal codes for the license of a primary and of a secondary machine. */
    public static final int REFUSED_PRIMARY = 40;
    public static final int REFUSED_SECONDARY = 46;

    /**
     * @return the address the service is published at for the given port
     */
    public static String address(int port) {
        return "http://127.0.0.1:" + port + "/verification";
    }

    /**
     * Publishes the service on loopback; stop it with {@link Endpoint#stop()}.
     */
    public static Endpoint start(int port) {
        return Endpoint.publish(address(port), new LicenseVerificationServer());
    }

    /**
     * @param args the port, 8085 when none is given
     */
    public static void main(String[] args) throws InterruptedException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("License verification service stand-in at " + address(port));
        Thread.currentThread().join();
    }

    @Override
    public LicenseVerificationResponse[] verifyLicense(SimpleMachineInfo machineInfo, ClientLicenseInfo[] licenseInfo, String clientKey) {
        if (licenseInfo == null) {
            return new LicenseVerificationResponse[0];
        }
        final String host = machineInfo == null || machineInfo.getHostName() == null
                            ? "(unnamed)" : machineInfo.getHostName();
        final LicenseVerificationResponse[] responses = new LicenseVerificationResponse[licenseInfo.length];
        for (int i = 0; i < licenseInfo.length; i++) {
            final ClientLicenseInfo info = licenseInfo[i];
            final LicenseVerificationResponse response = new LicenseVerificationResponse();
            final String serial = info == null ? null : info.getSerialNumber();
            final boolean primary = info != null && info.isPrimary();
            response.setSerialNumber(serial);
            response.setErrorCode(primary ? REFUSED_PRIMARY : REFUSED_SECONDARY);
            response.setErrorDesc("The license server refused license " + serial + " on the "
                                  + (primary ? "primary" : "secondary") + " machine " + host + ".");
            responses[i] = response;
        }
        return responses;
    }

    @Override
    public SerialVerificationInfo[] verifySerial(String[] serials, String clientKey) {
        if (serials == null) {
            return new SerialVerificationInfo[0];
        }
        final SerialVerificationInfo[] infos = new SerialVerificationInfo[serials.length];
        for (int i = 0; i < serials.length; i++) {
            final SerialVerificationInfo info = new SerialVerificationInfo();
            info.setSerialNumber(serials[i]);
            info.setActive(false);
            infos[i] = info;
        }
        return infos;
    }
}
