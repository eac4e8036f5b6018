/*
 * A sign-in failure that carries a user-facing message; it extends IOException so it passes
 * through the client's throws clauses.
 */
package com.dallero.launcher.auth.microsoft;

import java.io.IOException;

public final class MicrosoftAuthException extends IOException {
    public MicrosoftAuthException(String message) {
        super(message);
    }
}
