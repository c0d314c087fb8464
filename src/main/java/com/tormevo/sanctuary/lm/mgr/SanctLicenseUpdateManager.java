/*
 * Builds license update requests from locally held products, posts them as encoded form data to a
 * license service over HTTP, and turns replies into ILicenseUpdateResponse objects that carry
 * sessions, licenses and errors. checkForUpdates0 and update0 work as a remote pair: the first
 * sends a check request and links it to the returned response, and the second reuses that linked
 * request, keeps only the profiles the service answered with a session, posts it again and imports
 * the returned license bits. checkForUpdates and update work as a local pair: sessions are built
 * without any network call, and update checks the products through LicenseVerifier. Failures are
 * reported as errors on a response rather than thrown, keyed by license identifier or by "global".
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdateError;
import com.tormevo.sanctuary.c8.ILicenseUpdateLicense;
import com.tormevo.sanctuary.c8.ILicenseUpdateManager;
import com.tormevo.sanctuary.c8.ILicenseUpdateRequest;
import com.tormevo.sanctuary.c8.ILicenseUpdateRequestProfile;
import com.tormevo.sanctuary.c8.ILicenseUpdateResponse;
import com.tormevo.sanctuary.c8.ILicenseUpdateSession;
import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.mgr.verification.LicenseVerifier;
import com.tormevo.sanctuary.lm.mgr.verification.SanctLicenseVerificationCallback;
import com.tormevo.sanctuary.lm.mgr.verification.VerificationRequest;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.util.Transformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Implementation of the ILicenseUpdateManager interface
 * 
 */
public class SanctLicenseUpdateManager implements ILicenseUpdateManager {
	
