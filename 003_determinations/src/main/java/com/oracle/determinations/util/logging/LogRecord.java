/*
 * Carries the details of one logged user action as plain mutable properties, filled by setters and
 * read back by getters. Only the sender's address is derived: setIpSender picks between the peer
 * address and one passed on by a proxy, while the forwarded-for value is stored exactly as given.
 * toString prints the action, user, session, product and URL, and leaves out the referrer, user
 * agent and both addresses.
 */
package com.oracle.determinations.util.logging;

/**
 * One user action to be logged through an {@link ActionLogger}: what was done (subject, verb,
 * object), by whom and in which session, and the details of the request it came with.
 */
public class LogRecord {

    /**
     * Subject, verb and object together describe the action.
     */
    private String subject;
    private String verb;
    /**
     * Called objectValue here; toString prints it under the label object.
     */
    private String objectValue;
    private String userId;
    private String sessionId;
    private String productName;
    private String url;
    private String referrer;
    private String userAgent;
    private String ipSender;
    private String ipForwardedFor;

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getVerb() {
        return this.verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public String getObjectValue() {
        return this.objectValue;
    }

    public void setObjectValue(String objectValue) {
        this.objectValue = objectValue;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferrer() {
        return this.referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getIpSender() {
        return this.ipSender;
    }

    /**
     * Sets the sender's address. When a front proxy passed on the client's address, that address
     * is the sender; otherwise the address of the connection's peer is.
     *
     * @param remoteAddress the address of the connection's peer
     * @param proxyRemoteAddress the client address passed on by the proxy, or null
     */
    public void setIpSender(String remoteAddress, String proxyRemoteAddress) {
        // A proxy value that is null, empty or only whitespace falls back to remoteAddress;
        // otherwise it is stored trimmed, so " x " becomes "x". remoteAddress is stored untrimmed
        // and may itself be null.
        this.ipSender = proxyRemoteAddress != null && !proxyRemoteAddress.trim().isEmpty()
                ? proxyRemoteAddress.trim() : remoteAddress;
    }

    public String getIpForwardedFor() {
        return this.ipForwardedFor;
    }

    /**
     * Not trimmed or checked, unlike the sender address.
     */
    public void setIpForwardedFor(String ipForwardedFor) {
        this.ipForwardedFor = ipForwardedFor;
    }

    @Override
    public String toString() {
        // Null properties print as the word null.
        return "LogRecord {subject=" + this.subject + ", verb=" + this.verb + ", object=" + this.objectValue
                + ", userId=" + this.userId + ", sessionId=" + this.sessionId + ", productName=" + this.productName
                + ", url=" + this.url + '}';
    }
}
