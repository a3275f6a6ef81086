/*
 * Enum singleton that keeps one encrypting CryptoHelper per library UUID in a concurrent map.
 * setEncryptor builds and registers a helper, getEncryptor looks it up, and removeEncryptor drops
 * it.
 */
package com.ixvara.mementofx.crypto;

import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public enum LibraryCryptManager {
    INSTANCE;

    private Map<String, CryptoHelper> cryptHelpers;

    LibraryCryptManager() {
        this.cryptHelpers = new ConcurrentHashMap<>();
    }

    public void setEncryptor(LocalLibrary library) {
        // A UUID that is already present keeps its helper, so a changed library key takes effect
        // only after removeEncryptor.
        if(cryptHelpers.containsKey(library.getUuid())) {
            return;
        }

        CryptoHelper crypto = new CryptoHelper();
        crypto.init(Cipher.ENCRYPT_MODE, CryptoHelper.generateSaltFromString(library.getUuid()));
        crypto.setPassword( library.getLibKey().getLibraryKeyDecrypted() );
        cryptHelpers.put(library.getUuid(), crypto);
    }

    public void removeEncryptor(String libUUID) {
        cryptHelpers.remove(libUUID);
    }

    public CryptoHelper getEncryptor(String libUUID) {
        // A null UUID returns null up front, because ConcurrentHashMap.get throws on a null key.
        return (libUUID != null) ? cryptHelpers.get(libUUID) : null;
    }
}
