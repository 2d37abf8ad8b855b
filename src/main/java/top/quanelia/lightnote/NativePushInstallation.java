/*
 * Keeps one installation's push registration state in private shared preferences, separated per
 * user by a digest of the user id. describe checks consent and the push app id, works out the
 * revision and device key, stores them and returns them as JSON. save stores a server binding only
 * while the installation id and revision it was issued for are still current. read and remove
 * return or delete that binding, and advance bumps the revision. Every method is synchronized, so
 * read-modify-write sequences on the preferences never interleave on one instance.
 */
package top.quanelia.lightnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

final class NativePushInstallation {
    private static final String PREFS = "native_push_installation";
    private final Context context;
    private final SharedPreferences prefs;

    NativePushInstallation(Context context) {
        // The application context is kept so that holding this object does not hold an activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Used as the suffix of the revision, token_hash and binding keys, so each user keeps separate
     * state in one preference file.
     */
    private String accountKey(String userId) {
        return NativePushIdentity.digest(userId);
    }

    synchronized JSONObject describe(String userId, String nativeToken, String pushAppId) throws Exception {
        // stage is moved forward before each step, so the catch below reports the last step
        // reached together with the error.
        NativePushDiagnostics.Stage stage = NativePushDiagnostics.Stage.PRIVACY;
        try {
            if (!PrivacyConsentStore.isAccepted(context)) {
                throw new IOException("PUSH_CONSENT_REQUIRED");
            }
            stage = NativePushDiagnostics.Stage.IDENTITY;
            if (pushAppId == null || pushAppId.isEmpty()) {
                throw new IOException("PUSH_APP_ID_UNAVAILABLE");
            }
            String account = accountKey(userId);
            String tokenHash = NativePushIdentity.digest(nativeToken);
            // Device key and identity kind are stored per user and push app pair, while revision
            // and token hash are stored per user only.
            String installationAccount = account + ":" + NativePushIdentity.digest(pushAppId);
            stage = NativePushDiagnostics.Stage.INSTALLATION_READ;
            String id = prefs.getString("installation_id", "");
            // A fresh random id becomes permanent only if the commit below succeeds; a failed call
            // leaves the next call to draw a new one.
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
            }
            // The revision goes up only when the token digest differs from the stored one. For
            // example, stored 3 with a new token gives 4, and stored 3 with the same token stays
            // 3.
            long revision = prefs.getLong("revision:" + account, 0L);
            if (!tokenHash.equals(prefs.getString("token_hash:" + account, ""))) {
                revision++;
            }
            stage = NativePushDiagnostics.Stage.REVISION;
            // Revision 0 is still possible here when nothing is stored for the account and the
            // token digest equals the empty default.
            if (revision < 1 || revision >= 9007199254740991L) {
                throw new IOException("PUSH_REVISION_INVALID");
            }
            stage = NativePushDiagnostics.Stage.INSTALLATION_READ;
            String key = prefs.getString("device_key:" + installationAccount, "");
            String identityKind = prefs.getString("identity_kind:" + installationAccount, "installation");
            stage = NativePushDiagnostics.Stage.IDENTITY;
            // The key is derived once per user and push app pair and then reused from storage on
            // later calls.
            if (key.isEmpty()) {
                String platformId = null;
                try {
                    platformId = Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (RuntimeException ignored) {
                    // Without a platform id the key falls back to the installation identity.
                }
                key = NativePushIdentity.key(
                        platformId,
                        id,
                        userId,
                        context.getPackageName(),
                        pushAppId
                );
                // Only the derived key is persisted; the raw Android identifier is not stored.
                identityKind = NativePushIdentity.usablePlatformId(
                        platformId
                ) ? "scoped" : "installation";
            }
            stage = NativePushDiagnostics.Stage.INSTALLATION_WRITE;
            // All five values go into one commit; a false result is raised as a storage failure,
            // and no description is returned.
            if (!prefs.edit()
                    .putString("installation_id", id)
                    .putLong("revision:" + account, revision)
                    .putString("token_hash:" + account, tokenHash)
                    .putString("device_key:" + installationAccount, key)
                    .putString(
                            "identity_kind:" + installationAccount,
                            identityKind
                    )
                    .commit()) {
                throw new IOException("PUSH_STORAGE_FAILED");
            }
            stage = NativePushDiagnostics.Stage.DESCRIPTION;
            return new JSONObject()
                    .put("id", id)
                    .put("revision", revision)
                    .put("key", key)
                    .put("identityKind", identityKind)
                    .put("packageName", context.getPackageName())
                    .put("pushAppId", pushAppId)
                    .put(
                            "deviceLabel",
                            (Build.MODEL == null ? "Android"
                                    : Build.MODEL.substring(
                                    0,
                                    Math.min(96, Build.MODEL.length())
                            )).replaceAll("[\\p{Cntrl}]", " ")
                    );
        } catch (Exception error) {
            throw NativePushDiagnostics.failure(stage, error);
        }
    }

    synchronized JSONObject read(String userId) throws Exception {
        String value = prefs.getString("binding:" + accountKey(userId), "");
        // Returns null when nothing is stored; stored text that is not valid JSON makes the
        // JSONObject constructor throw.
        return value.isEmpty() ? null : new JSONObject(value);
    }

    synchronized boolean save(
            String userId,
            JSONObject binding,
            String installationId,
            long revision
    ) throws Exception {
        // A binding issued against an older installation id or revision is dropped with false
        // instead of an error, so the caller can tell it is stale.
        if (!installationId.equals(prefs.getString("installation_id", ""))
                || revision != prefs.getLong("revision:" + accountKey(userId), 0L)) {
            return false;
        }
        // The binding must name this user and carry an id and a generation of 36 hex digits or
        // hyphens.
        if (binding == null
                || !userId.equals(binding.optString("userId"))
                || !binding.optString("id").matches("[a-fA-F0-9-]{36}")
                || !binding.optString("generation").matches("[a-fA-F0-9-]{36}")) {
            throw new IOException("PUSH_BINDING_INVALID");
        }
        // Only id, generation and userId are kept; any other fields of the binding are discarded.
        JSONObject minimized = new JSONObject()
                .put("id", binding.getString("id"))
                .put("generation", binding.getString("generation"))
                .put("userId", userId);
        if (!prefs.edit()
                .putString("binding:" + accountKey(userId), minimized.toString())
                .commit()) {
            throw new IOException("PUSH_STORAGE_FAILED");
        }
        return true;
    }

    synchronized void remove(String userId, JSONObject binding) throws Exception {
        JSONObject current = read(userId);
        // Deletes only when the stored binding has the same id and generation, so a request for an
        // older binding leaves a newer one in place.
        if (current == null
                || binding == null
                || !current.optString("id").equals(binding.optString("id"))
                || !current.optString("generation").equals(
                        binding.optString("generation")
                )) {
            return;
        }
        if (!prefs.edit()
                .remove("binding:" + accountKey(userId))
                .commit()) {
            throw new IOException("PUSH_STORAGE_FAILED");
        }
    }

    synchronized void advance(String userId) {
        // The commit result is ignored here, unlike in the other writers.
        if (userId == null || userId.isEmpty()) {
            return;
        }
        String account = accountKey(userId);
        // Removing the token hash makes the next describe compare against the empty default
        // instead of the last token.
        prefs.edit()
                .putLong("revision:" + account, prefs.getLong("revision:" + account, 0L) + 1)
                .remove("token_hash:" + account)
                .commit();
    }
}
