/*
 * Splits a clamd reply into a result code taken from its last word and a message with that word
 * and any leading "name: " prefix removed, keeping the raw text too. The ClamAV socket client
 * builds one from each scan reply, and the shared INTERRUPTED instance reports a scan cut short by
 * thread interruption.
 */
package com.oracle.determinations.antivirus.clamav;

import com.oracle.determinations.antivirus.ScanResponse;

import java.util.Objects;

final class StreamResponse implements ScanResponse {

  private final String rawResponse;

  private final ResponseCode code;

  private final String message;

  public static final StreamResponse INTERRUPTED = new StreamResponse("Thread interrupted ERROR");

  StreamResponse(String response) {
    this.rawResponse = Objects.requireNonNull(response);
    if (response.length() > 0) {
      StringBuilder builder = new StringBuilder(rawResponse);
      int idx = response.lastIndexOf(' ');
      // A reply with no space, or whose only space is first, gets Other.
      if (idx > 0) {
        String code = response.substring(idx + 1);
        switch (code) {
          case "OK":
            this.code = ResponseCode.Ok;
            builder.setLength(idx);
            break;
          case "FOUND":
            this.code = ResponseCode.Found;
            builder.setLength(idx);
            break;
          case "ERROR":
            this.code = ResponseCode.Error;
            builder.setLength(idx);
            break;
          default:
            this.code = ResponseCode.Other;
            break;
        }
      } else {
        this.code = ResponseCode.Other;
      }
      // Example: "stream: Eicar-Test FOUND" loses " FOUND", then colon is 6 and the space at 7
      // follows it, so the message becomes "Eicar-Test".
      int colon = builder.indexOf(": ");
      if (colon > 0 && builder.length() > colon + 1) {
        if (builder.indexOf(" ") == colon+1) {
          builder.delete(0, colon + 2);
        }
      } else if (builder.indexOf(":") == builder.length()-1 && builder.indexOf(" ") < 0) {
        // Example: "stream: OK" is cut to "stream:", which ends in its only colon and has no
        // space, so the message is empty.
        builder.setLength(0);
      }
      this.message = builder.toString();
    } else {
      this.code = ResponseCode.Other;
      this.message = response;
    }
  }

  @Override
  public String getRawResponse() {
    return rawResponse;
  }

  @Override
  public ResponseCode getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder().append(code);
    // An empty message prints the code alone.
    if (message.length() > 0) {
      sb.append(": ").append(message);
    }
    return sb.toString();
  }
}
