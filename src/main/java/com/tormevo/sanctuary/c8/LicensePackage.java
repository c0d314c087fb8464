/*
 * Contract for a bundle of product licenses: verification, named envelope values, owner and serial
 * details, session and node lock values with their flags, import and export options, and the
 * Product entries it carries.
 */
package com.tormevo.sanctuary.c8;

import java.util.Iterator;

public interface LicensePackage {

	public boolean verify() throws  SanctException;
    
	public Iterator getEnvelopeProperties();
	
	public String getEnvelopeValue(String prop);

    public String getOwnerFirstName();
    
    public String getOwnerLastName();
    
    public String getLicensedCompany();
    
    public String getSerialNumber();
	
	public long getSessionLock();
    
    public boolean isSessionLocked();
	
	public long getNodeLock();
    
    public boolean isNodeLocked();
    
    public boolean isImportable();
    
    public boolean isExportable();
    
    public boolean isAddOn();
    
    public boolean isSilentImport();
    
    public String getPackageTitle();
	
	public Product[] getProductLicenses();
	
}
