/*
 * Pins the rules of ApiAction.validate and ApiResponsePolicy with fixed inputs: which action
 * strings pass, which replies count as unusable, how exceptions map to connection messages, and
 * which header and CSRF values are accepted.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.junit.Test;

/** The rules every request rests on: which action strings may be sent, and how replies read. */
public class ApiRulesTest {
    @Test public void actionsPassOnlyKnownParametersWithSafeValues() {
        // Percent escapes such as %20 and an empty q pass unchanged.
        assertEquals("products&page=2&q=x%20y", ApiAction.validate("products&page=2&q=x%20y"));
        assertEquals("services&page=1&q=", ApiAction.validate("services&page=1&q="));
        assertEquals("orders&page=1&filter=running", ApiAction.validate("orders&page=1&filter=running"));
        // Refused: null, a capital or leading digit, a trailing or nameless '&', missing or empty
        // values (an empty id, though an empty q passes above), a repeated name, a negative id, an
        // unknown filter or name, quotes, brackets, a broken escape and an overlong q.
        for (String refused : new String[]{null, "Products", "9lives", "list&", "cart&id", "cart&=1", "cart&id=",
                "cart&id=1&id=2", "service&id=-5", "orders&filter=open", "cart&color=red", "products&q=it's",
                "products&q=(x)", "products&q=%4", "products&q=%zz", "products&q=" + "a".repeat(1100)}) {
            // The refused value becomes the assertion message, and String.valueOf lets the null
            // case print.
            assertThrows(String.valueOf(refused), SecurityException.class, () -> ApiAction.validate(refused));
        }
    }

    @Test public void failureNamesUnusableRepliesAndLetsJsonThrough() {
        String blocked = ApiResponsePolicy.failure(200, "text/html", "<html>Imunify360 bot-protection</html>");
        assertTrue(blocked.contains("Imunify360"));
        // A 302 with a JSON type is still reported, and its message mentions the redirect.
        assertTrue(ApiResponsePolicy.failure(302, "application/json", "{}").contains("redirect"));
        assertNotNull(ApiResponsePolicy.failure(429, "text/plain", "slow down"));
        // The content type decides, not the status: a JSON 429 passes, a plain-text one does not,
        // yet a JSON 404 is still refused.
        assertNull(ApiResponsePolicy.failure(429, "application/json", "{\"message\":\"slow\"}"));
        assertNotNull(ApiResponsePolicy.failure(404, "application/json", "{}"));
        // An HTML body is recognised even under a text/plain type and a 500, giving the same
        // message as an empty text/html 200.
        assertTrue(ApiResponsePolicy.failure(500, "text/plain", "<!DOCTYPE html><p>x")
                .equals(ApiResponsePolicy.failure(200, "text/html", "")));
        assertNotNull(ApiResponsePolicy.failure(200, "text/plain", "{}"));
        // The JSON type matches regardless of case and with a charset parameter.
        assertNull(ApiResponsePolicy.failure(422, "Application/JSON; charset=utf-8", "{}"));
    }

    @Test public void connectionFailureReadsTheCauseChain() {
        String generic = ApiResponsePolicy.connectionFailure(new RuntimeException("x"));
        // A wrapped cause is found: an UnknownHostException inside a RuntimeException reads like
        // one thrown directly.
        assertEquals(ApiResponsePolicy.connectionFailure(new UnknownHostException()),
                ApiResponsePolicy.connectionFailure(new RuntimeException(new UnknownHostException())));
        for (Throwable t : new Throwable[]{new UnknownHostException(), new SSLException("x"), new SocketTimeoutException(), new ConnectException()}) {
            assertTrue(!ApiResponsePolicy.connectionFailure(t).equals(generic));
        }
        // A cause that points to itself must end the walk and give the generic message.
        Throwable loop = new Exception() { @Override public synchronized Throwable getCause() { return this; } };
        assertEquals(generic, ApiResponsePolicy.connectionFailure(loop));
    }

    @Test public void diagnosticHeadersAndCsrfTokensMustBePlain() {
        assertEquals("nginx/1.2 (x)", ApiResponsePolicy.safeDiagnosticHeader("nginx/1.2 (x)"));
        assertNull(ApiResponsePolicy.safeDiagnosticHeader("a\nb"));
        // Values with a line break or longer than 100 characters are refused.
        assertNull(ApiResponsePolicy.safeDiagnosticHeader("x".repeat(101)));
        assertTrue(ApiResponsePolicy.validCsrf("a".repeat(64)));
        // 64 lowercase characters pass; capitals or one character fewer fail.
        assertTrue(!ApiResponsePolicy.validCsrf("A".repeat(64)) && !ApiResponsePolicy.validCsrf("a".repeat(63)));
    }
}
