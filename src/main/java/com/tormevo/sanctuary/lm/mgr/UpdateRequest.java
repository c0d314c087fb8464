/*
 * Builds a license update request from a type, session id, registration key, optional security
 * token and an ordered list of profiles, then flattens it into Properties for sending.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdateRequest;
import com.tormevo.sanctuary.c8.ILicenseUpdateRequestProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A request to the update service. Sent as properties: type, session, regkey, token, profiletot
 * and profile_1 .. profile_n in their text form.
 */
public class UpdateRequest implements ILicenseUpdateRequest {

    private final String type;
    private final int sessionId;
    private int registrationKey;
    private String securityToken;
    private final List<ILicenseUpdateRequestProfile> profiles = new ArrayList<ILicenseUpdateRequestProfile>();

    public UpdateRequest(String type, int sessionId, ILicenseUpdateRequestProfile profile) {
        this.type = type;
        this.sessionId = sessionId;
        addProfile(profile);
    }

    @Override
    public void addProfile(ILicenseUpdateRequestProfile profile) {
        // A null profile is dropped, so passing null to the constructor leaves the request with no
        // profiles.
        if (profile != null) profiles.add(profile);
    }

    /**
     * Removes only the first profile equal to the argument, and later profiles move down one
     * place, so their profile_ numbers change.
     */
    @Override
    public void removeProfile(ILicenseUpdateRequestProfile profile) { profiles.remove(profile); }

    @Override
    public ILicenseUpdateRequestProfile[] getProfiles() {
        return profiles.toArray(new ILicenseUpdateRequestProfile[profiles.size()]);
    }

    @Override
    public void setRegistrationKey(int registrationKey) { this.registrationKey = registrationKey; }

    @Override
    public void setSecurityToken(String securityToken) { this.securityToken = securityToken; }

    @Override
    public Properties toProperties() {
        final Properties p = new Properties();
        p.setProperty("type", type);
        p.setProperty("session", Integer.toString(sessionId));
        // If setRegistrationKey was never called, regkey is still written, as "0".
        p.setProperty("regkey", Integer.toString(registrationKey));
        // Properties rejects null values, so the token key is left out entirely rather than set
        // empty.
        if (securityToken != null) p.setProperty("token", securityToken);
        p.setProperty("profiletot", Integer.toString(profiles.size()));
        // With two profiles this writes profiletot=2, then profile_1 and profile_2 in insertion
        // order.
        for (int i = 0; i < profiles.size(); i++) {
            p.setProperty("profile_" + (i + 1), profiles.get(i).toString());
        }
        return p;
    }
}