	/**
	 * The endpoint can be overridden with the sanctuary.serialservice.url system property; it is
	 * read once when the class loads, so changing the property afterwards has no effect.
	 */
	private static final String SERVICE_URL = System.getProperty("sanctuary.serialservice.url", "http://license.vendor.example/srs6/serialservice");	
	private static final String CONNECTION_ERROR_MESSAGE = Messages.getString(
			"SanctLicenseUpdateManager.UPDATE_ERROR_CONNECTING");
	/**
	 * Used by addErrorToResponse only when no exception is passed, to build a message from the
	 * numeric code alone.
	 */
	private static final MessageFormat errorCodeFormat = new MessageFormat(Messages.getString(
			"SanctLicenseUpdateManager.UPDATE_ERROR_CODE"));
	private static final String REQUEST_NOT_PROCESSED_MESSAGE = Messages.getString(
			"SanctLicenseUpdateManager.UPDATE_REQUEST_NOT_PROCESSED");
	private static final String NO_CONTACT_MESSAGE = Messages.getString(
			"SanctLicenseUpdateManager.UPDATE_NO_CONTACT");
	private static final String NOT_PROCESSED_MESSAGE = Messages.getString(
			"SanctLicenseUpdateManager.UPDATE_NOT_PROCESSED");
	/**
	 * Passed to createRetryHandler; HttpClient reports an execution count of 1 after the first
	 * failure, and 1 >= 1 already refuses, so this value allows no retry.
	 */
	private static final int RETRY_LIMIT = 1;
	
	
	public ILicenseUpdateResponse checkForUpdates0(SanctLicenseManager slm, String[] licenseIdentifiers) {
		
		// Stays null until the first error or the service reply; every error path creates it
		// lazily with newEmptyResponse.
		ILicenseUpdateResponse response = null;		
		ILicenseUpdateRequest request = null;		
		int requestType = 0;		
		
		try {
			
			// Without a manager, one global error with code 22 is returned and no identifier is
			// examined.
			if(slm == null) {			
				if(response == null)
					response = newEmptyResponse();
				
				addErrorToResponse(response,22,
						new Exception(ERROR_NO_LICENSE_MANAGER),"global");
				
				return response;					
			}
			
			// A null array raises NullPointerException here, which the generic catch turns into a
			// global error with code 1.
			for(int i=0; i < licenseIdentifiers.length; i++) {
				Product info = null;
							
				boolean errorOccurred = false; //reset
				info = findProduct(slm, licenseIdentifiers[i]);
			
				// A product that is missing or not updateable gets error 22 under its own
				// identifier; a non-updateable product is not skipped and still goes through the
				// contact check below.
				if((info == null || !info.isUpdateable())) {			
					
					if(response == null)
						response = newEmptyResponse();
					
					addErrorToResponse(response,22,
							new Exception(ERROR_NO_LICENSE_MANAGER),
									licenseIdentifiers[i]);
					
					errorOccurred = true;
				}
				
				// Only a missing product is skipped outright, because the lines below need its
				// attributes.
				if(info == null)
					continue;
			
				String updateLevel = info.getCurrentUpdateLevel();
				
				long maintenanceExpiration = info.getMaintenanceExpiration();
				int termTypeId = info.getTermTypeId();
				
				//get contact ID
				String contactId = info.getCustomAttributeValue("contactid");
				
				// Non-enterprise products must have a contactid custom attribute; enterprise
				// products are sent without one.
				if(!info.isEnterpriseInfo() &&
						(contactId == null)) {					
					
					if(response == null)
						response = newEmptyResponse();
					
					addErrorToResponse(response,25,
							new Exception(NO_CONTACT_MESSAGE),
							licenseIdentifiers[i]);
					
					errorOccurred = true;				
				}
			
				if(!errorOccurred) {				
					// Enterprise products are sent with request type 4 and all others with 0.
					requestType = info.isEnterpriseInfo() ? 4 : 0;
					
					final ILicenseUpdateRequestProfile reqProfile =	ILicenseUpdateRequestProfile.LicenseUpdateRequestProfileFactory.newProfile(
							licenseIdentifiers[i],contactId,
							maintenanceExpiration,termTypeId,info.getDateCreated(),
							updateLevel,requestType);
					
					
					// The first valid profile creates the request with the manager's session id,
					// and later profiles are appended, so a single request carries every valid
					// identifier.
					if(request == null) {					
						request = ILicenseUpdateRequest.LicenseUpdateRequestFactory.newRequest(
								"I",
								slm.getSessionId(),
								reqProfile);						
					} else
						request.addProfile(reqProfile);									
				}
								
			} // for each license identifier
			
			// The errors gathered for skipped identifiers are copied onto the service reply, so
			// the caller sees both the reply and the per-identifier errors.
			if(request != null) { //generate request
				ILicenseUpdateResponse sent = sendUpdateRequest(slm, request);
				if(response != null) //keep the errors of the licenses left out of the request
					for(ILicenseUpdateError error : ((SanctLicenseUpdateResponse) response).getErrors())
						sent.addError(error);
				response = sent;
			}
						
			else { //invalid request
				// With no request and no earlier error, for example an empty identifier array, the
				// thrown exception ends up as a global error with code 1.
				if(response == null)	
					throw new Exception(REQUEST_NOT_PROCESSED_MESSAGE); //invalid request
			}
		} catch(SanctException e) {
			// A SanctException keeps its own code; any other exception is recorded as code 1.
			if(response == null)	
				response = newEmptyResponse();
			addErrorToResponse(response,e.getCode(),e,"global");
			
		} catch(Exception e) {
			if(response == null)
				response = newEmptyResponse();
			addErrorToResponse(response,1,e,"global");			
		}		
				
		return response;
	}
	
	
	/**
	 * Posts the encoded request as message type 3 and parses the reply. The request is linked to
	 * the result in every outcome, including failures, so that update0 can reuse it.
	 */
	private ILicenseUpdateResponse sendUpdateRequest(SanctLicenseManager slm, ILicenseUpdateRequest request) {
		ILicenseUpdateResponse response = null;
		
		try {
					
			String encodedResponse = postRequest(
					PropertiesEncoderDecoder.encode(request),
					3);
			
			// A null body, or one containing the text errorcode, goes through the IOException
			// branch as error 4, so the stored message is the connection error text.
			if(encodedResponse == null || encodedResponse.indexOf("errorcode") > -1)
				throw new IOException(REQUEST_NOT_PROCESSED_MESSAGE);
			
			response =
				ILicenseUpdateResponse.LicenseUpdateResponseFactory.newLicenseUpdateResponse(encodedResponse);	
		} 
		catch(IOException e) {
			// Error codes: IOException gives 4, SanctException gives 5, and anything else gives 1.
			if(response == null)
				response = newEmptyResponse();
			addErrorToResponse(response,4,e,"global");
		}
		
		catch(SanctException e) {			
			if(response == null)
				response = newEmptyResponse();
			addErrorToResponse(response,5,e,"global");
		} 
		
		catch(Exception e) {
			if(response == null)
				response = newEmptyResponse();
			addErrorToResponse(response,1,e,"global");
		}
		
		response.linkRequest(request);
		return response;
	}
	
	
	/*
	 * Posts the request linked to the given response and imports the
	 * returned licenses into the license manager.
	 */
	
