/*
 * Keeps one text record in app-private shared preferences beside an HMAC-SHA256 signature made
 * with a key held in the Android keystore, so a record changed outside this class fails
 * verification. write signs first and then saves both values; read re-signs the stored record,
 * compares in constant time, and clears both entries on mismatch or error. Every public method is
 * synchronized on the class, so writes, reads and deletes never interleave.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

public final class CatoFullVersionGraceStore
{
    private static final String PREFS = "cato_full_version_grace";
    private static final String RECORD = "record";
    private static final String SIGNATURE = "signature";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "cato_full_version_grace_hmac_v1";

    private CatoFullVersionGraceStore() {}

    public static synchronized boolean write(String record)
    {
        try
        {
            // Signing happens before any edit, so a keystore failure returns false and leaves the
            // stored pair untouched.
            byte[] signature = sign(record);

            SharedPreferences preferences = preferences();
            // Record and Base64 signature go into one edit, so they are committed together rather
            // than one without the other.
            preferences.edit()
                       .putString(RECORD, record)
                       .putString(SIGNATURE, Base64.encodeToString(signature, Base64.NO_WRAP))
                       .commit();

            return true;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    public static synchronized String read()
    {
        try
        {
            SharedPreferences preferences = preferences();
            String record = preferences.getString(RECORD, null);
            String encodedSignature = preferences.getString(SIGNATURE, null);

            // A missing entry means nothing was stored, so null is returned without deleting
            // anything.
            if (record == null || encodedSignature == null)
                return null;

            // The signature is recomputed with the same keystore key and compared with the decoded
            // stored one.
            byte[] expected = sign(record);
            byte[] actual = Base64.decode(encodedSignature, Base64.NO_WRAP);

            // A record whose signature does not match is treated as tampered and removed
            if (!MessageDigest.isEqual(expected, actual))
            {
                delete();
                return null;
            }

            return record;
        }
        catch (Exception ignored)
        {
            // Any failure, such as malformed Base64 or a keystore error, clears the pair, so later
            // reads return null until the next write.
            delete();
            return null;
        }
    }

    /**
     * Removing keys that are absent has no effect.
     */
    public static synchronized void delete()
    {
        preferences().edit()
                     .remove(RECORD)
                     .remove(SIGNATURE)
                     .commit();
    }

    private static SharedPreferences preferences()
    {
        return UnityPlayer.currentActivity.getApplicationContext()
                                          .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static byte[] sign(String record) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(getOrCreateKey());
        return mac.doFinal(record.getBytes(StandardCharsets.UTF_8));
    }

    // The HMAC key lives in the Android keystore and is created on first use
    private static SecretKey getOrCreateKey() throws Exception
    {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Android keystore is loaded with no input stream.
        ks.load(null);

        // getKey returns null when the alias does not exist yet, which leads to generating the
        // key.
        SecretKey existing = (SecretKey) ks.getKey(KEY_ALIAS, null);

        if (existing != null)
            return existing;

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
            KEYSTORE
        );

        keyGenerator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        ).build());

        // The generated key is stored under the alias, so later calls find it and reuse it.
        return keyGenerator.generateKey();
    }
}
