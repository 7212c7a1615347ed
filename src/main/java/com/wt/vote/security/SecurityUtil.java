/*
 * Builds signed request parameters from device and app details, and AES-encrypts strings with keys
 * recovered at run time. createSignedPayload gathers device identifiers and appends app, locale,
 * time and token fields to the caller's payload. It then sorts the pairs, encodes them and
 * prefixes an HMAC-SHA256 signature. AES256Encrypt and signQRCode share one path: getKeyBytes
 * unmasks the stored hex key and IV, hexStringToByteArray turns them into raw bytes,
 * covertLengthByte pads the content, and the ciphertext is cut back to the padded length before
 * URL-safe Base64 encoding. The isSign flag chooses between the develop and sign key sets.
 */
package com.wt.vote.security;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import app.util.Logger;
import app.core.base.net.MacAddressUtil;
import app.util2.CommonHelper;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    // replace with the obfuscated IV bytes
    private static final byte[] signIvKeyBytes = new byte[32];
    // replace with the obfuscated key bytes
    private static final byte[] signHexKeyBytes = new byte[64];

    // replace with the obfuscated IV bytes
    private static final byte[] QrIvKeyBytes = new byte[32];

    // replace with the obfuscated key bytes
    private static final byte[] QrHexKeyBytes = new byte[64];

    /**
     * Used as UTF-8 bytes for the HMAC-SHA256 key when isSign is false.
     */
    private static final String signHashMacKey = "YOUR_SIGN_HMAC_KEY";

    // replace with the obfuscated IV bytes
    private static final byte[] developIvKeyBytes = new byte[32];
    // replace with the obfuscated key bytes
    private static final byte[] developHexKeyBytes = new byte[64];

    /**
     * Used as UTF-8 bytes for the HMAC-SHA256 key when isSign is true.
     */
    private static final String developHashMacKey = "YOUR_DEVELOP_HMAC_KEY";

    private static String TAG = SecurityUtil.class.getSimpleName();

    public static String createSignedPayload(Context context,
                                             String payload, String userToken, String userType, String vendor, boolean isSign)
            throws PackageManager.NameNotFoundException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // Without the phone-state permission the caller gets an empty string rather than an
        // exception.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String strManufacturer = android.os.Build.MANUFACTURER;//手机厂商
        String strModel = android.os.Build.MODEL; //手机型号
        String strBoard = android.os.Build.BRAND; //品牌
        String strDevice = android.os.Build.DEVICE; //设备
        ContentResolver contentResolver = context.getContentResolver();
        String strAndroidId = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID);//androidId
        // Default identifier, kept if the IMEI lookup below throws. It is the only variant that
        // includes the manufacturer.
        String uniqueMark = strManufacturer + strModel + strBoard + strDevice + strAndroidId;
        CommonHelper.logMessage("default uniqueMark===", uniqueMark, "PhoneMark");

        try {
            TelephonyManager mmTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strImei = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q onward getImei is called through reflection; any failure lands in
                // the catch and keeps the default mark.
                strImei = (String)mmTelephony.getClass().getMethod("getImei").invoke(mmTelephony);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                strImei = mmTelephony.getImei();
            } else {
                strImei = mmTelephony.getDeviceId();
            }
            // An empty IMEI falls back to the MAC address from MacAddressUtil.
            if (TextUtils.isEmpty(strImei)) {
                String macAddress = MacAddressUtil.getMacAddress(context);
                uniqueMark =strModel + strBoard + strDevice + strAndroidId + macAddress;
                Logger.log("PhoneMark", "macAddress uniqueMark===" + uniqueMark);
            } else {
                uniqueMark = strModel + strBoard + strDevice + strAndroidId + strImei;
                Logger.log("PhoneMark", "imei uniqueMark===" + uniqueMark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Strips colons, such as those in a MAC address. replace removes every colon at once, so
        // the loop ends after one pass.
        int colonIndex = uniqueMark.indexOf(":");
        while (colonIndex != -1) {
            uniqueMark = uniqueMark.replace(":", "");
            colonIndex = uniqueMark.indexOf(":");
        }

        Logger.log(TAG, "____var5___getUniquePhoneMark__" + uniqueMark);

        String app_language = Locale.getDefault().toString();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Joins the version name and version code, for example "1.2-12".
        String appVersionName = packageInfo.versionName + "-" + packageInfo.versionCode;

        StringBuffer sb = new StringBuffer(payload);
        String format = String.format("op=%s&andimei=%s&os=android&appv=%s&appl=%s", vendor, uniqueMark, appVersionName, app_language);
        // Avoids a leading "&" when the caller's payload is empty.
        if (payload.length() == 0)
            sb = sb.append(format);
        else
            sb = sb.append("&" + format);
        // The timestamp is in whole seconds since the epoch.
        sb = sb.append(String.format("&timestamp=%d", System.currentTimeMillis() / 1000L));
        sb = sb.append(String.format("&algorithm=HMAC-SHA256&usertoken=%s&userType=%s", userToken, userType));
        // the user token is kept out of the log
        String loggedParams = TextUtils.isEmpty(userToken) ? sb.toString() : sb.toString().replace(userToken, "***");
        Logger.log(TAG, CommonHelper.newBuilder("____params_____").append(loggedParams).toString());

        // The pairs are sorted as whole "key=value" strings, so the order follows the keys. For
        // example, "algorithm=..." comes before "andimei=...".
        String[] kvList = sb.toString().split("&");
        ArrayList<String> listItem = new ArrayList<String>(Arrays.asList(kvList));
        Collections.sort(listItem);
        String joined = TextUtils.join("&", listItem);
        // The sorted query is Base64-encoded, that text is hex-encoded, and then a literal "0d0a"
        // is inserted after every 128 hex characters. The signature covers this final text.
        String base64String = addFormatEnter(encodeToHexString(Base64.encode(joined.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP)));
        Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
        String hashMacKeyString = isSign ? developHashMacKey : signHashMacKey;
        byte[] hashMacKeyBytes = hashMacKeyString.getBytes("utf-8");
        hmacSHA256.init(new SecretKeySpec(hashMacKeyBytes, "HmacSHA256"));
        String signature = encodeToHexString(hmacSHA256.doFinal(base64String.getBytes("ASCII")));
        // The result has the form "<64 hex chars of HMAC>.<encoded payload>".
        String combineString = String.format("%s.%s", signature, base64String);

        return combineString;
    }

    /**
     * Encrypts content with AES/CBC using the develop key set when isSign is true and the sign key
     * set otherwise, and returns URL-safe Base64 without line wraps.
     */
    public static String AES256Encrypt(Context context, String content, boolean isSign)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // 64 unmasked hex characters give a 32-byte AES-256 key; 32 hex characters give the
        // 16-byte IV.
        byte[] hexKey = isSign ? getKeyBytes(developHexKeyBytes, 64) : getKeyBytes(signHexKeyBytes, 64);
        byte[] keyBytes = hexStringToByteArray(new String(hexKey, "ASCII"));
        byte[] ivKey = isSign ? getKeyBytes(developIvKeyBytes, 32) : getKeyBytes(signIvKeyBytes, 32);
        byte[] ivKeyBytes = hexStringToByteArray(new String(ivKey, "ASCII"));

        // For example, a 20-character string is padded to 32 bytes. PKCS5Padding then adds a
        // further full block (48 bytes in total), and copyByteArray keeps only the first 32.
        byte[] contentBytes = covertLengthByte(content);
        IvParameterSpec ivSpec = new IvParameterSpec(ivKeyBytes);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        byte[] encryptedData = cipher.doFinal(contentBytes);
        byte[] copiedData = copyByteArray(encryptedData, contentBytes.length);

        byte[] finalData = Base64.encode(copiedData, Base64.URL_SAFE | Base64.NO_WRAP);
        return new String(finalData, "utf-8");

    }

    /**
     * Same steps as AES256Encrypt, but always uses the QR key and IV.
     */
    public static String signQRCode(String content)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] hexKey = getKeyBytes(QrHexKeyBytes, 64);
        byte[] keyBytes = hexStringToByteArray(new String(hexKey, "ASCII"));
        byte[] ivKey = getKeyBytes(QrIvKeyBytes, 32);
        byte[] ivKeyBytes = hexStringToByteArray(new String(ivKey, "ASCII"));

        byte[] contentBytes = covertLengthByte(content);
        IvParameterSpec ivSpec = new IvParameterSpec(ivKeyBytes);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        byte[] encryptedData = cipher.doFinal(contentBytes);
        byte[] copiedData = copyByteArray(encryptedData, contentBytes.length);

        byte[] finalData = Base64.encode(copiedData, Base64.URL_SAFE | Base64.NO_WRAP);
        return new String(finalData, "utf-8");

    }

    /**
     * Returns the unmasked bytes as an ASCII string.
     */
    public static String getOrigKeys(byte[] inputKeys, int length)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] outputBytes = getKeyBytes(inputKeys, length);
        return new String(outputBytes, "ASCII");
    }

    /**
     * XORs each of the first length bytes of inputKeys with the matching byte of a fixed
     * HMAC-SHA512 digest. length must be at most 64 (the digest size) and at most
     * inputKeys.length, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] getKeyBytes(byte[] inputKeys, int length)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac hmacSHA512 = Mac.getInstance("HmacSHA512");
        // Both the key and the message are the class's simple name, so renaming this class changes
        // the mask and every key derived from it.
        hmacSHA512.init(new SecretKeySpec(SecurityUtil.class.getSimpleName().getBytes("ASCII"), "HmacSHA512"));
        byte[] signed = hmacSHA512.doFinal(SecurityUtil.class.getSimpleName().getBytes("ASCII"));
        byte[] outputBytes = new byte[length];
        for (int index = 0; index < length; index++) {
            outputBytes[index] = (byte) (signed[index] ^ inputKeys[index]);
        }
        return outputBytes;
    }

    /**
     * length must not exceed source.length; the caller uses it to drop the trailing block that the
     * cipher's own padding adds.
     */
    private static byte[] copyByteArray(byte[] source, int length) {
        byte[] copiedData = new byte[length];
        System.arraycopy(source, 0, copiedData, 0, length);
        return copiedData;
    }

    /**
     * Pads content up to a multiple of 16, adding n bytes each of value n. The count comes from
     * the character length, not the UTF-8 byte length. Content already a multiple of 16 gets no
     * padding.
     */
    private static byte[] covertLengthByte(String contentString) throws IOException {
        int contentLength = contentString.length();
        int blockSize = 16;

        int zipTimes = contentLength / blockSize;
        int remain = contentLength % blockSize;

        if (remain != 0) {
            // For a remainder, this rounds up. For example, 20 characters give (20+16)/16 = 2
            // blocks, or 32 bytes, so 12 bytes of value 12 are added.
            zipTimes = (contentLength + blockSize) / blockSize;
        }

        int newContentLength = blockSize * zipTimes;

        byte[] contentBytes = contentString.getBytes("utf-8");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(contentBytes, 0, contentBytes.length);

        if (remain != 0) {
            remain = newContentLength - contentLength;
            byte[] data = new byte[remain];
            Arrays.fill(data, (byte) remain);
            baos.write(data);
        }

        byte newContentBytes[] = baos.toByteArray();
        return newContentBytes;
    }

    /**
     * Reads pairs of hex digits, so the input must have an even length. For example, "1f" becomes
     * 31. Null or empty input gives an empty array.
     */
    private static byte[] hexStringToByteArray(String s) {
        if (s == null || s.equals("")) {
            return new byte[0];
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Inserts the four characters "0d0a" after every full 128-character chunk except the last. For
     * example, 300 characters become 128 + "0d0a" + 128 + "0d0a" + 44.
     */
    private static String addFormatEnter(String orig_str) {
        StringBuffer buffer = new StringBuffer();
        int line_length = 128;
        int line_count = line_length;
        for (int ind = 0; ind < orig_str.length(); ind += line_count) {
            if (ind + line_count >= orig_str.length()) {
                buffer.append(orig_str.substring(ind));
                break;
            }
            String origStr = orig_str.substring(ind, ind + line_count);
            buffer.append(origStr);
            buffer.append("0d0a");
        }
        return buffer.toString();
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. For example, byte -1 is
     * masked to 0xFF and becomes "ff".
     */
    private static String encodeToHexString(byte[] bytes) throws UnsupportedEncodingException {
        byte[] oneByte = new byte[bytes.length * 2];
        int outChar = 0;
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            oneByte[outChar++] = hexCode[v >>> 4];
            oneByte[outChar++] = hexCode[v & 0xF];
        }
        return new String(oneByte, "ASCII");
    }

    private static final byte[] hexCode = new byte[]{
            (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
            (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
            (byte) 'f'
    };
}