	public ILicenseUpdateResponse update0(ILicenseUpdateResponse response,SanctLicenseManager slm) {
		
		// Every exception path below replaces the result with a fresh response that holds only
		// that error.
		ILicenseUpdateResponse result = null;	
		
		if(slm == null) {
			result = newEmptyResponse();
			addErrorToResponse(result,22,
					new Exception(ERROR_NO_LICENSE_MANAGER),"global");
			
			return result;					
		}
		
		try {
			
			if(response == null) { //check for updates req failed
				throw new Exception(REQUEST_NOT_PROCESSED_MESSAGE);				
			}
			
			else {
				// first check if there are errors
				ILicenseUpdateError potentialError = response.getError("global");
				// A global error with a positive code on the check response stops the update; its
				// message is rethrown, and the generic catch reuses the same code.
				if(potentialError != null && potentialError.getLastErrorCode() > 0) {
					throw new Exception(potentialError.getLastErrorMessage());					
				}							
								
				// second validate request if there are request					
				ILicenseUpdateRequest request = response.getLinkedRequest();
															
				if(request == null)					
					throw new Exception(REQUEST_NOT_PROCESSED_MESSAGE);				
													
				// The request from the check step is reused, but it is given the current session
				// id and the security token the service returned before it is resent.
				request.setRegistrationKey(slm.getSessionId());			
				request.setSecurityToken(response.getSecurityToken());
				
								
				// begin filtering request profiles
				ILicenseUpdateRequestProfile[] profiles =				
						request.getProfiles();
				
				//drop profiles that have no matching session
				for(int i=0; i < profiles.length; i++) {
					// Profiles with no session for their suite identifier are removed; the rest
					// take the update id and update level from their session.
					ILicenseUpdateRequestProfile reqProfile = profiles[i];
					
					ILicenseUpdateSession session = response.getSession(
							reqProfile.getSuiteIdentifier());
							
					if(session == null) //remove from request
						request.removeProfile(reqProfile);
						
					else {
						reqProfile.setUpdateId(session.getUpdateId());
						reqProfile.setCurrentUpdateLevel(session.getUpdateLevel());
					} 						
				}				
				
				// lastly, post request to web service
				
				String encodedResponse = postRequest(PropertiesEncoderDecoder.encode(request),
						2);			
				
				// Message type 2 carries the update request, and its reply is parsed as it is.
				result =
					ILicenseUpdateResponse.LicenseUpdateResponseFactory.newLicenseUpdateResponse(encodedResponse);
				
				ILicenseUpdateError updateError = result.getError("global");				
				
				// Licenses are imported only when the reply has no global error; each license that
				// has bits is wrapped in a SignedSlip, imported and written to file through
				// refreshLM.
				if(updateError == null) {									
					ILicenseUpdateLicense[] licenseList = result.getLicenses(); 
					
					for(int i=0; i < licenseList.length; i++) {
						ILicenseUpdateLicense license = licenseList[i];
						String bits = license.getLicenseBits();
						
						if(bits != null)
							refreshLM(slm,new SignedSlip(bits)); 
					}
				}				
											
			} //end of request update
		} catch(IOException e) {
			// A failure here replaces any partial result; licenses already imported before the
			// failure stay in the manager.
			result = newEmptyResponse();
			addErrorToResponse(result,4,e,  "global");
		}		
		catch(SanctException e) {			
			result = newEmptyResponse();
			addErrorToResponse(result,5,e,"global");
			
		} catch(Exception e) {
			result = newEmptyResponse();
			int errorCode = 1;
			
			// The generic catch reports the check response's global code when it is positive, and
			// 1 otherwise.
			if(response != null) {
				ILicenseUpdateError potentialError = response.getError("global");
				
				if(potentialError != null && potentialError.getLastErrorCode() > 0)
					errorCode = potentialError.getLastErrorCode();
			}								
			
			addErrorToResponse(result,errorCode,e,"global");						
		}

		return result;
	}
	
	
	/**
	 * The import comes before the write, so a SanctException from importSlip means the slip is
	 * never persisted; a null manager makes this a silent no-op.
	 */
	public void refreshLM(SanctLicenseManager slm,LicensePackage license) throws SanctException {
		if(slm == null)
			return;
		
		slm.importSlip(license,false);
		
		// persist license
		slm.writeSlipToFile(license);		
	}
	
