package oracle.adfmf.framework.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.Properties;

import oracle.adfmf.stub.Container;

/**
 * Stand-in for the mobile framework's generated-password store (the device key store). Passwords
 * are kept by id in "passwords.properties" in the container stand-in's data folder, outside the
 * application directory.
 */
public class GeneratedPassword {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Returns the password stored under the id, or null when none is.
     */
    public static synchronized char[] getPassword(String id) {
        String password = load().getProperty(id);
        return password == null ? null : password.toCharArray();
    }

    /**
     * Stores the password under the id and returns it. A null password means: generate one (32
     * random letters and digits).
     */
    public static synchronized char[] setPassword(String id, char[] password) {
        if (password == null) {
            SecureRandom random = new SecureRandom();
            password = new char[32];
            for (int i = 0; i < password.length; i++) {
                password[i] = ALPHABET.charAt(random.nextInt(ALPHABET.length()));
            }
        }
        Properties passwords = load();
        passwords.setProperty(id, new String(password));
        try (OutputStream out = new FileOutputStream(file())) {
            passwords.store(out, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return password;
    }

    private static Properties load() {
        Properties passwords = new Properties();
        if (file().exists()) {
            try (InputStream in = new FileInputStream(file())) {
                passwords.load(in);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return passwords;
    }

    private static File file() {
        return new File(Container.get().getDataDirectory(), "passwords.properties");
    }
}
