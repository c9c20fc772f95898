package com.inet.helpdesk.shared.rpc;

public class ConnectionUtils {

    /**
     * Removes all control characters (below 0x20, e.g. a trailing 0x00) from a computer name.
     *
     * @param computer name to check
     * @return corrected name or the same
     */
    public static String checkAndCorrectComputerName(String computer) {
        if (computer == null || computer.length() == 0) {
            return computer;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < computer.length(); i++) {
            char c = computer.charAt(i);
            // Keeps only characters at or above 0x20, so "PC1\0" becomes "PC1"; a name made only
            // of control characters becomes empty.
            if (c >= 32) {
                b.append(c);
            }
        }
        return b.toString();
    }

}
