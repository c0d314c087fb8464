package com.tormevo.sanctuary.c8;

/**
 * Client-side handle for a server-issued license. Most actions return one of the int codes below,
 * with OK (0) meaning success.
 */
public interface NetworkedLicense {

	/* internal error codes  */
	public static final int UNKNOWN =-1; 
	public static final int OK=0; /* operation successfully completed */
	public static final int ERROR_INVALID_LICENSE_FILE=1; /* specified license file is either not valid or unreadable */
	public static final int ERROR_NO_LICENSE_ON_SERVER=2; /* the license file exists but has no licenses in it */
	public static final int ERROR_LIC_UNAVAILABLE=3;   /* the requested license isn't available */
	public static final int ERROR_NO_SERVER_CONNECTION=4; /* an attempt to connect to the licence server failed */
	public static final int ERROR_EXPIRED_LICENSE=5;   /* license file has expired */
	public static final int ERROR_INVALID_REQUEST=6;   /* the request is invalid */
	public static final int ERROR_INVALID_RESPONSE=7;   /* either the client or server received bogus data */
	public static final int ERROR_ADDRESS_OUT_OF_RANGE=8;/*a socket address came back out of range */
	public static final int ERROR_USER_UNKNOWN=9;     /* either the client or server didn't recognise supplied user name*/
	public static final int ERROR_INTERNAL=10; /* internal error */
	public static final int ERROR_UNKNOWN_HOST=11;/* the server's host name is unknown */
	public static final int ERROR_UNKNOWN=12;       /* unknown error */
	public static final int ERROR_UNSUPPORTED_REQUEST=13;  /* error either the client or server doesn't support this request */
	public static final int ERROR_UNSUPPORTED_PROTOCOL=14; /* an unsupported protocol was specified or implied */
	public static final int ERROR_BAD_BORROW_TYPE=15; /* invalid borrow type */
	public static final int ERROR_BAD_IMPRINT=16;   /* bad imprint */
	public static final int ERROR_UNKNOWN_BACKUP_HOST=17; /* the backup server's host name is unknown */
	public static final int ERROR_NO_BACKUP_CONNECTION=18; /* an attempt to connect to the licence server backup failed */
	public static final int ERROR_CONNECTION_CLOSED=19; /* the connection was closed */
	public static final int ERROR_BORROW_FROM_BACKUP=20; /* borrowing from the backup server failed */
	/**
	 * Shares the value 21 with ERROR_NO_FLEXLM_LIBRARY, so callers cannot tell the two apart by
	 * code alone.
	 */
	public static final int CHECK_IN_POLICY_REVOKE = 21; /* check-in grace period expired */
	
	public static final int ERROR_NO_FLEXLM_LIBRARY = 21; /* FlexLM library not available */
	
	/* Borrow type */
	public static final int BORROW_UNKNOWN = -1;
	public static final int BORROW_NONE    =  0;
	public static final int BORROW_AUTO    =  1;
	public static final int BORROW_MANUAL  =  2;

	
	/* methods to be implemented */
    /* Event listener handling methods */
    boolean addListener (INetworkedLicenseChangeListener listener);
    void removeListener (INetworkedLicenseChangeListener listener);
    void fireEvent(int mainStatus, int detailStatus);
    void clearListeners();
    /***********************************/
	
    
	
	
	/* license methods */
	/* license header methods */
	public void setLicenseId(long licenseId);
	public long getLicenseId();
	public void setImprintId(long imprintId);
	
	/* Product associated */
	public void setProductInfo(Product productInfo);
	public Product getProductInfo();
	
	/* Capability reporting	 */
	public int refresh(Product info);

	/* License file header location */
	public void setHost(String host);
	public void setPort(int port);
	public void setBackup(String host, int port);
	
	/* User info */
	public void setCoUserName(String name);
	public void setCoHostName(String name);
	public String getCoUserName();
	public String getCoHostName();
	/*license actions */
	public int checkout( );
	public int borrow(long duration, String name);
	public int borrow(long duration);
	public int heartbeat();

	/* check-in actions */
	public void setReAcquireable(boolean flag);
	public boolean isReAcquireable();
	public int checkin();
	
	/* borrowing type*/
	public int getBorrowingType();
    public long getBorrowingLimit();
	public long  getBorrowingLeft();
	
	
	/* capability reporting */
	public int getErrorCode();
	public String getErrorMessage();

}
