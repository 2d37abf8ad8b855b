/*
 * Robolectric tests of NativePushInstallation against real shared preferences. They cover
 * describe's failures and their stages, how the revision counts per user, where the device key
 * comes from, and the rules for saving, reading and removing a binding. Each test starts from
 * cleared preferences, so a user's first describe gives revision 1.
 */
package top.quanelia.lightnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePushInstallationTest {
    /**
     * UUID-shaped values; by contrast, a binding id of 1 is rejected as invalid.
     */
    private static final String BINDING_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String GENERATION = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private final Application context = RuntimeEnvironment.getApplication();
    private final NativePushInstallation installation = new NativePushInstallation(context);

    /**
     * Checks the error's message code and, when stage is not null, that it is a Failure with that
     * stage. fail throws an AssertionError, which this catch does not take, so a call that returns
     * normally fails the test.
     */
    private static void assertFailure(String code, NativePushDiagnostics.Stage stage, ThrowingCall call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (Exception error) {
            assertEquals(code, error.getMessage());
            if (stage != null) {
                assertEquals(stage, ((NativePushDiagnostics.Failure) error).stage);
            }
        }
    }

    @Test
    public void describeFailsWithTheStageOfEachMissingPart() {
        // The checks run in order: consent first, then the app id, then the token, and an empty
        // token fails only at REVISION.
        assertFailure("PUSH_CONSENT_REQUIRED", NativePushDiagnostics.Stage.PRIVACY,
                () -> installation.describe("ada", "token", "app"));
        PrivacyConsentStore.accept(context);
        assertFailure("PUSH_APP_ID_UNAVAILABLE", NativePushDiagnostics.Stage.IDENTITY,
                () -> installation.describe("ada", "token", ""));
        assertFailure("PUSH_REVISION_INVALID", NativePushDiagnostics.Stage.REVISION,
                () -> installation.describe("ada", "", "app"));
    }

    @Test
    public void revisionMovesOnlyWithANewTokenAndAfterAdvance() throws Exception {
        PrivacyConsentStore.accept(context);
        // The same token keeps revision 1, and a new token moves it to 2; another user's count
        // starts at 1 on its own.
        assertEquals(1, installation.describe("ada", "one", "app").getLong("revision"));
        assertEquals(1, installation.describe("ada", "one", "app").getLong("revision"));
        assertEquals(2, installation.describe("ada", "two", "app").getLong("revision"));
        assertEquals(1, installation.describe("bob", "two", "app").getLong("revision"));
        installation.advance("ada");
        // After advance, describe with the unchanged token reports 4 where it had reported 2.
        assertEquals(4, installation.describe("ada", "two", "app").getLong("revision"));
    }

    @Test
    public void deviceKeyComesFromAUsablePlatformIdElseTheInstallationAndIsKept() throws Exception {
        PrivacyConsentStore.accept(context);
        // No platform id is set yet, so the key comes from the installation id.
        JSONObject fallback = installation.describe("ada", "token", "app");
        assertEquals("installation", fallback.getString("identityKind"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Setting a platform id afterwards leaves the key already kept for this user unchanged.
        assertEquals(fallback.getString("key"), installation.describe("ada", "token", "app").getString("key"));
        JSONObject scoped = installation.describe("bob", "token", "app");
        // A user first described after the platform id is set gets a scoped key that does not
        // contain the raw id.
        assertEquals("scoped", scoped.getString("identityKind"));
        assertFalse(scoped.getString("key").contains("a1b2c3d4e5f60718"));
        // Another push app id gives another key.
        assertNotEquals(scoped.getString("key"), installation.describe("bob", "token", "other").getString("key"));
        // A new installation (its data cleared) gets a new id, yet the same key from the platform id.
        context.getSharedPreferences("native_push_installation", 0).edit().clear().commit();
        JSONObject reinstalled = installation.describe("bob", "token", "app");
        assertNotEquals(scoped.getString("id"), reinstalled.getString("id"));
        assertEquals(scoped.getString("key"), reinstalled.getString("key"));
    }

    @Test
    public void bindingIsSavedOnlyForTheCurrentRevisionAndRemovedOnlyWhenItMatches() throws Exception {
        PrivacyConsentStore.accept(context);
        JSONObject description = installation.describe("ada", "token", "app");
        String id = description.getString("id");
        JSONObject binding = new JSONObject().put("id", BINDING_ID).put("generation", GENERATION)
                .put("userId", "ada").put("extra", "dropped");
        // Revision 2 or a different installation id is refused: save returns false and stores
        // nothing.
        assertFalse(installation.save("ada", binding, id, 2));
        assertFalse(installation.save("ada", binding, "another", 1));
        assertNull(installation.read("ada"));
        // A binding id of 1 makes save throw PUSH_BINDING_INVALID; no stage is checked.
        assertFailure("PUSH_BINDING_INVALID", null,
                () -> installation.save("ada", new JSONObject().put("id", "1").put("generation", GENERATION)
                        .put("userId", "ada"), id, 1));
        // A matching installation id and revision 1 save. read returns only id, generation and
        // userId, dropping the extra field.
        assertTrue(installation.save("ada", binding, id, 1));
        assertEquals("{\"id\":\"" + BINDING_ID + "\",\"generation\":\"" + GENERATION + "\",\"userId\":\"ada\"}",
                installation.read("ada").toString());
        // A remove whose generation does not match leaves the binding in place.
        installation.remove("ada", new JSONObject().put("id", BINDING_ID).put("generation", BINDING_ID));
        assertEquals(BINDING_ID, installation.read("ada").getString("id"));
        // The exact binding removes it, and read returns null again.
        installation.remove("ada", binding);
        assertNull(installation.read("ada"));
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }
}
