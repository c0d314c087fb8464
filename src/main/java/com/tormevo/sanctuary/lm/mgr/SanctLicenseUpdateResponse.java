/*
 * Holds a decoded reply from the license service: update flags, token, password, sessions and
 * errors keyed by license identifier, and a set of licenses. It is filled either through the set
 * overloads and add methods or by decoding text into Properties, and toProperties writes it back
 * as a count key plus numbered keys for each group. Collections are created lazily, so the array
 * getters return empty arrays while getSession and getError return null before anything is added.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdateError;
import com.tormevo.sanctuary.c8.ILicenseUpdateLicense;
import com.tormevo.sanctuary.c8.ILicenseUpdateRequest;
import com.tormevo.sanctuary.c8.ILicenseUpdateResponse;
import com.tormevo.sanctuary.c8.ILicenseUpdateSession;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.util.Transformer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

public class SanctLicenseUpdateResponse implements ILicenseUpdateResponse {
	
	private boolean updateAvailable;	
	private int updateType;
	private String securityToken;
	private String password;
	/**
	 * Keyed by license identifier, so a second session for the same identifier replaces the first.
	 */
	private HashMap<String,ILicenseUpdateSession> sessions;
	private HashSet<ILicenseUpdateLicense> licenses;
	/**
	 * Keyed by the error's own license identifier, so a second error for the same identifier
	 * replaces the first.
	 */
	private HashMap<String,ILicenseUpdateError> errors;
	private ILicenseUpdateRequest linkedRequest;
	/**
	 * Scratch object reused by toProperties and by each loadItems call; toProperties returns this
	 * same object, so a later call clears what an earlier caller still holds.
	 */
	private Properties properties;
	
	/**
	 * Select the key prefix and the count key in loadItems.
	 */
	private static final int SESSION_TYPE = 1;
	private static final int LICENSE_TYPE = 2;
	private static final int ERROR_TYPE = 3;
	
	public SanctLicenseUpdateResponse() {
		
	}
	
	public SanctLicenseUpdateResponse(String encodedText) {
		loadFromString(encodedText);
	}
	
	public SanctLicenseUpdateResponse(int code,String message,String licenseIdentifier) {
		set(code,message,licenseIdentifier);
	}
	
	public SanctLicenseUpdateResponse(boolean updateAvailable,
			String suiteTitle,int currentUpdate,
			int updateType,String securityToken,String password,
			String availableUpdateHTML,String licenseIdentifier) {
		
		set(updateAvailable,suiteTitle,currentUpdate,updateType,
				securityToken,password,availableUpdateHTML,licenseIdentifier);
	}
	
	public SanctLicenseUpdateResponse(boolean updateAvailable,
			String serialLicenseOverride, int numBitsToSkip,
			int updateType) {
		
		set(updateAvailable,serialLicenseOverride,numBitsToSkip,updateType);
	}
	
	/**
	 * Stores one error under the identifier, replacing any earlier error for it.
	 */
	public void set(int code,String message,String licenseIdentifier) {
		RenewalError error = new RenewalError(message,code,licenseIdentifier);
		
		if(errors == null)
			errors = new HashMap<String,ILicenseUpdateError>();
		
		errors.put(licenseIdentifier,error);
	}
	
	public void set(boolean updateAvailable,
			String suiteTitle,int currentUpdate,
			int updateType,String securityToken,String password,
			String availableUpdateHTML,String licenseIdentifier) {
		
		// The response-wide fields are overwritten on every call, while the session is added next
		// to any earlier ones.
		this.updateAvailable = updateAvailable;		
		this.updateType = updateType;
		this.securityToken = securityToken;
		this.password = password;
		
		ILicenseUpdateSession session = new UpdateSession(suiteTitle,
				availableUpdateHTML,currentUpdate,licenseIdentifier);
		
		if(sessions == null)
			sessions = new HashMap<String,ILicenseUpdateSession>();
		
		sessions.put(licenseIdentifier,session);		
	}
	
	
	public void set(boolean updateAvailable,
			String serialLicenseOverride, int numBitsToSkip,
			int updateType) {
		
		// Overwrites the flags and adds one license to the set.
		this.updateAvailable = updateAvailable;		
		this.updateType = updateType;
		
		ILicenseUpdateLicense license = new UpdateLicense(serialLicenseOverride,numBitsToSkip);
				
		if(licenses == null)
			licenses = new HashSet<ILicenseUpdateLicense>();
		
		licenses.add(license);		
	}
	
	public void addLicense(ILicenseUpdateLicense license) {
		if(license == null)
			return;
		
		if(licenses == null)
			licenses = new HashSet<ILicenseUpdateLicense>();
		
		licenses.add(license);
	}
	
	/**
	 * Returns the licenses of this response
	 */
	@Override
	public ILicenseUpdateLicense[] getLicenses() {
		if(licenses == null)
			licenses = new HashSet<ILicenseUpdateLicense>();
		
		// Array order follows HashSet iteration, not insertion order.
		return licenses.toArray(new ILicenseUpdateLicense[licenses.size()]);
	}
	
	@Override
	public void addSession(ILicenseUpdateSession session) {
		if(session == null)
			return;
		
		if(sessions == null)
			sessions = new HashMap<String,ILicenseUpdateSession>();
			
		sessions.put(session.getLicenseIdentifier(),session);
	}
	
	/**
	 * Returns a list of sessions available
	 */
	@Override
	public ILicenseUpdateSession[] getSessions() {
		
		if(sessions == null)
			sessions = new HashMap<String,ILicenseUpdateSession>();
		
		return sessions.values().toArray(new ILicenseUpdateSession[sessions.size()]);
	}
	
	@Override
	public ILicenseUpdateSession getSession(String licenseIdentifier) {
		
		if(sessions == null)
			return null;
		
		return sessions.get(licenseIdentifier);
	}
	
	@Override
	public void addError(ILicenseUpdateError error) {
		if(error == null)
			return;
		
		if(errors == null) 
			errors = new HashMap<String,ILicenseUpdateError>();
		
		// A license identifier repeated from an earlier error replaces that entry.
		errors.put(error.getLicenseIdentifier(),error);
	}
	
	public ILicenseUpdateError[] getErrors() {
		if(errors == null)
			errors = new HashMap<String,ILicenseUpdateError>();
		
		return errors.values().toArray(new ILicenseUpdateError[errors.size()]);
	}
	
	@Override
	public ILicenseUpdateError getError(String id) {
		if(errors == null) 
			return null;
		
		return errors.get(id);		
	}
	
	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}
	
	/**
	 * Returns true if updates are available, 
	 * false otherwise
	 */
	public boolean isUpdateAvailable() {
		return updateAvailable;
	}
	
	/**
	 * Returns the update type
	 */
	public int getUpdateType() {
		return updateType;
	}

	@Override
	public ILicenseUpdateRequest getLinkedRequest() {
		return linkedRequest;
	}

	@Override
	public void linkRequest(ILicenseUpdateRequest linkedRequest) {
		this.linkedRequest = linkedRequest;
	}

	@Override
	public String getSecurityToken() {
		return securityToken;
	}	
	
	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private void loadFromString(String encodedText) {		
		Properties prop = PropertiesEncoderDecoder.decode(encodedText);
		fromProperties(prop);		
	} 
	
	public void fromProperties(Properties properties) {				
		String securityToken = properties.getProperty("st");
		String password = properties.getProperty("password");
		
		// A missing tat gives -1, and empty st or password strings are stored as null, so
		// toProperties leaves those keys out.
		this.updateAvailable = Transformer.parseBool(
				properties.getProperty("ua"));
		
		this.updateType = Transformer.parseInt(properties.getProperty("tat"),-1);		
		this.securityToken = securityToken != null && securityToken.equals("") ?
				null : securityToken;
		
		this.password = password != null && password.equals("") ? 
				null : password;

		// The loaders add to the existing collections rather than replacing them, so calling
		// fromProperties twice merges both inputs.
		loadSessions(properties);
		loadLicenses(properties);
		loadErrors(properties);
	}
	
	public Properties toProperties() {
		
		// ua and tat are always written; each non-empty group gets a count key and keys numbered
		// from 1, the layout loadItems reads back, for example two sessions give sessiontot=2,
		// session_1 and session_2.
		clearProperties();
		
		this.properties.setProperty("ua",Boolean.toString(this.updateAvailable));
		this.properties.setProperty("tat",Integer.toString(this.updateType));
		
		if(securityToken != null)
			this.properties.setProperty("st",securityToken);
		
		if(password != null)
			this.properties.setProperty("password",password);
		
		if(licenses != null && licenses.size() > 0)
			writeLicenses();
		
		if(sessions != null && sessions.size() > 0)
			writeSessions();
		
		if(errors != null && errors.size() > 0)
			writeErrors();
		
		return this.properties;
	}	
	
	private void writeLicenses() {
		this.properties.setProperty("licensetot",Integer.toString(licenses.size()));
		Iterator iLicenses = licenses.iterator();		
		int counter = 1;
		
		while(iLicenses.hasNext()) {
			ILicenseUpdateLicense license = (ILicenseUpdateLicense) iLicenses.next();
			String key = "license_" + counter;
			this.properties.setProperty(key,license.toString());
			counter++;
		}
	}
			
	private void writeSessions() {
		this.properties.setProperty("sessiontot", Integer.toString(sessions.size()));
		Iterator iSessions = sessions.values().iterator();		
		int counter = 1;
		
		while(iSessions.hasNext()) {
			ILicenseUpdateSession session = (ILicenseUpdateSession) iSessions.next();
			String key = "session_" + counter;
			this.properties.setProperty(key,session.toString());
			counter++;
		}
	}
	
	private void writeErrors() {
		this.properties.setProperty("errortot", Integer.toString(errors.size()));
		Iterator iErrors = errors.values().iterator();		
		int counter = 1;
		
		while(iErrors.hasNext()) {
			ILicenseUpdateError error = (ILicenseUpdateError) iErrors.next();
			String key = "error_" + counter;
			this.properties.setProperty(key,error.toString());
			counter++;
		}
	}
	
	private void loadSessions(Properties properties) {
		loadItems(properties,SESSION_TYPE);		
	}
	
	private void loadLicenses(Properties properties) {
		loadItems(properties,LICENSE_TYPE);
	}
	
	private void loadErrors(Properties properties) {
		loadItems(properties,ERROR_TYPE);
	}
	
	private void loadItems(Properties properties,int type) {
		// This clears the scratch field, not the Properties being read, because the parameter
		// shadows the field only within this method.
		clearProperties(); //reset
		String tagPrefix = null;
		int tagTotal = -1;
		
		if(type == LICENSE_TYPE) {			
			tagPrefix = "license_";
			tagTotal = Transformer.parseInt(properties.getProperty("licensetot"),0);
		}
		
		else if(type == SESSION_TYPE) {			
			tagPrefix = "session_";
			tagTotal = Transformer.parseInt(properties.getProperty("sessiontot"),0);
		}
		
		else if(type == ERROR_TYPE) {
			tagPrefix = "error_";
			tagTotal = Transformer.parseInt(properties.getProperty("errortot"),0);
		}
		
		else
			return;
		
		// Keys 1 through the total are read; a missing key passes null to the item constructor,
		// and a SanctException from any item is printed and that item skipped, so the rest still
		// load.
		for(int i=1; i <= tagTotal; i++) {
			String e = properties.getProperty(tagPrefix + i);
			try {
				if(type == LICENSE_TYPE) 
					addLicense(new UpdateLicense(e));				
					
				else if(type == SESSION_TYPE) 
					addSession(new UpdateSession(e));					
			
				else if(type == ERROR_TYPE)
					addError(new RenewalError(e));
					
			} catch(SanctException se) {
				se.printStackTrace();
			}								
		}
	}
	
	private void clearProperties() {
		// Creates the scratch Properties on first use, then empties it.
		if(properties == null)
			properties = new Properties();
		
		properties.clear();
	}

}
