package com.tormevo.sanctuary.el.flexlm;

import com.tormevo.sanctuary.c8.INetworkedLicenseChangeListener;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.el.LicenseErrors;
import com.tormevo.sanctuary.el.resources.ErrorMessages;
import com.tormevo.sanctuary.lm.mgr.OrderedProductInfo;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.util.ResourceBundle;

/**
 * NetworkedLicense backed by a JavaFlexlm License. Borrowing, backup servers, license ids and
 * listeners are accepted but have no effect. Error state is kept as the last FlexlmException or
 * the last heartbeat result.
 */
public class FlexlmLicense implements NetworkedLicense
{
    public static final String LICENSE_FILE_NAME = "license.dat";
    public static final String FLEX_FILEPATH_KEY = "flex_filepath";

    private License license;
    private OrderedProductInfo productInfo;
    private String hostName;
    private String coUserName;
    private String coHostName;
    private int port;
    private boolean connected = false;

    private FlexlmConnectionData connectionData;
    private FeatureSpecifier featureSpecifier;
    private FlexlmException lastException;
    private int lastHeartbeatResult;

    private static ErrorMessages errorMessages;

    static
    {
        // Loaded once per class and shared by all instances. Class initialisation fails if the
        // bundle is missing or is not an ErrorMessages.
        errorMessages = (ErrorMessages) ResourceBundle.getBundle( "com.tormevo.sanctuary.el.flexlm.ErrorMsgResource" );
    }

