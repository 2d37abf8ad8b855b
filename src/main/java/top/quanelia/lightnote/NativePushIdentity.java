/*
 * One-way identifiers for the push installation. digest turns a value into SHA-256 hex, with the
 * empty string for an empty or missing value, so that describe can compare it with the empty
 * default of its preferences. key derives the device key from the platform id when that id is
 * usable, else from the installation id, scoped to one user, package and push app; the raw
 * platform id never leaves this class.
 */
package top.quanelia.lightnote;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class NativePushIdentity {
    private NativePushIdentity() {
    }

    static String digest(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte part : hash) {
                hex.append(String.format("%02x", part));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Each part is digested before joining, so no value can shift the boundary between two others.
     */
    static String key(String platformId, String installationId, String userId, String packageName, String pushAppId) {
        String source = usablePlatformId(platformId)
                ? "platform:" + digest(platformId)
                : "installation:" + digest(installationId);
        return digest(source + ":" + digest(userId) + ":" + digest(packageName) + ":" + digest(pushAppId));
    }

    /**
     * A missing, blank or all-zero id is not unique to the device, so it is not used.
     */
    static boolean usablePlatformId(String platformId) {
        return platformId != null && !platformId.trim().isEmpty() && !platformId.matches("0+");
    }
}
