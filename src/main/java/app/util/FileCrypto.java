/*
 * Reads the whole input file into memory, runs one doFinal over it, then writes the full result,
 * so memory use grows with the file size.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts or decrypts a whole file with AES under a 16-byte key.
 */
public class FileCrypto {

	/**
	 * cipherMode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. Reads all of in and writes the
	 * result to out; a missing input, a wrong key or damaged data throws.
	 */
	public static void crypt(int cipherMode, String key, File in, File out)
			throws GeneralSecurityException, IOException {
		// ECB with PKCS5 padding pads to whole 16-byte blocks, so encrypting 20 bytes gives 32 and
		// encrypting 32 gives 48.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes, not its character count, set the AES key length, and anything
		// other than 16, 24 or 32 bytes throws InvalidKeyException.
		cipher.init(cipherMode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		byte[] input;
		InputStream inputStream = new FileInputStream(in);
		try {
			// The buffer is sized from the file length taken before reading.
			input = new byte[(int) in.length()];
			int read = 0;
			// A single read may return fewer bytes than asked for, so the loop keeps reading until
			// the buffer is full.
			while (read < input.length) {
				int count = inputStream.read(input, read, input.length - read);
				// If the stream ends early, the unread tail of the buffer stays zero and is still
				// passed to the cipher.
				if (count < 0) {
					break;
				}
				read += count;
			}
		} finally {
			inputStream.close();
		}
		byte[] output = cipher.doFinal(input);
		// The output file is opened only after doFinal succeeds, so a failed decryption leaves out
		// as it was.
		OutputStream outputStream = new FileOutputStream(out);
		try {
			outputStream.write(output);
		} finally {
			outputStream.close();
		}
	}
}
