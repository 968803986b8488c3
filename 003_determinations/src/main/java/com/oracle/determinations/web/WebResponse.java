package com.oracle.determinations.web;

import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Describes an outgoing HTTP response. The status, length, content type and encoding setters
 * return the response itself so they can be chained before a send method writes the body as JSON,
 * HTML, XML, text or raw bytes. Headers and cookies are set through separate void methods.
 */
public interface WebResponse {

    public WebResponse setStatus(int statusCode);
    public WebResponse setContentLength(int length);
    public WebResponse setContentType(String contentType);
    public WebResponse setCharacterEncoding(String characterEncoding);

    public void setHeader(String name, String value);
    public void setCookie(String name, String value, String path, int expire, boolean secure, boolean httpOnly);
    public void clearCookie(String name, String path);

    public void sendJsonResponse(String json) throws IOException;
    public void sendJsonResponse(JSONObject json) throws IOException;

    public void sendHtmlResponse(ByteArrayOutputStream content) throws IOException;
    public void sendHtmlResponse(String content) throws IOException;
    public void sendXmlResponse(String xml) throws IOException;

    public void send(String content) throws IOException;
    public void send() throws IOException;
    public void send(ByteArrayOutputStream content) throws IOException;
    public void send(byte[] content) throws IOException;

    /**
     * Unlike the send methods, this declares no IOException.
     */
    public void sendRedirect(String url);

}
