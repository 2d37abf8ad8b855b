/*
 * The stages of NativePushInstallation.describe and the failure that reports the last stage
 * reached together with the error: its message is the error code (such as PUSH_CONSENT_REQUIRED)
 * and its cause the original error.
 */
package top.quanelia.lightnote;

final class NativePushDiagnostics {
    private NativePushDiagnostics() {
    }

    enum Stage {
        PRIVACY,
        IDENTITY,
        INSTALLATION_READ,
        REVISION,
        INSTALLATION_WRITE,
        DESCRIPTION
    }

    static Failure failure(Stage stage, Exception error) {
        return new Failure(stage, error);
    }

    static final class Failure extends Exception {
        final Stage stage;

        private Failure(Stage stage, Exception error) {
            super(error.getMessage(), error);
            this.stage = stage;
        }
    }
}