	/**
	 * Stamps every product of the serial number with the same timestamp, taken on entry; a null or
	 * empty product set changes nothing.
	 */
	public synchronized void refreshLM(SanctLicenseManager slm,String serialNumber) throws SanctException {		
		long updateTime = System.currentTimeMillis();		
		Product[] info = null;		
		
		if(slm == null) {
			return;
		}
		
		info = slm.getProductInfoSet(serialNumber);		
		if(info != null && info.length > 0) {
			
			for(int i=0; i < info.length; i++) {				
				info[i].setLastUpdateTime(updateTime);
			}
		}
					
	}
	
	/**
	 * Resolves an identifier to its host product: the first product in the set names the host
	 * product and SKU ids, and the loop returns the first entry that matches both, or null if none
	 * does.
	 */
	private Product findProduct(SanctLicenseManager slm, String licenseIdentifier) {
		Product[] infoSet = null;
		Product rInfo = null;
		int hostProdId = -1;
		int hostSkuId = -1;
		SerialNumber serialNumberObject = null;
		
		//try to decode serial number; if this fails, fall back to a plain
		//lookup
		try {
			// Serial parsing is tried first; any exception, whether from parsing or from the
			// lookup, falls back to a lookup by the raw string, made only when
			// Transformer.parseLong does not return -1.
			serialNumberObject = new Serial(licenseIdentifier);
			infoSet = slm.getProductInfoSet(serialNumberObject.getSerial());
			
		} catch(Exception e) {
			long retrySerialNumber = Transformer.parseLong(licenseIdentifier,-1);
			
			if(retrySerialNumber != -1)
				infoSet = slm.getProductInfoSet(licenseIdentifier,true);			
		}		

		if(infoSet != null && infoSet.length > 0) {
			hostProdId = infoSet[0].getHostProductId();
			hostSkuId = infoSet[0].getHostSkuId();
			
			for(int i=0; i < infoSet.length; i++) {
				if(hostProdId == infoSet[i].getProductId() && hostSkuId == infoSet[i].getSkuId()) {
					rInfo = infoSet[i];
					break;
				}
			}						
		}
		
		else
			return null;
		
		return rInfo;
	}
	
