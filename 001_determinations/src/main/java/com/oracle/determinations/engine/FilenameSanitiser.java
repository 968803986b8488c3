/*
 * Filters file-name characters one by one as a substitution sanitiser, shared as a single
 * stateless instance.
 */
package com.oracle.determinations.engine;

/**
 * Makes substituted values safe to use inside a file name: characters that file systems reserve
 * (path separators, wildcards, quotes, redirections and control characters) become underscores.
 */
public final class FilenameSanitiser implements SubstitutionSanitiser {

    private static final FilenameSanitiser INSTANCE = new FilenameSanitiser();

    /**
     * The private constructor leaves getInstance as the only way to the sanitiser.
     */
    private FilenameSanitiser() {
    }

    public static FilenameSanitiser getInstance() {
        return INSTANCE;
    }

    @Override
    public String sanitise(String rawValue) {
        // null passes through as null rather than becoming an empty name.
        if (rawValue == null) {
            return null;
        }
        // Each character maps to exactly one, so the length is kept; surrogate halves lie above
        // 0x7f and pass through unchanged.
        StringBuilder result = new StringBuilder(rawValue.length());
        for (int i = 0; i < rawValue.length(); i++) {
            char c = rawValue.charAt(i);
            // "a/b:c?.pdf" becomes "a_b_c_.pdf".
            if (c < 0x20 || c == 0x7f || "\\/:*?\"<>|".indexOf(c) >= 0) {
                result.append('_');
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
