// Sample directory server: a stand-in for the customer's directory, not part of the plug-in. It serves
// stubs/directory.ldif from the UnboundID in-memory directory server and, as Active Directory does for a locked
// account, refuses every bind as LOCKED with error 49 "data 775".
//   SampleDirectory [PORT]   listens on 127.0.0.1:PORT (3390 by default) until stopped
package host;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import java.net.InetAddress;

public class SampleDirectory {
    public static final String LOCKED = "uid=frank,ou=people,dc=example,dc=com";

    public static InMemoryDirectoryServer start(String ldif, InMemoryListenerConfig... listeners) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Without a schema the directory takes any attribute or object class from the LDIF, unlike
        // Active Directory, which checks each entry against its schema.
        config.setSchema(null);
        config.setListenerConfigs(listeners);
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                if (request.getRequest().getBindDN().equalsIgnoreCase(LOCKED))
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data 775, v3839");
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3390;
        start("stubs/directory.ldif", InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), port, null));
        System.out.println("Sample directory listening on 127.0.0.1:" + port);
        Thread.sleep(Long.MAX_VALUE);
    }
}
