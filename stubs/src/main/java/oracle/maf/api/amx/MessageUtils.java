package oracle.maf.api.amx;

import oracle.adfmf.stub.Container;

/**
 * Stand-in for the mobile framework's page messages: the container stand-in records and prints
 * each message.
 */
public class MessageUtils {
    public enum Severity {
        SEVERE
    }

    public static void sendMessage(Severity severity, String message) {
        Container.get().message(severity.name(), message);
    }
}
