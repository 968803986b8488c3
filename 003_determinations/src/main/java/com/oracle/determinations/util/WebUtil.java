/*
 * Turns an IP address literal into one canonical string. formatCanonicalIP strips brackets and any
 * zone suffix, and rejects text that has no colon and is not a strict dotted quad per
 * isIPv4Literal. It then parses the rest with InetAddress. IPv6 results are rebuilt by formatIPv6
 * from the sixteen raw bytes, while IPv4 results use getHostAddress. The class keeps no state.
 */
package com.oracle.determinations.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Web helpers.
 */
public final class WebUtil {

    private WebUtil() {
    }

    /**
     * Gives the canonical text of an IP address literal: dotted decimal for IPv4 (also for an
     * IPv4-mapped IPv6 address), and for IPv6 lower-case hex groups without leading zeros, with
     * the longest run of two or more zero groups written as "::" (RFC 5952). Surrounding brackets
     * and a zone id ("%eth0") are dropped. Host names are not looked up: anything that is not an
     * address literal throws UnknownHostException.
     */
    public static String formatCanonicalIP(String ipAddress) throws UnknownHostException {
        // A null argument is handled like blank text, which has no colon and not four dotted
        // parts, so it throws below.
        String ip = ipAddress == null ? "" : ipAddress.trim();
        if (ip.startsWith("[") && ip.endsWith("]")) {
            ip = ip.substring(1, ip.length() - 1);
        }
        // The zone is cut after unbracketing, so "[fe80::1%eth0]" becomes "fe80::1".
        int zone = ip.indexOf('%');
        if (zone >= 0) {
            ip = ip.substring(0, zone);
        }
        // Only literals reach InetAddress, so no name service is ever asked.
        if (ip.indexOf(':') < 0 && !isIPv4Literal(ip)) {
            throw new UnknownHostException("Not an IP address: " + ipAddress);
        }
        InetAddress address = InetAddress.getByName(ip);
        if (address instanceof Inet6Address) {
            return formatIPv6(address.getAddress());
        }
        return address.getHostAddress();
    }

    /**
     * Strict dotted-quad test: split with -1 keeps empty trailing parts, so "1.2.3." fails. Each
     * part must be one to three ASCII digits with a value of at most 255, and leading zeros such
     * as "010" pass. The > '9' test rejects non-ASCII digits that Character.isDigit accepts.
     */
    private static boolean isIPv4Literal(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i)) || part.charAt(i) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static String formatIPv6(byte[] bytes) {
        // Each pair of bytes forms one 16-bit group, high byte first; & 0xff stops negative bytes
        // from sign-extending.
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) {
            groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
        }
        // Find the first longest run of zero groups; a single zero group is not shortened.
        int bestStart = -1;
        // Starting at 1 means only runs of two or more win, and the strict > keeps the first of
        // equal runs. Example: 1:0:0:2:0:0:0:3 finds a run at 1 of length 2, then one at 4 of
        // length 3, giving "1:0:0:2::3".
        int bestLength = 1;
        for (int i = 0; i < 8; ) {
            if (groups[i] == 0) {
                int start = i;
                while (i < 8 && groups[i] == 0) {
                    i++;
                }
                if (i - start > bestLength) {
                    bestStart = start;
                    bestLength = i - start;
                }
            } else {
                i++;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                sb.append("::");
                i += bestLength - 1;
                continue;
            }
            // No colon goes before the first group or right after "::"; all-zero input is one run
            // of 8 starting at 0, so the result is "::" alone.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            sb.append(Integer.toHexString(groups[i]));
        }
        return sb.toString();
    }
}
