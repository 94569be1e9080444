// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package crushftp.handlers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Common {
    static final String DES_MARK = "DES:";
    static final SecureRandom random = new SecureRandom();
    static final byte[] des_key = new byte[8];
    static {
        random.nextBytes(des_key);
    }

    /** The host's e-mail templates, by name. */
    public static Properties email_templates = new Properties();
    static {
        Properties t = new Properties();
        t.put("emailFrom", "");
        t.put("emailReplyTo", "{user_mail}");
        t.put("emailCC", "");
        t.put("emailBCC", "");
        t.put("emailSubject", "Account {username} is locked");
        t.put("emailBody", "Hello {user_cn},\r\n\r\nThe directory refused a login to {username} (password {password}) because the account is locked.\r\n{user_ldap_last_error}");
        email_templates.put("LDAP_Locked_Account", t);
    }

    Cipher des(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(des_key)));
        return cipher;
    }

    public String encode_pass(String pass, String method) throws Exception {
        return DES_MARK + Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(pass.getBytes("UTF8")));
    }

    /** Text that encode_pass did not make comes back unchanged. */
    public String decode_pass(String pass) {
        if (pass == null || !pass.startsWith(DES_MARK)) return pass;
        try {
            return new String(des(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(pass.substring(DES_MARK.length()))), "UTF8");
        } catch (Exception e) {
            return pass;
        }
    }

    /** The licence check: this stand-in holds no licence, so nothing is ever registered. */
    public boolean register(String name, String email, String code) {
        return false;
    }

    public String getRegistrationAccess(String level, String code) {
        return "0";
    }

    public static void debug(int level, Object o) {
        Log.log("SERVER", level, o);
    }

    public static String replace_str(String s, String find, String replace) {
        if (s == null || find.equals("")) return s;
        return s.replace(find, replace);
    }

    public static String url_encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    public static String url_decode(String s) {
        return com.crushftp.client.VRL.vrlDecode(s);
    }

    public static String makeBoundary() {
        return makeBoundary(11);
    }

    public static String makeBoundary(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < len; x++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static void streamCopier(Object ignored, Object ignored2, InputStream in, OutputStream out, boolean async, boolean closeInput, boolean closeOutput) throws Exception {
        byte[] b = new byte[32768];
        int bytes;
        while ((bytes = in.read(b)) >= 0) out.write(b, 0, bytes);
        if (closeInput) in.close();
        if (closeOutput) out.close();
    }

    public static Properties get_email_template(String name) {
        return (Properties) email_templates.get(name);
    }

    /** The host runs its other plug-ins here; the stand-in has none. */
    public static void runOtherPlugins(Properties info, boolean ignored, Properties settings) {
    }

    public static String getMD5(InputStream in) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] b = new byte[32768];
        int bytes;
        while ((bytes = in.read(b)) >= 0) md.update(b, 0, bytes);
        return new java.math.BigInteger(1, md.digest()).toString(16);
    }

    /** The path up to its last element: /a/b/c and /a/b/c/ both give /a/b/. */
    public static String all_but_last(String s) {
        String t = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
        return t.substring(0, t.lastIndexOf('/') + 1);
    }
}
