package minetra.engine;

import com.minetra.error.MinetraException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.codec.digest.UnixCrypt;

public final class PasswordCrypt {
    private static final SecureRandom random = new SecureRandom();
    /**
     * Static fields are initialized in textual order, so the digest must be declared before
     * digestLength, which reads it.
     */
    private static final MessageDigest digest = createDigest();
    private static final int digestLength = digest.getDigestLength();

    private PasswordCrypt() {
    }

    private static MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Error while creating digest");
        }
    }

    /**
     * Encrypts a given password string
     * @param password password string
     * @return encrypted password string
     * @exception MinetraException when any errors occur while encrypting the
     * password
     */
    public static String encryptPassword(String password) {
        try {
            // Stored format: Base64 of a 10-byte random salt followed by the SHA-1 digest of salt
            // plus UTF-8 password. With a 20-byte digest that is 30 bytes, which encode to exactly
            // 40 characters without padding.
            byte[] salt = new byte[10];
            synchronized (random) {
                random.nextBytes(salt);
            }
            final byte[] passwordbytes = password.getBytes("UTF-8");
            byte[] decoded = new byte[10 + digestLength];
            System.arraycopy(salt, 0, decoded, 0, 10);
            // The digest is shared by all threads and keeps state between update calls, so reset
            // and use happen under one lock.
            synchronized (digest) {
                digest.reset();
                digest.update(salt);
                digest.update(passwordbytes);
                // Writes the digest straight into the buffer after the salt.
                digest.digest(decoded, 10, digestLength);
            }
            final byte[] encryptedbytes = Base64.getEncoder().encode(decoded);
            final String encrypted = new String(encryptedbytes, "UTF-8");
            return encrypted;
        }
        catch (Exception e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Error while encrypting password");
        }
    }

    /**
     * Checks if a given password equals a given encrypted password.
     * @param password password string
     * @param encrypted encrypted password string
     * @return <code>true</code> if <code>password</code> equals
     * <code>encrypted</code>, <code>false</code> otherwise
     * @exception MinetraException when any errors occur while checking the
     * password
     */
    public static boolean checkPassword(String password, String encrypted) {
        // The length picks the scheme. 13 characters is crypt output (2 salt characters plus 11 of
        // hash), and 40 is the salted SHA-1 form. Any other length counts as a mismatch, not an
        // error.
        switch (encrypted.length()) {
            case 13:
                return checkCryptPassword(password, encrypted);
            case 40:
                return checkSha1Password(password, encrypted);
            default:
                return false;
        }
    }

    /**
     * Checks if a given (crypt) password equals a given encrypted password.
     * @param password password string
     * @param encrypted encrypted password string
     * @return <code>true</code> if <code>password</code> equals
     * <code>encrypted</code>, <code>false</code> otherwise
     */
    private static boolean checkCryptPassword(String password, String encrypted) {
        // The first two characters of a crypt hash are its salt.
        String salt = encrypted.substring(0, 2);
        return encrypted.equals(UnixCrypt.crypt(password, salt));
    }

    /**
     * Checks if a given password equals a given SHA1 encrypted password.
     * @param password password string
     * @param encrypted encrypted password string
     * @return <code>true</code> if <code>password</code> equals
     * <code>encrypted</code>, <code>false</code> otherwise
     * @exception MinetraException when any errors occur while checking the
     * password
     */
    private static boolean checkSha1Password(String password, String encrypted) {
        try {
            final byte[] passwordbytes = password.getBytes("UTF-8");
            final byte[] encryptedbytes = encrypted.getBytes("UTF-8");
            // Text that is not Base64, or that decodes to fewer than 30 bytes, throws and is
            // reported as an internal error instead of returning false.
            final byte[] decoded = Base64.getDecoder().decode(encryptedbytes);
            final byte[] digestBytes = new byte[digestLength];
            synchronized (digest) {
                digest.reset();
                digest.update(decoded, 0, 10); // the salt is stored in front of the digest
                digest.update(passwordbytes);
                digest.digest(digestBytes, 0, digestLength);
                for (int i = 0; i < digestLength; i++) {
                    if (digestBytes[i] != decoded[10 + i])
                        return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Error while checking password");
        }
    }
}