	/**
	 * A factory failure is printed and null is returned; addErrorToResponse ignores a null
	 * response.
	 */
	private ILicenseUpdateResponse newEmptyResponse() {
		ILicenseUpdateResponse response = null;
		
		try {
			response =
				ILicenseUpdateResponse.LicenseUpdateResponseFactory.newLicenseUpdateResponse();
		} catch(SanctException e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * An IOException is always reported with the connection error text, whatever its own message
	 * says; other exceptions use their own message, and only a null exception falls back to the
	 * code-formatted text.
	 */
	private void addErrorToResponse(ILicenseUpdateResponse response,
			int code,Exception e,String licenseIdentifier) {
		
		if(response == null)
			return;
		
		StringBuffer errorMessage = new StringBuffer();
		
		if(e != null) {
			if(e instanceof IOException)
				errorMessage.append(CONNECTION_ERROR_MESSAGE);
			else
				errorMessage.append(e.getMessage());
		}
		
		else
			errorMessage.append(errorCodeFormat.format(new Object[]{new Integer(code)}));
		 
		response.addError(new RenewalError(e,errorMessage.toString(),code,licenseIdentifier));
	}	
	
	/**
	 * Posts an encoded message to the license service and returns the
	 * response body.
	 * 
	 * @param message Encoded message
	 * @param messageType Message type sent with the request
	 */
	String postRequest(String message, int messageType) throws IOException {
		HttpClient hc = null;		
		PostMethod method = null;
		String response = null;
		
		// A new HttpClient is created for each call; the form fields are st for the message type
		// and sec5 for the encoded message.
		hc = new HttpClient();
		method = new PostMethod(SERVICE_URL);
		
		NameValuePair pairs[] = new NameValuePair[]{
			new NameValuePair("st",Integer.toString(messageType)),
			new NameValuePair("sec5",message)
		};
		
		method.getParams().setParameter(
				HttpMethodParams.RETRY_HANDLER, createRetryHandler(RETRY_LIMIT));
		method.setRequestBody(pairs);
		
		int resultCode = hc.executeMethod(method);
		
		// Only status 200 yields a body; any other status throws IOException with the status text,
		// which callers report as error 4.
		if(resultCode == HttpStatus.SC_OK) {
			
			BufferedReader br = new BufferedReader(new InputStreamReader(
						method.getResponseBodyAsStream()));
			
			try {
				// Lines are joined without separators, so line breaks in the body are dropped
				// before decoding.
				StringBuffer buf = new StringBuffer();				
				String line = "";
				
				while(line != null) {
					line = br.readLine();
					if(line != null)
						buf.append(line);
				}
				
				response = buf.toString();								
			}
			
			finally {
				// The reader is closed in finally, so a read failure still closes the stream
				// before the IOException propagates.
				br.close();				
			}					
			
			return response;
		}
		
		else {
			throw new IOException(Messages.getString("CONNECTION_FAILED") 
					+ method.getStatusText());
		}					
	}
	
	  /**
     * Creates an {@link HttpMethodRetryHandler} to be used when executing
     * methods.
     *
     * @param retries
     *            The number of retry attempts.
     *
     * @return The created retry handler.
     *
     */
    private HttpMethodRetryHandler createRetryHandler(final int retries) {

        // Refuses once executionCount reaches retries; below that limit, it retries only when the
        // server sent no response or the request was not fully sent.
        return new HttpMethodRetryHandler() {

            @Override
            public boolean retryMethod(final HttpMethod method, final IOException e,
                final int executionCount) {

                if (executionCount >= retries) {

                    // do not retry over maximum
                    return false;
                }

                if(e instanceof NoHttpResponseException) {

                    // retry if the server dropped connection on us
                    return true;
                }

                if(!method.isRequestSent()) {

                    // retry if the request has not been sent fully
                    return true;
                }

                // otherwise do not retry
                return false;
            }

        };
    }


	//////////////////////////////////////////////////////////////////////////////////////////////////			
	
	public ILicenseUpdateResponse checkForUpdates(SanctLicenseManager slm, String[] licenseIdentifiers) {
		
		boolean errorOccurred = false; //reset
		// Local counterpart of checkForUpdates0: nothing is sent, and each identifier that passes
		// the checks gets a session built here, keyed by that identifier.
		ILicenseUpdateResponse response = newEmptyResponse();
		
		if(slm == null) {							 				
				
			addErrorToResponse(response,22,
					new Exception(ERROR_NO_LICENSE_MANAGER),"global");
			
			return response;					
		}
		
		for(int i=0; i < licenseIdentifiers.length; i++) {
			Product info = null;
			errorOccurred = false; //reset
			info = findProduct(slm, licenseIdentifiers[i]);
										
			// Here the product must be a subscription rather than updateable, and a failing
			// identifier is skipped at once after error 22.
			if(info == null || !info.isSubscription()) {
				
				addErrorToResponse(response,22,
						new Exception(ERROR_NO_LICENSE_MANAGER),
								licenseIdentifiers[i]);
				
				continue;
			}						
			
			String packageTitle = info.getCustomAttributeValue("pkgtitle");
			
			//get contact ID
			String contactId = info.getCustomAttributeValue("contactid");
			
			if(!info.isEnterpriseInfo() &&
					(contactId == null)) {
				
				addErrorToResponse(response,25,
						new Exception(NO_CONTACT_MESSAGE),
						licenseIdentifiers[i]);
				
				errorOccurred = true;				
			}					
		
			if(!errorOccurred) { //add a locally built session entry
				// The session gets its title from pkgtitle, no update HTML and level -1; update
				// later reads only its license identifier.
				ILicenseUpdateSession session = new UpdateSession(packageTitle,
						null,
						-1,licenseIdentifiers[i]);

				response.addSession(session);			
			}				
	
		} // for each license identifier
				
		return response;			
}
		
		
	/*
	 * Verifies the licenses of the sessions in the given response locally and
	 * reports the verification errors.
	 */
	
	public ILicenseUpdateResponse update(ILicenseUpdateResponse response,SanctLicenseManager slm) {
		
		// Checks licenses locally instead of contacting the service: for each session, the product
		// id and the identifier are collected into two lists that stay index-aligned and are
		// handed to LicenseVerifier.
		ILicenseUpdateResponse result = newEmptyResponse();		
		
		if(slm == null) {			
			addErrorToResponse(result,22,
					new Exception(ERROR_NO_LICENSE_MANAGER),"global");
			
			return result;					
		}
		
		try {
			
			if(response == null) { //check for updates req failed
				throw new Exception(REQUEST_NOT_PROCESSED_MESSAGE);								
			}
			
			else {
				// first check if there are errors
				ILicenseUpdateError potentialError = response.getError("global");
				// A positive global code on the incoming response aborts the check; the catch then
				// reports that same code.
				if(potentialError != null && potentialError.getLastErrorCode() > 0) {
					
					throw new Exception(potentialError.getLastErrorMessage());										
				}							
											
				else { //collect the product id and identifier of each session
					// Sessions come from the response's map, so the list order follows the map's
					// iteration order, not the order they were added.
					ILicenseUpdateSession[] sessions = response.getSessions();
					ArrayList productListing = new ArrayList();
					ArrayList fakeSerialList = new ArrayList();
					
					for(int i=0; i < sessions.length; i++) {
						ILicenseUpdateSession session = sessions[i];
						String serialIdentifier = session.getLicenseIdentifier();
						Product info = null;									
						info = findProduct(slm,serialIdentifier);
						
						productListing.add(new Integer(info.getProductId()));
						fakeSerialList.add(serialIdentifier);
					}
					
					LicenseVerifier verifier = new LicenseVerifier(
							productListing,(SlipManager) slm,
							new SanctLicenseVerificationCallback(),
							new SanctLicenseVerificationCallback());
					
					// A verifier that is not ready is treated as an unprocessed request and ends
					// up as a global error through the catch.
					if(!verifier.isReady()) {
						throw new Exception(REQUEST_NOT_PROCESSED_MESSAGE);
					}
					
					else {
						ArrayList errors = new ArrayList();						
						
						int count = verifier.checkLicensesFor(
								errors,true,
								fakeSerialList);
						
						// Errors are reported only when the count is zero or below; with a
						// positive count, the result carries no errors even if the list has
						// entries.
						if(count <= 0) { //nothing verified
							
							if(errors.size() == 0) 
								addErrorToResponse(result,1,
										new Exception(REQUEST_NOT_PROCESSED_MESSAGE),
										"global");
							
							else {
								
								VerificationRequest[] errorList = (VerificationRequest[]) errors.toArray(
										new VerificationRequest[errors.size()]);
								
								for(int i=0; i < errorList.length; i++) {
									VerificationRequest vr = errorList[i];
									// Each verification error is added under the identifier
									// "global", with the verifier's code and its title as the
									// message.
									addErrorToResponse(result,vr.getCode(),
											new Exception(vr.getTitle()),
											"global");																		
								}
								
							}								
						}
					}
				}
								
			} //end of request update
		} 		

		catch(Exception e) {
			int errorCode = 1;
			
			if(response != null) {
				ILicenseUpdateError potentialError = response.getError("global");
				
				if(potentialError != null && potentialError.getLastErrorCode() > 0)
					errorCode = potentialError.getLastErrorCode();
			}								
			
			addErrorToResponse(result,errorCode,e,"global");						
		}

		return result;
	}
	

}
