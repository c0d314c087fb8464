/*
 * Declares a SOAP web service in RPC style with two batch operations, each taking a client key
 * alongside arrays of inputs and returning an array of results.
 */
package com.tormevo.sanctuary.srs.v8.server.services.licenseverification;

import com.tormevo.sanctuary.srs.v8.server.services.data.ClientLicenseInfo;
import com.tormevo.sanctuary.srs.v8.server.services.data.SimpleMachineInfo;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface LicenseVerificationServices {

    public LicenseVerificationResponse[] verifyLicense(SimpleMachineInfo machineInfo, ClientLicenseInfo[] licenseInfo, String clientKey);

    public SerialVerificationInfo[] verifySerial(String[] serials, String clientKey);
}
