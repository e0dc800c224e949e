/*
 * Holds one mail account: its id, address and names, its receive host, its provider type, and
 * flags such as compliance and EWS trust. The receive host is kept two ways, as the HostAuthEntity
 * and as its id in hostAuthKeyRecv. setHostAuthRecv keeps the two in step, while
 * setHostAuthKeyRecv sets only the id. Provider checks compare serverType, and protocol checks
 * read the host's protocol string.
 */
package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.model.AccountExtraData;
import com.brivirix.hd3.domain.model.nfal.NFALToken;

/**
 * A mail account as the app stores it. An account that is not yet saved has id 0.
 */
public class AccountEntity {
    private long id;
    private String emailAddress;
    private String displayName;
    private HostAuthEntity hostAuthRecv;
    /**
     * This id is set by setHostAuthRecv from the host's id, or directly by setHostAuthKeyRecv.
     * After the latter it can name a host other than hostAuthRecv.
     */
    private long hostAuthKeyRecv;
    private long ownerAccountKey;
    private boolean compliance;
    private boolean testBedDomain;
    private String ewsUrl;
    private boolean ewsUseTrustAll;
    private String serverType;
    private String photoKey;
    private AccountExtraData accountExtraData;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * An account counts as saved only when its id is positive. A new account has 0, so isSaved is
     * false for it, and also for any negative id.
     */
    public boolean isSaved() {
        return id > 0;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public HostAuthEntity getHostAuthRecv() {
        return hostAuthRecv;
    }

    public void setHostAuthRecv(HostAuthEntity hostAuthRecv) {
        this.hostAuthRecv = hostAuthRecv;
        // A null host clears the object but keeps the previous key, so getHostAuthKeyRecv still
        // returns the old id.
        if (hostAuthRecv != null) {
            hostAuthKeyRecv = hostAuthRecv.getId();
        }
    }

    public long getHostAuthKeyRecv() {
        return hostAuthKeyRecv;
    }

    public void setHostAuthKeyRecv(long hostAuthKeyRecv) {
        this.hostAuthKeyRecv = hostAuthKeyRecv;
    }

    /**
     * The account that owns this shared mailbox, or 0.
     */
    public long getOwnerAccountKey() {
        return ownerAccountKey;
    }

    public void setOwnerAccountKey(long ownerAccountKey) {
        this.ownerAccountKey = ownerAccountKey;
    }

    /**
     * The NFAL connection digest the account was registered under.
     */
    public String getNfalValue() {
        // Returns null when there is no receive host or the host has no NFAL token. Otherwise it
        // returns the token's primary value.
        NFALToken token = hostAuthRecv != null ? hostAuthRecv.getNfalToken() : null;
        return token != null ? token.findPrimaryValue() : null;
    }

    public boolean isCompliance() {
        return compliance;
    }

    public void setCompliance(boolean compliance) {
        this.compliance = compliance;
    }

    public boolean isTestBedDomain() {
        return testBedDomain;
    }

    public void setTestBedDomain(boolean testBedDomain) {
        this.testBedDomain = testBedDomain;
    }

    public String getEwsUrl() {
        return ewsUrl;
    }

    public void setEwsUrl(String ewsUrl) {
        this.ewsUrl = ewsUrl;
    }

    public boolean getEwsUseTrustAll() {
        return ewsUseTrustAll;
    }

    public void setEwsUseTrustAll(boolean ewsUseTrustAll) {
        this.ewsUseTrustAll = ewsUseTrustAll;
    }

    /**
     * The provider the account was set up for: "Gmail", "Outlook", "Yahoo", "AOL", "OfficeMail",
     * or empty for a server of its own.
     */
    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public boolean isYahooServer() {
        // The comparison is exact and case-sensitive, so "yahoo" or a null serverType gives false.
        // The same holds for the AOL and OfficeMail checks.
        return "Yahoo".equals(serverType);
    }

    public boolean isAolServer() {
        return "AOL".equals(serverType);
    }

    public boolean isOfficeMailServer() {
        return "OfficeMail".equals(serverType);
    }

    public boolean isGmailProtocolType() {
        // The protocol checks read the receive host, so they return false until a host is set.
        // They compare lower-case protocol names, unlike the capitalised serverType values.
        return hostAuthRecv != null && "gmail".equals(hostAuthRecv.getProtocol());
    }

    public boolean isActiveSync() {
        return hostAuthRecv != null && "eas".equals(hostAuthRecv.getProtocol());
    }

    public String getPhotoKey() {
        return photoKey;
    }

    public void setPhotoKey(String photoKey) {
        this.photoKey = photoKey;
    }

    public AccountExtraData getAccountExtraData() {
        return accountExtraData;
    }

    public void setAccountExtraData(AccountExtraData accountExtraData) {
        this.accountExtraData = accountExtraData;
    }
}
