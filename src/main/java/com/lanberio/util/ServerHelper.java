package com.lanberio.util;

import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.config.PermissionChecker;
import com.tm.prefs.PrefStore;
import com.tm.prefs.SimInfo;
import com.tm.prefs.TxCounters;
import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreMediator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Formatter;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper methods for creating payloads and network message contents
 */
public class ServerHelper
{
	/**
	 * Get maximum payload size
	 * @return maximum payload size
	 */
	protected static int getMaxPayloadSize()
	{
		int size = (CoreMediator.getConfig().isTmPlus()) ? 14715904 : 14683136;
		// add maximum message size (if not negative and not larger than 4kB)
		int messageSize = CoreMediator.getConfig().getMaxMessageSize();
		size += (messageSize < 0 || messageSize > 4096) ? 4096 : messageSize;
		PrefStore.setSchemeId(size);
		return size;
	}

	protected static String buildPayload(String message, boolean compress, boolean encrypt, boolean logTrafficStats, TxCounters txCounters, final int sendCount, final int mode)
	{
		StringBuilder sb2 = null;
		String version_enc = "";
		String cfgid_enc = "";
		String orgid_enc = "";
		String appid_enc = "";
		int version_plain = 0;
		long version_cfg = 0L;
		try
		{
			boolean logTxStats = logTrafficStats && txCounters != null;
			sb2 = new StringBuilder("payload=");
			StringBuilder sb3 = new StringBuilder();
			// add header
			sb3.append("00E6");
			Formatter formatter = new Formatter();
			formatter.format("%08X", getMaxPayloadSize());
			sb3.append(formatter.toString());
			// add info about content compression and content encryption
			if (compress)
			{
				sb3.append("1");
			}
			else
			{
				sb3.append("0");
			}
			if (encrypt)
			{
				sb3.append("2");
			}
			else if (encrypt)
			{
				sb3.append("1");
			}
			else
			{
				sb3.append("0");
			}
			// create body
			StringBuilder body = new StringBuilder();
			// add header A3
			sb3.append("A3");
			// add body 10
			String tmp = String.format("%02X", mode);
			body.append(appendWithLength("10", tmp));
			// add body 11
			body.append(appendWithLength("11", "00000000"));
			// add body 12
			body.append(appendWithLength("12", toHexSegment(sendCount)));
			if (logTxStats)
			{
				// add body 13
				body.append(appendWithLength("13", toHexTail(sendCount)));
				// add body 14
				body.append(appendWithLength("14", String.format("%04X", txCounters.success)));
				// add body 15
				body.append(appendWithLength("15", String.format("%04X", txCounters.failed)));
				// add body 16
				body.append(appendWithLength("16", String.format("%04X", txCounters.dropped)));
			}
			// add body 17
			body.append(appendWithLength("17", PrefStore.getRandomId2()));
			// add body 18
			body.append(appendWithLength("18", PrefStore.getRandomId3()));
			// add body 19 and 1A
			body.append(getOperatorInfo());
			// add body 1B
			body.append(appendWithLength("1B", String.format("%016X", CoreMediator.getConfig().getConfigId())));
			try
			{
				// add body 1C
				version_enc = clipEncode(CoreMediator.getConfig().getLibraryVersion());
				body.append(appendWithLength("1C", version_enc));
			}
			catch (Exception e)
			{
			}
			try
			{
				// add body 1D
				orgid_enc = clipEncode(CoreMediator.getConfig().getOrganizationId());
				body.append(appendWithLength("1D", orgid_enc));
			}
			catch (Exception e)
			{
			}
			try
			{
				// add body 1E
				cfgid_enc = clipEncode(String.valueOf(CoreMediator.getConfig().getConfigId()));
				body.append(appendWithLength("1E", cfgid_enc));
			}
			catch (Exception e)
			{
			}
			try
			{
				// add body 1F
				appid_enc = clipEncode(CoreMediator.getConfig().getApplicationId());
				body.append(appendWithLength("1F", appid_enc));
			}
			catch (Exception e)
			{
			}
			try
			{
				// add body 20
				String appname_enc = clipEncode(CoreMediator.getConfig().getAppName());
				if (appname_enc != null && appname_enc.length() > 0)
				{
					body.append(appendWithLength("20", appname_enc));
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (CoreMediator.getConfig().isLib())
				{
					// add body 21
					version_plain = CoreMediator.getConfig().getDefaultVersionCode();
					body.append(appendWithLength("21", String.format("%08X", version_plain)));
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				// add body 22
				version_cfg = ConfigLoader.getVersion();
				body.append(appendWithLength("22", String.format("%016X", version_cfg)));
			}
			catch (Exception e)
			{
			}
			// add body length
			String bodylen = hexLength(body.toString());
			formatter.close();
			// generate unencrypted scheme from header_part1_abc, body length
			// and unencrypted body
			String header_part1_abc = sb3.toString() + bodylen + body.toString();
			// generate hash from entire unencrypted header (based on header,
			// body length and body)
			String hash = ByteCipher.hash(header_part1_abc, 0).toUpperCase();
			// encrypt body
			String encrypted_body = ByteCipher.encrypt(body.toString(), ByteCipher.deriveKey(header_part1_abc));
			// add partly encrypted header_part2_abc, body length, and encrypted
			// body
			String header_part2_abc = sb3.toString() + bodylen + encrypted_body;
			// add hash for entire header
			sb2.append(header_part2_abc + hash);
			// add Base64 encoded payload
			byte[] bufCompress = message.getBytes("utf-8");
			// compress
			if (compress)
			{
				bufCompress = ByteCipher.compress(bufCompress);
			}
			// encrypt
			bufCompress = encrypt ? encryptBytes(bufCompress, true) : bufCompress;
			sb2.append(toBase64(bufCompress));
		}
		catch (Exception e)
		{
			sb2 = new StringBuilder("payload=00E00B0000");
			// add timestamp
			sb2.append(SystemInfoWriter.buildFullMessage(false, new Date()));
			// add exception
			sb2.append("b");
			sb2.append("{exception{");
			sb2.append(e.toString());
			sb2.append("}}");
		}
		return sb2.toString();
	}

	private static String hexLength(String s)
	{
		Object[] arrayOfObject = new Object[1];
		arrayOfObject[0] = ((s.length()) / 2);
		return String.format("%04X", arrayOfObject);
	}

	private static String appendWithLength(String id, String payload)
	{
		String tmp = String.format("%02X", (payload.length() / 2));
		return (id + tmp + payload);
	}

	private static String clipEncode(String data)
	{
		String strEncoded = "";
		if (data != null && data.length() != 0)
		{
			data = data.trim();
			if (data.length() > 100)
			{
				data = data.substring(0, 100);
			}
			byte[] bLine = data.getBytes();
			strEncoded = ByteUtils.toHex(bLine);
		}
		return strEncoded;
	}

	/**
	 * Get a device ID which is composed of either reading the IMEI, MAC
	 * address, serial number or creating an own unique ID
	 * 
	 * The value is stored in a private mode, generated only once and
	 * obfuscated.
	 * 
	 * @return A unique device ID
	 */
	public static String getDeviceId()
	{
		String deviceId = "";
		if (!CoreMediator.getConfig().isKeyY1())
		{
			return String.format("%016x", 0L);
		}
		// 1. try to read the stored value
		String deviceIdEnc = PrefStore.getDeviceId();
		if (deviceIdEnc.length() != 0)
		{
			return ByteCipher.hash(deviceIdEnc, 1);
		}
		// 2. read the IMEI
		String imei = "";
		boolean imeiFound = false;
		if (PermissionChecker.hasPhoneStatePermission())
		{
			CoreMediator.getContext();
			try
			{
				TelephonyManager tm = CoreMediator.getTelephonyManager();
				if (tm != null)
				{
					imei = tm.getDeviceId();
					imei = normalizeId(imei);
					if (imei.length() >= 14)
					{
						imei = imei.substring(0, 14);
						imeiFound = true;
					}
				}
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
			}
		}
		// 3. read the MAC address
		String mac = "";
		boolean macFound = false;
		try
		{
			WifiManager wm = CoreMediator.getWifiManager();
			if (wm != null)
			{
				mac = wm.getConnectionInfo().getMacAddress();
				mac = normalizeId(mac);
				if (mac.length() >= 12)
				{
					macFound = true;
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		// 4. try to read the serial number
		String serial = "";
		boolean serialFound = false;
		try
		{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");
			serial = normalizeId(serial);
			if (serial.length() >= 8)
			{
				serialFound = true;
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		// 5. select the found data by following this priority
		if (imeiFound)
		{
			deviceId = "imei" + imei;
			PrefStore.setDeviceId(deviceId);
			return ByteCipher.hash(deviceId, 1);
		}
		else if (macFound)
		{
			deviceId = "mac" + mac;
			PrefStore.setDeviceId(deviceId);
			return ByteCipher.hash(deviceId, 1);
		}
		if (serialFound)
		{
			deviceId = "serial" + serial;
			PrefStore.setDeviceId(deviceId);
			return ByteCipher.hash(deviceId, 1);
		}
		// create a cryptographically strong random number
		Random szRand = new SecureRandom();
		// create array to store random values
		byte[] devIdrnd = new byte[8];
		// get random values
		szRand.nextBytes(devIdrnd);
		PrefStore.setDeviceId(ByteUtils.toHex(devIdrnd));
		return ByteUtils.toHex(devIdrnd);
	}

	private static String normalizeId(String aDeviceId)
	{
		// collect special characters
		final String STR2REPL[] = new String[] { ":", " ", ".", "_", "-" };
		// filter special characters
		for (int i = 0; i < STR2REPL.length; i++)
		{
			try
			{
				aDeviceId = aDeviceId.replace(STR2REPL[i], "");
			}
			catch (Exception e)
			{
			}
		}
		// remove spaces at begin and end of string
		aDeviceId = aDeviceId.trim();
		// transform everything to lower case
		aDeviceId = aDeviceId.toLowerCase();
		return aDeviceId;
	}

	// middle two bytes of the value as hex
	private static String toHexSegment(int signal)
	{
		String x = String.format("%08X", signal);
		return x.substring(2, 6);
	}

	// lowest byte of the value as hex
	private static String toHexTail(int signal)
	{
		String x = String.format("%08X", signal);
		return x.substring(6, x.length());
	}

	private static String getOperatorInfo()
	{
		String networkOperator = "00000000";
		String simOperator = "00000000";
		try
		{
			TelephonyManager tm = CoreMediator.getTelephonyManager();
			if (tm != null)
			{
				networkOperator = tm.getNetworkOperator();
				if (networkOperator != null)
				{
					networkOperator = toOperatorHex(networkOperator);
				}
				// read sim operator
				SimInfo simInfo = PrefStore.loadSimInfo(tm);
				if (simInfo != null)
				{
					simOperator = toOperatorHex(simInfo.operator);
				}
				else
				{
					simOperator = toOperatorHex(tm.getSimOperator());
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException("RO.ServerHelper", e);
			// add body 19 and 1A
			return appendWithLength("19", "00000000") + appendWithLength("1A", "00000000");
		}
		// add body 19 and 1A
		return appendWithLength("19", networkOperator) + appendWithLength("1A", simOperator);
	}

	private static String toOperatorHex(String operator)
	{
		String hex = "00000000";
		try
		{
			int mcc = Integer.parseInt(operator.substring(0, 3));
			int mnc = Integer.parseInt(operator.substring(3));
			return String.format("%04X%04X", mcc, mnc);
		}
		catch (Exception e)
		{
			Logger.logException("RO.ServerHelper", e);
		}
		return hex;
	}

	protected static String encryptString(String data)
	{
		String encstr = data;
		try
		{
			final String encprefix = "_11";
			byte[] encbuf = ByteCipher.compress(data.getBytes("utf-8"));
			encbuf = encryptBytes(encbuf, false);
			encstr = encprefix + ServerHelper.toBase64(encbuf);
		}
		catch (Exception e)
		{
			Logger.logException("RO.ServerHelper", e);
		}
		return encstr;
	}

	protected static String decryptString(String strEnc)
	{
		String payload = strEnc;
		try
		{
			String sEncPrefix = "_11";
			// transform string to byte
			if (payload.startsWith(sEncPrefix))
			{
				byte[] bAES = ServerHelper.fromBase64(payload.substring(sEncPrefix.length()));
				bAES = decryptBytes(bAES);
				bAES = ByteCipher.decompress(bAES);
				payload = new String(bAES, "utf-8");
			}
			else
			{
				byte[] data = ServerHelper.fromBase64(payload);
				data = ByteCipher.decompress(data);
				payload = new String(data, "utf-8");
			}
		}
		catch (Exception e)
		{
			Logger.logException("RO.ServerHelper", e);
		}
		return payload;
	}

	protected static String toBase64(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	protected static byte[] fromBase64(String data)
	{
		return Base64.decode(data, Base64.NO_WRAP);
	}

	public static byte[] encryptBytes(byte[] data, final boolean applyRSA) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException, IOException, InvalidKeySpecException
	{
		// Generate AES key
		byte[] keyValueAES = null;
		byte[] rsaEncData = null;
		if (!applyRSA)
		{
			// Generate AES key without RSA
			keyValueAES = Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP);
		}
		else
		{
			keyValueAES = new byte[32];
			Random r = new SecureRandom();
			r.nextBytes(keyValueAES);
			byte[] keyModul = Base64.decode("yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==", Base64.NO_WRAP);
			byte[] keyPubExp = Base64.decode("AQAB", Base64.NO_WRAP);
			BigInteger modulus = new BigInteger(1, keyModul);
			BigInteger publicExponent = new BigInteger(1, keyPubExp);
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			rsaEncData = cipher.doFinal(keyValueAES);
		}
		SecretKeySpec secretKey = new SecretKeySpec(keyValueAES, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] aes_enc_data = cipher.doFinal(data);
		byte[] enc_data = cipher.getIV();
		ByteArrayOutputStream readBuffer;
		readBuffer = new ByteArrayOutputStream();
		if (rsaEncData != null)
			readBuffer.write(rsaEncData);
		readBuffer.write(enc_data);
		readBuffer.write(aes_enc_data);
		byte buf[] = readBuffer.toByteArray();
		readBuffer.close();
		return buf;
	}

	public static byte[] decryptBytes(byte[] data)
	{
		byte[] keyValueAES = Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP);
		SecretKeySpec secretKey = new SecretKeySpec(keyValueAES, "AES");
		if (data == null || data.length <= 16)
			return null;
		try
		{
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			byte[] ivFromData = new byte[16];
			System.arraycopy(data, 0, ivFromData, 0, ivFromData.length);
			AlgorithmParameterSpec algParameterSpec = new IvParameterSpec(ivFromData);
			aes.init(Cipher.DECRYPT_MODE, secretKey, algParameterSpec);
			return aes.doFinal(data, 16, data.length - 16);
		}
		catch (Exception e)
		{
			Logger.logException("RO.ServerHelper", e);
		}
		return null;
	}

	public static long hashToLong(String cmd)
	{
		try
		{
			if (cmd == null || cmd.length() == 0)
				return 0L;
			// salt appended to the command before hashing (placeholder value)
			byte[] rawSalt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			byte[] commandBuffer = cmd.getBytes("utf-8");
			byte[] hashBuffer = new byte[commandBuffer.length + rawSalt.length];
			System.arraycopy(commandBuffer, 0, hashBuffer, 0, commandBuffer.length);
			System.arraycopy(rawSalt, 0, hashBuffer, commandBuffer.length, rawSalt.length);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(hashBuffer);
			byte[] digest = md.digest();
			long result = 0;
			for (int i = 0; i < 7; i++)
			{
				result |= (digest[i] & 0xFFL) << (8 * i);
			}
			return result;
		}
		catch (Exception e)
		{
			Logger.logException("RO.ServerHelper", e);
		}
		return 0L;
	}
}
