/*
 * Derives endpoint names from deployment names in two forms: one replaces each disallowed
 * character with '_', the other drops it. Both use isKept for the allowed set and withNameStart to
 * make the first character a letter or '_'.
 */
package com.oracle.determinations.util;

/**
 * Names under which a deployment is reached on the decision service (SOAP) endpoints. The name
 * must be usable as a URL path segment and as an XML name in the service description, so
 * characters other than ASCII letters, digits, '-', '_' and '.' are not kept.
 */
public final class EndpointNames {

    private EndpointNames() {
    }

    /**
     * Each character that is not kept becomes '_', and a name that does not start with a letter
     * or '_' gets a leading '_': "My Policy (v2)" gives "My_Policy__v2_", "2019 rates" gives
     * "_2019_rates".
     */
    public static String getRulebaseEndpointNameForDS(String deploymentName) {
        // The extra capacity leaves room for the '_' that withNameStart may insert.
        StringBuilder sb = new StringBuilder(deploymentName.length() + 1);
        for (int i = 0; i < deploymentName.length(); i++) {
            char c = deploymentName.charAt(i);
            sb.append(isKept(c) ? c : '_');
        }
        return withNameStart(sb);
    }

    /**
     * The form used by 11.2 endpoints: characters that are not kept are dropped, so
     * "My Policy (v2)" gives "MyPolicyv2". A name that does not start with a letter or '_' gets a
     * leading '_'.
     */
    public static String getRulebaseEndpointNameForDS112(String deploymentName) {
        StringBuilder sb = new StringBuilder(deploymentName.length() + 1);
        for (int i = 0; i < deploymentName.length(); i++) {
            char c = deploymentName.charAt(i);
            if (isKept(c)) {
                sb.append(c);
            }
        }
        return withNameStart(sb);
    }

    private static boolean isKept(char c) {
        // Only ASCII ranges are tested, so a letter such as 'é' is replaced or dropped.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.';
    }

    private static String withNameStart(StringBuilder sb) {
        // Digits, '-' and '.' pass isKept but cannot start the name, so "-x" gives "_-x". An empty
        // result, for example from "()" in the dropping form, becomes "_".
        if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }
}
