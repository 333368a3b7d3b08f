package com.pelnorex.app;

import java.net.CookieHandler;

/**
 * Keeps the app's cookie handler (Capacitor sets its cookie manager as the default) out of update
 * requests. While any scope is open the default handler is null, and closing the last open scope
 * puts back the handler that was there before. Scopes may overlap on different threads.
 */
final class UpdateCookieIsolation {
    interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private static int openScopes;
    private static CookieHandler savedHandler;

    private UpdateCookieIsolation() {}

    static synchronized Scope begin() {
        if (openScopes++ == 0) {
            savedHandler = CookieHandler.getDefault();
            CookieHandler.setDefault(null);
        }
        return UpdateCookieIsolation::end;
    }

    private static synchronized void end() {
        if (--openScopes == 0) {
            CookieHandler.setDefault(savedHandler);
            savedHandler = null;
        }
    }
}
