/*
 * Checks which page URLs count as the web origin: https on localhost at the default port, with the
 * host matched regardless of case. Other schemes, other ports, longer hosts, about:blank and null
 * are refused.
 */
package top.quanelia.lightnote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebViewSupportTest {
    @Test
    public void onlyPagesOfTheWebOriginAreTrusted() {
        assertTrue(WebViewSupport.isTrustedWebOrigin("https://localhost/notes?id=1"));
        assertTrue(WebViewSupport.isTrustedWebOrigin("https://LOCALHOST:443/"));
        assertFalse(WebViewSupport.isTrustedWebOrigin("http://localhost/"));
        assertFalse(WebViewSupport.isTrustedWebOrigin("https://localhost:8443/"));
        assertFalse(WebViewSupport.isTrustedWebOrigin("https://localhost.example.com/"));
        // Here localhost is only userinfo before the @, and the real host is different, so the URL
        // is refused.
        assertFalse(WebViewSupport.isTrustedWebOrigin("https://localhost@example.com/"));
        assertFalse(WebViewSupport.isTrustedWebOrigin("about:blank"));
        assertFalse(WebViewSupport.isTrustedWebOrigin(null));
    }
}
