package com.lorlavio.check;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CompanionCheck {

    private static final String keyPrefix = new String( Base64.decode(new byte[]{}, 2) );
    private static final String keySuffix = new String( Base64.decode(new byte[]{}, 2) );

    private static final String companionPackage = new String( Base64.decode(new byte[]{}, 2) );

    private static final String statusUri = new String( Base64.decode(new byte[]{}, 2) );


    /**
     * Checks if the companion app is installed in version code 5300 or later
     * and answers a query on its status URI.
     */
    public static boolean isAppAvailable(Context context) {

        boolean result = false;

        if(context != null) {
            try {

                PackageInfo info = context.getPackageManager().getPackageInfo(companionPackage, PackageManager.GET_META_DATA);

                if(info != null) {
                    if(info.versionCode < 5300)
                        return false;
                } else
                    return false;

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            } catch (Exception e) {
                CoreMediator.countException(e);
                return false;
            }

            try {
                Cursor cursor = context.getContentResolver().query(Uri.parse(statusUri), null, null, null, null);
                if(cursor != null) {
                    cursor.close();
                    result = true;
                }
            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }

        return result;
    }



    /**
     * Requests the first row of the companion status URI and decrypts its value.
     *
     * @return decrypted value, or null if the status is not "success" or decryption failed
     */
    public static String fetchRemoteValue(Context context) throws Exception {

        String result = null;

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(Uri.parse(statusUri), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {

                    String status = cursor.getString(cursor.getColumnIndex("status"));

                    if ("success".equals(status)) {

                        String encryptedValue = cursor.getString(cursor.getColumnIndex("value"));

                        byte[] decoded = Base64.decode(encryptedValue, Base64.DEFAULT);

                        byte[] decrypted = decryptAes(decoded, keyPrefix + keySuffix);

                        if(decrypted != null)
                            result = new String(decrypted, "UTF-8");
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }



    /**
     * Decrypt data.
     *
     * @return decrypted bytes, or null on failure
     */
    private static byte[] decryptAes(byte[] encrypted, String keystring) {

        byte[] decrypted = null;

        try {

            Cipher c = Cipher.getInstance("AES");

            SecretKeySpec sks = new SecretKeySpec(keystring.getBytes(), "AES");

            c.init(Cipher.DECRYPT_MODE, sks);

            decrypted = c.doFinal(encrypted);

        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }

        return decrypted;
    }



    /**
     * Return the complete companion version string package#version name#version code.
     */
    public static String getAppVersionInfo(Context context) {

        String result = "";

        if(context != null) {
            try {

                PackageManager manager = context.getPackageManager();

                PackageInfo info = null;

                try {
                    info = manager.getPackageInfo(companionPackage, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    return result;
                }

                if(info != null) {

                    StringBuilder sb = new StringBuilder();
                    if (info.packageName != null)
                        sb.append(info.packageName);
                    sb.append("#");

                    if (info.versionName != null)
                        sb.append(info.versionName);
                    sb.append("#" + info.versionCode);

                    result = sb.toString();
                }

            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }

        return result;
    }
}
