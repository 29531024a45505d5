/*
 * Names the app database file and keeps its password in preferences only in encrypted form, using
 * a KeyStoreHelper key under one fixed alias. setDatabasePassword creates the key on first use and
 * stores the ciphertext. getDatabasePassword decrypts it again and yields null when either the
 * stored value or the key is missing.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.util.KeyStoreHelper;

@Deprecated
public class AppDatabaseOpenHelper extends DatabaseHelper {

    public AppDatabaseOpenHelper(Context context) {
        // getDBName returns this same file name, so the two must stay equal.
        super(context, "tumbleweed.sqlite3");
    }

    @Override
    public DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    @Override
    public String getDBName() {
        return "tumbleweed.sqlite3";
    }

    @Override
    protected String getDatabasePassword() {
        String password = null;
        String encryptedPassword = PreferencesHelper.getAppDbEncryptedPassword();
        if (!TextUtils.isEmpty(encryptedPassword)) {
            // Must match the alias in setDatabasePassword, or the stored password can no longer be
            // decrypted.
            String alias = "app-db-encrypted-password";
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();

            if (keyStoreHelper.isKeyExisting(alias)) {
                password = keyStoreHelper.decryptData(alias, encryptedPassword);
            }
        }
        return password;
    }

    @Override
    protected void setDatabasePassword(String password) {
        // Empty or null passwords are ignored, which leaves any earlier stored value in place.
        if (!TextUtils.isEmpty(password)) {
            String alias = "app-db-encrypted-password";

            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();

            if (!keyStoreHelper.isKeyExisting(alias)) {
                keyStoreHelper.createKey(alias);
            }

            PreferencesHelper.setAppDbEncryptedPassword(keyStoreHelper.encryptData(alias, password));
        }
    }

}
