/*
 * The app's web origin, the one page origin that the shell trusts with its bridges. The LightNote
 * web app is served apart from this repo; here the setting points at this machine.
 */
package top.quanelia.lightnote;

import java.net.URI;
import java.net.URISyntaxException;

final class WebViewSupport {
    static final String WEB_ORIGIN = "https://localhost";
    private static final URI ORIGIN = URI.create(WEB_ORIGIN);

    private WebViewSupport() {
    }

    /**
     * True only when scheme, host and port all equal those of WEB_ORIGIN; a missing or malformed
     * URL is not trusted.
     */
    static boolean isTrustedWebOrigin(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI page = new URI(url);
            return ORIGIN.getScheme().equalsIgnoreCase(page.getScheme())
                    && ORIGIN.getHost().equalsIgnoreCase(page.getHost())
                    && port(ORIGIN) == port(page);
        } catch (URISyntaxException error) {
            return false;
        }
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 && "https".equalsIgnoreCase(uri.getScheme()) ? 443 : uri.getPort();
    }
}
