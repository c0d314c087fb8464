package com.tormevo.sanctuary.el.flexlm;

import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.Heartbeat;
import com.macrovision.flexlm.HeartbeatEvent;
import com.macrovision.flexlm.HeartbeatListener;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A ConnectionData implementation for use with JavaFlexlm and heartbeat enabled
 */
class FlexlmConnectionData extends ConnectionDataAdapter implements HeartbeatListener
{
    /**
     * The username
     */
    private String username = null;

    /**
     * The host name
     */
    private String hostName = null;

    /**
     * The Heartbeat object associated to this connection data.
     */
    private Heartbeat heartbeat = null;

    /**
     * Construct a new FlexlmConnectionData object.
     *
     * @param username The username for this connection
     * @param hostname The host name
     */
    public FlexlmConnectionData( String username, String hostname )
    {
        this.username = username;
        // A null host name is allowed and is resolved on each getHostname call.
        hostName = hostname;
    }

    /* (non-Javadoc)
     * @see com.macrovision.flexlm.ConnectionDataAdapter#getUsername()
     */
    public String getUsername()
    {
        return username;
    }

    /* (non-Javadoc)
     * @see com.macrovision.flexlm.ConnectionDataAdapter#getHostname()
     */
    public String getHostname()
    {
        // without a given host name, fall back to the local machine name
        String realHostName = hostName;
        // If the local host lookup fails, null is returned.
        if ( realHostName == null )
        {
            InetAddress addr = null;
            try
            {
                addr = InetAddress.getLocalHost();
            }
            catch ( UnknownHostException e ) { }
            if ( addr != null )
            {
                realHostName = addr.getHostName();
            }
        }
        return realHostName;
    }

    /* (non-Javadoc)
     * @see com.macrovision.flexlm.ConnectionDataAdapter#getDisplay()
     */
    public String getDisplay()
    {
        // Constant display value reported to the library.
        return "JavaDisplay";
    }

    /**
     * @see com.macrovision.flexlm.ConnectionDataAdapter#getServerTimeout()
     */
    public int getServerTimeout()
    {
        // Server timeout value passed to the library.
        return 20;
    }

    /**
     * Reconnect events are ignored; heartbeat failures are seen only through sendHeartbeat's
     * return code.
     */
    public void reconnectAttempted( HeartbeatEvent he )
    {
    }

    public void reconnectFailed( HeartbeatEvent he )
    {
    }

    public void reconnectSucceeded( HeartbeatEvent he )
    {
    }

    /* (non-Javadoc)
     * @see com.macrovision.flexlm.ConnectionDataAdapter#initHeartbeat(com.macrovision.flexlm.Heartbeat)
     */
    public void initHeartbeat( Heartbeat hbt ) throws FlexlmException
    {
        // heartbeat interval 0: heartbeats are sent manually through sendHeartbeat()
        heartbeat = hbt;
        // The heartbeat reference exists only after the library calls this method.
        heartbeat.setHeartbeatInterval( 0 );
    }

    /**
     * @return the return code from {@link Heartbeat#sendHeartbeat()}
     */
    public int sendHeartbeat()
    {
        // Throws NullPointerException if initHeartbeat was never called. FlexlmLicense.heartbeat
        // catches this and returns 12.
        return heartbeat.sendHeartbeat();
    }
}
