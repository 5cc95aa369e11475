package com.callalin.platform.auth.model;

/**
 * The provider credential a login was made with: login type, id, the password's SHA-512 hex, and
 * the id again when it is an e-mail address.
 */
public class NXPProviderAuthenticationInfo {

    public final int loginType;
    public final String id;
    public final char[] password;
    public final String emailId;

    public NXPProviderAuthenticationInfo(int loginType, String id, char[] password, String emailId) {
        this.loginType = loginType;
        this.id = id;
        this.password = password;
        this.emailId = emailId;
    }
}
