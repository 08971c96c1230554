/*
 * Builds a CoreConfig from an embedded asset or built-in defaults, then overlays a cached remote
 * copy kept in app-private storage; a fresh remote copy can also be downloaded by id, applied and
 * cached. Every config blob (asset, cache or download) goes through decodeJson, which
 * Base64-decodes it, strips a 4-byte header, decrypts by the header's type, optionally
 * decompresses, and parses JSON. The static version field is set from the base config before any
 * overlay. Download URLs are built from the base URL of the config CoreMediator currently holds,
 * and remote failures are counted through logError rather than thrown.
 */
package com.tm.monitoring;

import android.content.Context;
import android.util.Base64;

import com.tm.corelib.ROException;
import com.lanberio.util.ByteCipher;
import com.lanberio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ConfigLoader {
	/**
	 * Config id of the base config from the latest loadConfig call; it stays 0 until one runs, and
	 * cached remote overlays do not change it.
	 */
	private static long version = 0L;

	public static CoreConfig loadConfig(Context context, String name) throws Exception {
		CoreConfig cfg = new CoreConfig();
		// The name "core.default" skips asset reading entirely and uses the built-in defaults.
		if (name.equalsIgnoreCase("core.default")) {
			cfg.applyDefaults(context);
		} else {
			JSONObject json = readAssetJson(context, name);
			boolean success = false;
			if (json != null) {
				// A header version of 2 or more requires header.os to be android, ignoring case
				// and surrounding spaces; a missing version gives 0, so it is accepted for any os.
				int ver = json.optInt("header.version");
				if (ver >= 2) {
					String os = json.optString("header.os");
					if ((os != null) && (os.trim().equalsIgnoreCase("android"))) {
						success = true;
					}
				} else {
					success = true;
				}
			}
			// Because of short-circuit evaluation, applyConfig runs only when the header check
			// passed.
			if ((!success) || (!cfg.applyConfig(json))) {
				success = false;
			} else {
				success = true;
			}
			if (success) {
				Logger.warning("RO.Config", "Successfully loaded embedded config.");
			} else {
				Logger.info("RO.Config", "Could not successfully load all keys of embedded config.");
			}
			// A failed embedded config is fatal, unlike any remote config failure below.
			if (!success) {
				throw new ROException("Could not successfully load all keys of embedded config file.");
			}
		}
		// Read before the cached overlay, so version always reflects the embedded or default
		// config.
		version = cfg.getConfigId();
		// Problems with the cached remote file are counted, and the base config is still returned.
		try {
			JSONObject json = loadCachedRemoteConfig(context);
			if (json != null) {
				if (cfg.applyConfig(json)) {
					Logger.warning("RO.Config", "Successfully loaded remote config file and updated local config.");
				} else {
					Logger.info("RO.Config", "Could not successfully load all keys of remote config file.");
				}
			}
		} catch (Exception e) {
			logError(e);
		}
		return cfg;
	}

	public static long getVersion() {
		return version;
	}

	protected static JSONObject decodeJson(byte[] content) throws Exception {
		content = decodeConfigBytes(content);
		String value = new String(content);
		JSONObject json = new JSONObject(value);
		return json;
	}

	// Base64 payload with a 4-byte header: low 16 bits hold the encoding type, high bits hold flags.
	private static byte[] decodeConfigBytes(byte[] data) throws Exception {
		int type = -1;
		int flags = 0;
		byte[] content = null;
		if ((data != null) && (data.length > 0)) {
			// Flag 2 is Base64.NO_WRAP.
			byte[] decoded = Base64.decode(data, 2);
			int contentLength = decoded.length - 4;
			byte[] header = new byte[4];
			System.arraycopy(decoded, 0, header, 0, header.length);
			// The header is big-endian: bytes 00 01 00 03 give 0x00010003, so type 3 and flags 1.
			// A header with the top bit set is negative, which leaves type -1 and flags 0. Flags
			// are kept only for types 1 to 3.
			int headerValue = readInt(header, 0);
			if (headerValue >= 0) {
				type = headerValue & 0xFFFF;
				if ((type >= 1) && (type <= 3)) {
					flags = (headerValue & 0xFFFF0000) >> 16;
				}
			}
			content = new byte[contentLength];
			System.arraycopy(decoded, 4, content, 0, content.length);
		}
		if ((content != null) && (content.length > 0)) {
			// Types 0 and 1 are decoded in place with ByteCipher; types above 3 get no decryption
			// step.
			if ((type >= 0) && (type <= 1)) {
				ByteCipher.decrypt(content, 0, content.length, -8526607216885045059L);
			} else if (type == 2) {
				// RSA-wrapped AES key, followed by IV and AES/CBC data
				byte[] wrappedSecretKEy = new byte[256];
				System.arraycopy(content, 0, wrappedSecretKEy, 0, wrappedSecretKEy.length);
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				// Mode 4 is Cipher.UNWRAP_MODE and key type 3 is Cipher.SECRET_KEY; the first 256
				// bytes hold the AES key wrapped with the RSA key.
				cipher.init(4, getPublicKey());
				Key unwrapped = cipher.unwrap(wrappedSecretKEy, "AES", 3);
				int secretKeyLength = wrappedSecretKEy.length;
				int dataLength = content.length - wrappedSecretKEy.length;
				int ivLength = 16;
				// Layout is wrapped key at 0–255, IV at 256–271 and ciphertext from 272; a
				// 304-byte content gives dataLength 48 and 32 ciphertext bytes.
				if (dataLength > ivLength) {
					try {
						Cipher transformationCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
						byte[] iv = new byte[ivLength];
						System.arraycopy(content, secretKeyLength, iv, 0, iv.length);
						IvParameterSpec ivSpec = new IvParameterSpec(iv);
						// Mode 2 is Cipher.DECRYPT_MODE.
						transformationCipher.init(2, unwrapped, ivSpec);
						content = transformationCipher.doFinal(content, secretKeyLength + ivLength,content.length - secretKeyLength - ivLength);
					} catch (Exception e) {
						Logger.logException("RO.Config", e);
						return null;
					}
				}
			} else if (type == 3) {
				// RSA signature, scrambled AES key, IV and AES/CBC data
				int keyLength = 32;
				int ivLength = 16;
				int signLength = 256;
				// Layout is signature at 0–255, scrambled AES key at 256–287, IV at 288–303 and
				// ciphertext from 304; 336 bytes of content give dataLength 32.
				int dataLength = content.length - signLength - keyLength - ivLength;
				Signature signer = Signature.getInstance("SHA256withRSA");
				signer.initVerify(getPublicKey());
				// The signature covers everything after itself, including key, IV and ciphertext,
				// so a change to any of them fails verification and yields null.
				signer.update(content, signLength, keyLength + ivLength + dataLength);
				boolean verified = signer.verify(content, 0, signLength);
				if (!verified) {
					return null;
				}
				byte[] aesKey = new byte[32];
				System.arraycopy(content, signLength, aesKey, 0, aesKey.length);
				// The 32 key bytes are unscrambled with the same ByteCipher routine as types 0 and
				// 1, giving an AES-256 key.
				ByteCipher.decrypt(aesKey, 0, aesKey.length, -8526607216885045059L);
				SecretKeySpec secret = new SecretKeySpec(aesKey, "AES");
				if (dataLength > 0) {
					try {
						Cipher transformationCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
						byte[] iv = new byte[ivLength];
						System.arraycopy(content, signLength + keyLength, iv, 0, iv.length);
						IvParameterSpec ivSpec = new IvParameterSpec(iv);
						transformationCipher.init(2, secret, ivSpec);
						content = transformationCipher.doFinal(content, signLength + keyLength + ivLength,dataLength);
					} catch (Exception e) {
						Logger.logException("RO.Config", e);
						return null;
					}
				}
			}
			// Bit 0 of the flags asks for decompression after decryption, whatever the type.
			if ((flags & 0x1) != 0) {
				content = ByteCipher.decompress(content);
			}
		} else {
			content = null;
		}
		return content;
	}

	/**
	 * Builds the key from a Base64 modulus and exponent read as unsigned big-endian integers
	 * (signum 1); on failure it logs and returns null.
	 */
	private static PublicKey getPublicKey() {
		PublicKey key = null;
		try {
			String rsaPublicModulus = "7tydV3JxSRlo/yOCiCMi1v48udMGUw/wMQZm8LhlNAfSXv0JbIVHtgMETN+CKoec7oTwbWE5+0WuOn4+4y5qrhNSXbisHr9liBrk5c9cx+pJHYqQe7ECVWhJiCKihEhrWJ1Ick76VaBnG/JOTMNJaSP5OY57bl2r4PXqqaoEnmWvYu+NMr0oE2C/73bPFUiXisaBrOV0KhsprzIK4htPyX2Wz9ZTlZZmxCKmwB055dm0ZMAMbcH+kLgS1egyYVL+7OqcrgfnI48iPVYm8KZPo29d7FsACUqosq2cvDgL26aBjbr79t4y3dAK+daJqOGe6x8YpyN6yIzHSBpZrhMDvw==";
			String rsaPublicExponent = "AQAB";
			BigInteger modulus = new BigInteger(1, Base64.decode(rsaPublicModulus, 2));
			BigInteger exponent = new BigInteger(1, Base64.decode(rsaPublicExponent, 2));
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			key = keyFactory.generatePublic(keySpec);
		} catch (Exception e) {
			Logger.logException("RO.Config", e);
		}
		return key;
	}

	/**
	 * Packs up to four bytes big-endian starting at byteOffset; if fewer remain, only those are
	 * shifted in, so two bytes 01 02 give 0x0102.
	 */
	public static int readInt(byte[] b, int byteOffset) {
		int i = 0;
		for (int k = 0; (k < 4) && (k + byteOffset < b.length); k++) {
			i <<= 8;
			i |= b[k + byteOffset] & 0xFF;
		}
		return i;
	}

	/**
	 * Reads the whole asset into memory in 1 KB chunks, stopping when read returns no bytes.
	 */
	private static JSONObject readAssetJson(Context context, String file) throws Exception {
		InputStream inp = context.getAssets().open(file);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bfr = new byte[1024];
		int amt = inp.read(bfr);
		while (amt > 0) {
			buffer.write(bfr, 0, amt);
			amt = inp.read(bfr);
		}
		inp.close();
		buffer.flush();
		return decodeJson(buffer.toByteArray());
	}

	/**
	 * Returns null when the cache file is absent, unreadable or undecodable; read errors are
	 * counted, while decode errors are dropped silently.
	 */
	private static JSONObject loadCachedRemoteConfig(Context context) {
		JSONObject json = null;
		FileInputStream in = null;
		ByteArrayOutputStream buffer = null;
		byte[] content = null;
		try {
			File configFile = context.getFileStreamPath("ro_core_rem.cfg");
			if ((configFile != null) && (configFile.exists())) {
				in = context.openFileInput("ro_core_rem.cfg");
				buffer = new ByteArrayOutputStream();
				byte[] bfr = new byte[1024];
				int amt = in.read(bfr);
				while (amt > 0) {
					buffer.write(bfr, 0, amt);
					amt = in.read(bfr);
				}
				buffer.flush();
				content = buffer.toByteArray();
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
				}
			}
		}
		if (content != null) {
			try {
				json = decodeJson(content);
			} catch (Exception ignored) {
			}
		}
		return json;
	}

	/**
	 * Returns the downloaded JSON, or null on failure; an empty JSON object is returned but never
	 * applied to cfg.
	 */
	protected static JSONObject applyRemoteConfig(Context context, long id, CoreConfig cfg) {
		JSONObject remoteJson = null;
		try {
			remoteJson = downloadConfig(context, id);
			if ((remoteJson != null) && (remoteJson.length() > 0)) {
				if (cfg.applyConfig(remoteJson)) {
					Logger.warning("RO.Config", "Successfully loaded remote config file and updated local config.");
				} else {
					Logger.info("RO.Config", "Could not successfully load all keys of remote config file.");
				}
			}
		} catch (Exception e) {
			logError(e);
			remoteJson = null;
		}
		return remoteJson;
	}

	/**
	 * The cache file is written only after the bytes decode successfully, and it holds the raw
	 * encoded bytes rather than the parsed JSON.
	 */
	private static JSONObject downloadConfig(Context context, long id) {
		JSONObject remoteJson = null;
		try {
			byte[] remoteConfig = downloadConfigBytes(id);
			if ((remoteConfig != null) && (remoteConfig.length != 0)) {
				remoteJson = decodeJson(remoteConfig);
				if (remoteJson != null) {
					writeFile(context, remoteConfig, "ro_core_rem.cfg", Context.MODE_PRIVATE);
				}
			} else {
				logError(new Exception("Invalid config length."));
			}
		} catch (Exception e) {
			logError(e);
		}
		return remoteJson;
	}

	/**
	 * Both download helpers return null when CoreMediator holds no config; the URL has the form
	 * base + /mobile_clients/tasks/android/<id>.task.
	 */
	protected static byte[] downloadTask(long id) {
		CoreConfig cfg = CoreMediator.getConfig();
		return cfg != null ? ByteCipher.download(cfg.getCfgUrl() + "/mobile_clients/tasks/android/" + id + ".task", 5000) : null;
	}

	private static byte[] downloadConfigBytes(long id) {
		CoreConfig cfg = CoreMediator.getConfig();
		return cfg != null ? ByteCipher.download(cfg.getCfgUrl() + "/mobile_clients/configs/android/" + id + ".cfg", 5000) : null;
	}

	private static void writeFile(Context context, byte[] content, String filename, int mode) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(filename, mode);
			out.write(content);
			// A newline byte (10) is written after the content.
			out.write(10);
			out.flush();
		} catch (Exception e) {
			logError(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Errors go to CoreMediator's exception counter instead of the logger.
	 */
	private static void logError(Exception e) {
		CoreMediator.countException(e);
	}
}
