// Password web service: a stand-in for an outside service, not part of the plug-in. GET /auth?u=USERNAME&p=PASSWORD
// answers "true" when the directory accepts PASSWORD for uid=USERNAME,ou=people,dc=example,dc=com, else "false".
//   AuthService [PORT] [LDAP_PORT]   listens on 127.0.0.1:PORT (8089 by default), checks against 127.0.0.1:LDAP_PORT (3389)
package host;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.RDN;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;

public class AuthService {
    public static HttpServer start(int port, final int ldapPort) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth", exchange -> {
            Properties query = new Properties();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
                if (pair.indexOf('=') > 0) query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            boolean ok;
            try (LDAPConnection ldap = new LDAPConnection("127.0.0.1", ldapPort)) {
                ldap.bind(new RDN("uid", query.getProperty("u", "")) + ",ou=people,dc=example,dc=com", query.getProperty("p", ""));
                ok = !query.getProperty("p", "").equals("");
            } catch (Exception e) {
                ok = false;
            }
            byte[] answer = ("" + ok).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, args.length > 1 ? Integer.parseInt(args[1]) : 3389);
        System.out.println("Password service listening on 127.0.0.1:" + port);
    }
}