    public FlexlmLicense( Product p )
    {
        // The product must be an OrderedProductInfo, or the cast throws ClassCastException.
        setProductInfo( p );
        // The checkout user defaults to the JVM user until setCoUserName replaces it.
        coUserName = System.getProperty( "user.name" );
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setLicenseId(long)
     */
    public void setLicenseId( long licenseId )
    {
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#getLicenseId()
     */
    public long getLicenseId()
    {
        return 0L;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setImprintId(long)
     */
    public void setImprintId( long imprintId )
    {
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setProductInfo(com.tormevo.sanctuary.c8.Product)
     */
    public synchronized void setProductInfo( Product p )
    {
        // Same cast rule as the constructor: a Product that is not an OrderedProductInfo throws
        // ClassCastException.
        productInfo = (OrderedProductInfo) p;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#getProductInfo()
     */
    public Product getProductInfo()
    {
        return productInfo;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#refresh(com.tormevo.sanctuary.c8.Product)
     */
    public int refresh( Product p )
    {
        setProductInfo( p );
        // Only swaps the product info. It always returns 0 and does not check the license out
        // again.
        return OK;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setHost(java.lang.String)
     */
    public void setHost( String computer )
    {
        hostName = computer;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setPort(int)
     */
    public void setPort( int portNumber )
    {
        port = portNumber;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setBackup(java.lang.String, int)
     */
    public void setBackup( String backupComputer, int backupPort )
    {
    }

    /**
     * Map the specified flexlm error code to a license error code
     *
     * @param flexlmErrorCode The flexlm error code
     * @return The license error code
     */
    private int mapFlexlmCode( int flexlmErrorCode )
    {
        int licenseErrorCode;

        // Groups library major codes into license error codes. A major of 0 maps to 0, and any
        // code not listed maps to 12. Positive 4 is the only positive code in the table and maps
        // to 4.
        switch ( flexlmErrorCode )
        {
            case -526:
            case -516:
            case -510:
            case -509:
            case -508:
            case -507:
            case -505:
            case -504:
            case -503:
            case -502:
            case -501:
            case -500:
            case -114:
            case -82:
            case -77:
            case -30:
            case -13:
            case -11:
            case -8:
            case -2:
            case -1:
                licenseErrorCode = ERROR_INVALID_LICENSE_FILE;
                break;

            case -523:
            case -511:
            case -37:
            case -35:
            case -31:
            case -26:
            case -24:
            case -4:
                licenseErrorCode = ERROR_LIC_UNAVAILABLE;
                break;

            case -87:
            case -33:
            case -25:
            case -21:
            case -18:
            case -10:
            case -5:
            case -3:
                licenseErrorCode = ERROR_NO_LICENSE_ON_SERVER;
                break;

            case -84:
            case -39:
            case -38:
                licenseErrorCode = ERROR_USER_UNKNOWN;
                break;

            case -61:
            case -16:
            case -12:
                licenseErrorCode = ERROR_INVALID_RESPONSE;
                break;

            case -60:
            case -59:
            case -57:
            case -52:
            case -36:
            case -23:
            case -20:
            case -15:
            case -7:
            case 4:
                licenseErrorCode = ERROR_NO_SERVER_CONNECTION;
                break;

            case -50:
                licenseErrorCode = ERROR_EXPIRED_LICENSE;
                break;

            case -22:
            case -17:
                licenseErrorCode = ERROR_INVALID_REQUEST;
                break;

            case -14:
            case -9:
                licenseErrorCode = ERROR_ADDRESS_OUT_OF_RANGE;
                break;

            case 0:
                licenseErrorCode = OK;
                break;

            default:
                // Unknown codes fall back to 12, the same value used for unexpected exceptions in
                // checkout and heartbeat.
                licenseErrorCode = ERROR_UNKNOWN;
                break;
        }

        return licenseErrorCode;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setCoUserName(java.lang.String)
     */
    public synchronized void setCoUserName( String userName )
    {
        coUserName = userName;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setCoHostName(java.lang.String)
     */
    public synchronized void setCoHostName( String hostName )
    {
        coHostName = hostName;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#getCoUserName()
     */
    public synchronized String getCoUserName()
    {
        return coUserName;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#getCoHostName()
     */
    public synchronized String getCoHostName()
    {
        return coHostName;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#setReAcquireable(boolean)
     */
    public void setReAcquireable( boolean reAcquireable )
    {
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#isReAcquireable()
     */
    public boolean isReAcquireable()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#checkout()
     */
    public synchronized int checkout()
    {
        // make sure we have enough info to checkout feature
        String feature = productInfo.getProduct();
        String version = productInfo.getVersion();
        // Without a feature and a version nothing is built or checked in, and 4 is returned at
        // once.
        if ( feature == null || feature.length() == 0 || version == null || version.length() == 0 )
        {
            return 4;
        }
        // The feature name is product plus "_" plus sku, e.g. product "abc" with sku "pro" gives
        // "abc_pro". A null sku leaves "abc", but an empty sku gives "abc_".
        StringBuffer featureName = new StringBuffer( feature );
        String sku = productInfo.getSku();
        if ( sku != null )
        {
            featureName.append( '_' );
            featureName.append( sku );
        }

        // first try the license file path from the product info
        String licensePath = productInfo.getCustomAttributeValue( FlexlmLicense.FLEX_FILEPATH_KEY );

        // otherwise use port@host of the license server
        if ( licensePath == null )
        {
            StringBuffer sb = new StringBuffer();
            // A port of 0 or less is left out. For example, port 27000 with host "srv" gives
            // "27000@srv", and no port with no host gives "@localhost".
            if ( port > 0 )
            {
                sb.append( port );
            }
            sb.append( '@' );
            if ( hostName != null )
            {
                sb.append( hostName );
            }
            else
            {
                sb.append( "localhost" );
            }
            licensePath = sb.toString();
        }

        // check in any previously held license
        if ( license != null )
        {
            try
            {
                // Any held license is checked in before checking out again. A failure here is
                // recorded, but it neither stops the checkout nor changes the returned code.
                license.checkin();
            }
            catch ( FlexlmException fe )
            {
                recordError( fe );
            }
        }

        // need to create a new license object
        int licenseErrorCode = 0;
        // The License object is created only once and then reused. Later changes to the feature
        // name, version, path or co-user are not picked up while it exists.
        if ( license == null )
        {
            try
            {
                connectionData = new FlexlmConnectionData( coUserName, coHostName );
                featureSpecifier = new FeatureSpecifier( featureName.toString(),
                                                         version );
                license = new License( featureSpecifier,
                                       licensePath,
                                       new FlexlmCallback(),
                                       connectionData );
                license.setQueueMode( 0 );
            }
            catch ( FlexlmException fe )
            {
                licenseErrorCode = recordError( fe );
            }
        }

        // try to checkout the product
        try
        {
            // The short-circuit skips checkout when creation failed, which leaves license null. If
            // checkout returns false, 0 is still returned but connected stays false.
            if ( licenseErrorCode == 0 && license.checkout( 1 ) )
            {
                connected = true;
            }
        }
        catch ( FlexlmException fe )
        {
            licenseErrorCode = recordError( fe );
        }
        catch ( Exception ex )
        {
            // Non-Flexlm exceptions, including a NullPointerException, return 12 without being
            // recorded, so getErrorCode does not reflect them.
            licenseErrorCode = 12;
        }

        return licenseErrorCode;
    }

    /**
     * Borrow with agent; behaves like {@link #checkout()}
     *
     * @param duration - borrow duration
     * @param agent - borrow agent
     * @return license error code
     */
    public int borrow( long duration, String agent )
    {
        // Duration and agent are ignored.
        return checkout();
    }

    /* (non-Javadoc)
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#borrow(long)
     */
    public synchronized int borrow( long duration )
    {
        return checkout();
    }

    /**
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#heartbeat()
     */
    public synchronized int heartbeat()
    {
        int licenseErrorCode;
        // When not connected, a heartbeat performs a full checkout and returns its result.
        if ( !connected )
        {
            licenseErrorCode = checkout();
        }
        else
        {
            try
            {
                // heartbeat uses the returned result of sending data to the server
                int hbRetCode = connectionData.sendHeartbeat();
                // Any nonzero heartbeat return collapses to 4. It is stored so that getErrorCode
                // reports it when no exception is recorded.
                licenseErrorCode = ( hbRetCode == 0 ? 0 : 4 );
                lastHeartbeatResult = licenseErrorCode;
            }
            catch ( Exception ex )
            {
                // An exception here returns 12 but does not update lastHeartbeatResult.
                licenseErrorCode = 12;
            }
        }
        return licenseErrorCode;
    }

    /**
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#checkin()
     */
    public synchronized int checkin()
    {
        // The library checkin runs only while connected. The state below is reset in every case,
        // and the License object is kept for reuse.
        if ( connected )
        {
            if ( license != null )
            {
                try
                {
                    license.checkin();
                }
                catch ( Exception ex )
                {
                    // failures on checkin are ignored
                }
            }
        }

        // Clears the recorded exception but keeps lastHeartbeatResult, so getErrorCode may still
        // report a stale heartbeat error.
        lastException = null;
        connected = false;
        return OK;
    }

    public void clearListeners()
    {
    }

    public boolean addListener( INetworkedLicenseChangeListener listener )
    {
        // Listeners are not stored; adding one always reports success.
        return true;
    }

    public void removeListener( INetworkedLicenseChangeListener listener )
    {
    }

    public void fireEvent( int type, int changedToThisState )
    {
    }

    /**
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#getBorrowingType()
     */
    public int getBorrowingType()
    {
        return BORROW_NONE;
    }

    /**
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#getBorrowingLimit()
     */
    public long getBorrowingLimit()
    {
        return 0L;
    }

    /**
     * @see com.tormevo.sanctuary.c8.NetworkedLicense#getBorrowingLeft()
     */
    public long getBorrowingLeft()
    {
        return 0L;
    }

    /**
     * Record the specified FlexlmException as the last exception
     * and map it to a license error code
     *
     * @param ex The FlexlmException
     * @return The license error code
     */
    private int recordError( FlexlmException ex )
    {
        // Stored so that getErrorCode and getErrorMessage report this error until the next
        // checkin.
        lastException = ex;
        return getErrorCode();
    }

    /**
     * Get the error code of the last occurring error. This can
     * be an error from a FlexlmException (recorded) or the
     * result of the last heartbeat.
     *
     * @return The error code
     */
    public int getErrorCode()
    {
        // can return an error, 0, or error caught from heartbeat
        int lastErrCode = lastHeartbeatResult;
        // A recorded exception takes priority over the heartbeat result.
        if ( lastException != null )
        {
            lastErrCode = mapFlexlmCode( lastException.getMajor() );
        }
        return lastErrCode;
    }

    /**
     * Get the error message of the last occurring error.  This
     * can be an error converted to a flexlm major code or an
     * error from a heartbeat.
     *
     * @return The error message
     */
    public String getErrorMessage()
    {
        // can return an error, 0, or error caught from heartbeat
        int major = 0, minor = 0;
        if ( lastException != null )
        {
            major = lastException.getMajor();
            minor = lastException.getMinor();
        }
        else
        {
            // A heartbeat result fills both fields, e.g. 4 gives the suffix "(4,4)".
            major = lastHeartbeatResult;
            minor = lastHeartbeatResult;
        }
        // The major code is negated to form the lookup key, e.g. -15 looks up 15. A heartbeat
        // result of 4 looks up -4.
        int transcode = major * -1;
        String flexlmErrorMsg = null;
        // The bundle is static and shared by every instance, so lookups are serialized on it.
        synchronized ( errorMessages )
        {
            flexlmErrorMsg = errorMessages.getMessage( transcode );
        }
        if ( flexlmErrorMsg == null )
        {
            // With no specific message, falls back to the generic text for the mapped license
            // error code.
            flexlmErrorMsg = LicenseErrors.getMessage( mapFlexlmCode( major ) );
        }
        // The codes are always appended, e.g. "...(-15,3)".
        flexlmErrorMsg += "(" + major + "," + minor + ")";
        return flexlmErrorMsg;
    }
}
