/*
 * Holds one account's server sign-in settings as a mutable bean whose setters store each value
 * exactly as given, with no checks of their own. The int flags field is a bit set built from the
 * FLAG_ constants. isOAuthType and shouldTrustAllServerCerts are the only derived reads, and each
 * tests one bit, so whatever setFlags last stored decides their answers. The NFAL token travels in
 * the same object as the credentials.
 */
package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.model.nfal.NFALToken;
import com.brivirix.hd3.domain.platform.cypher.SecureString;

/**
 * How the app signs in to an account's server: protocol, address and credentials, and the NFAL
 * platform token the account was registered with.
 */
public class HostAuthEntity {
    /**
     * Flag bit: the connection uses SSL.
     */
    public static final int FLAG_SSL = 1;
    /**
     * Flag bit: the server's certificate is trusted whatever it is.
     */
    public static final int FLAG_TRUST_ALL = 8;
    /**
     * Flag bit: the credential is an OAuth token.
     */
    public static final int FLAG_OAUTH = 16;

    private long id;
    private String protocol;
    private String address;
    /**
     * Boxed, so it may be null when no port was set; unboxing it into an int without a null check
     * throws NullPointerException.
     */
    private Integer port;
    /**
     * Bits OR-ed from the FLAG_ constants, which take the distinct bits 1, 8 and 16; for example,
     * 17 is FLAG_SSL plus FLAG_OAUTH.
     */
    private int flags;
    private String loginId;
    /**
     * Handed out as the same reference the setter was given.
     */
    private SecureString password;
    private String extra1;
    private String userAgent;
    private String tempEmailAddress;
    private NFALToken nfalToken;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * "imap", "eas", "ews" or "gmail".
     */
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Masks the OAuth bit: flags 17 gives 17 & 16 = 16, so true, and flags 9 gives 0, so false.
     */
    public boolean isOAuthType() {
        return (flags & FLAG_OAUTH) != 0;
    }

    /**
     * Masks bit 8 alone, so other bits do not matter: flags 9 gives 8, so true, and flags 17 gives
     * 0, so false.
     */
    public boolean shouldTrustAllServerCerts() {
        return (flags & FLAG_TRUST_ALL) != 0;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public SecureString getPassword() {
        return password;
    }

    public void setPassword(SecureString password) {
        this.password = password;
    }

    /**
     * The packed OAuth data of an OAuth account.
     */
    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * The address typed in while the account is being set up, before it has an account.
     */
    public String getTempEmailAddress() {
        return tempEmailAddress;
    }

    public void setTempEmailAddress(String tempEmailAddress) {
        this.tempEmailAddress = tempEmailAddress;
    }

    public NFALToken getNfalToken() {
        return nfalToken;
    }

    public void setNfalToken(NFALToken nfalToken) {
        this.nfalToken = nfalToken;
    }
}
