/*
 * Checked exception that carries only a message text.
 */
package com.ixvara.mementofx.crypto;

public class CryptoHelperException extends Exception {
    private static final long serialVersionUID = 9198874648607918125L;

    public CryptoHelperException(final String error) {
        super(error);
    }
}
