/*
 * Holds a library key encrypted under a password derived from the user's password, along with an
 * MD5 hash of that derived password. create encrypts a plain key under the current user's derived
 * password, and isRightCurrentPass compares the stored hash with the current user's.
 * getLibraryKeyDecrypted reverses the encryption using either the current user's password or a
 * given one.
 */
package com.ixvara.mementofx.crypto;

import com.ixvara.droidbase.utils.MD5;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.CryptoUtils;

import java.io.Serializable;

public class LibraryKeyItem implements Serializable {
    private String encryptedKey;
    private String passHash;

    public LibraryKeyItem() {
    }

    /**
     * Copy constructor that takes over the other item's two string fields.
     */
    public LibraryKeyItem(LibraryKeyItem keyItem) {
        this(keyItem.encryptedKey, keyItem.passHash);
    }

    public LibraryKeyItem(String encryptedKey, String passHash) {
        this.encryptedKey = encryptedKey;
        this.passHash = passHash;
    }

    public String getPassHash()
    {
        return passHash;
    }

    public boolean isRightCurrentPass(){
        return passHash.equals( MD5.getInstance().hashString( getKeyEncryptPass() ));
    }

    /**
     * create from decrypted key
     */
    public static LibraryKeyItem create(String aesKey){
        String aesKeyEncrypted = CryptoUtils.encryptAES(getKeyEncryptPass(), aesKey );
        return new LibraryKeyItem(aesKeyEncrypted, getKeyEncryptHash());
    }

    public static String getKeyEncryptHash(){
        return MD5.getInstance().hashString( getKeyEncryptPass() );
    }

    private static String getKeyEncryptPass(){
        String userPass = MementoAPI.GET.getUserPass();
        // The class name is appended before cutting. A password shorter than 16 characters is
        // filled out from the class name, and one of 16 or more is cut to its own first 16
        // characters.
        String finalPass = userPass + LibraryCryptManager.class.getName();
        return finalPass.substring(0, 16);
    }

    public String getLibraryKeyDecrypted(String pass){
        // This derives the password the same way as getKeyEncryptPass; if the two differ, keys
        // made by create will not decrypt here.
        String finalPass = pass + LibraryCryptManager.class.getName();
        finalPass = finalPass.substring(0, 16);
        return CryptoUtils.decryptAES(finalPass, encryptedKey);
    }

    public String getLibraryKeyDecrypted() {
        return CryptoUtils.decryptAES(getKeyEncryptPass(), encryptedKey);
    }
}
