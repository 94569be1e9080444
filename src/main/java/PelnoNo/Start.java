package PelnoNo;

import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;
import com.crushftp.utils.fips.Fips;

import crushftp.handlers.Common;
import crushftp.handlers.Log;
import crushftp.handlers.PluginTools;
import crushftp.handlers.UserTools;
import crushftp.server.AdminControls;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class Start implements Serializable{
    
    /**
     * Live configuration read by every get() and msg() call; keys read without a default, such as
     * enabled, debug, memberOf and cache_minutes, must be present or the callers fail with a
     * NullPointerException or NumberFormatException.
     */
    Properties settings = new Properties();
    /**
     * Stamped into both getDefaults() and getSettings(), so a saved configuration always reports
     * the version of the class that is running.
     */
    String version = "4.3.7";
    /**
     * Per-instance cache with several key shapes: username plus password hash (or
     * ANYPASS:::username) holding "time" and "ldapUser", the same key plus "_BAD" holding the
     * failure "e" and its time "t", and GROUPS:::flag:::username holding role results under
     * "roles" and "time".
     */
    Properties userCache = new Properties();
    /**
     * Millisecond time of the last pruneUserCache() pass; the gate there compares against it so
     * the sweep runs at most once per minute.
     */
    long last_cache_prune = 0L;
    /**
     * Static, so every plugin instance shares it; automap stores each linked server's local user
     * list here under the keys server_v_lower, server_v_normal and server_time.
     */
    static Properties user_list_cache = new Properties();
    static long user_list_cache_time = 0L;
    /**
     * Maps an email address to the millisecond time its last locked-account notice was queued, so
     * repeat lockouts for the same address stay quiet until notify_email_cache_timeout minutes
     * pass.
     */
    Properties notify_email_cache_timeout = new Properties();
    
    /**
     * Helper used to decode stored passwords before a bind and to DES-encode plain passwords
     * before they are handed to checkLogin().
     */
    Common c = new Common();
    
    /**
     * Index into the comma-separated ldapURL list where the next connection attempt starts; it
     * stays on whichever server last answered, so a working server is tried first on the following
     * call.
     */
    int lastGoodLoc = 0;
    /**
     * URL at lastGoodLoc; getEnvironment() uses it as the provider URL, and error messages report
     * it as the server that rejected the credentials.
     */
    String lastGoodUrl = "";
    /**
     * Chooses which role search direction roleCheck() tries first; it flips whenever the preferred
     * direction finds nothing and the other is allowed, and the choice carries over to later
     * logins.
     */
    boolean reversePreferred = false;
    
    // ############ Plugin Variables Start
    public Properties getDefaults(){
        // Builds a fresh default configuration on every call; every value is a String except
        // user_home_config, a nested Properties that PluginTools receives as connection settings
        // when checking and creating home folders.
        Properties p = new Properties();
        p.put("enabled", "false");
        p.put("debug", "false");
        // Base DN under which lookupUser() runs its subtree search for the login name.
        p.put("searchBase", "DC=domain,DC=com");
        // Role lines have the form groupDN or groupDN:vfsUser1;vfsUser2; an empty value makes
        // roleCheck() answer "Any", and the exact word automap switches loadUserResult() to
        // automatic mapping.
        p.put("ldap_roles", "");
        p.put("additional_paths", "");
        // Comma-separated membership attribute names; lookupUser() requests each, and roleCheck()
        // runs one search per name; a name containing '?' acts as a template with the username put
        // in place of the '?'.
        p.put("memberOf", "member");
        p.put("adminUsername", "ldapSearch");
        p.put("adminPassword", "fakepassword"); //alter me to be real !
        p.put("defaultDomain", "uid=?,DC=domain,DC=com"); // for LDAP, ou=Users,ou=clients,ou=Partners,o=DOMAIN,dc=DOMAIN,dc=Local may be needed.
        p.put("ldapURL", "ldap://ldap.company.com/");
        p.put("auth_method", "simple");
        p.put("usernameTemplate", "");
        p.put("searchFilter", "sAMAccountName");// userPrincipalName gives UPN, sAMAccountName gives the short account name, uid is for LDAP 
        // Attribute holding the user's home path; a '/' in this value separates the attribute name
        // from a suffix appended to the path, so homeDirectory/ftp reads homeDirectory and adds
        // "ftp".
        p.put("homeDirectory", "homeDirectory");
        p.put("randomize_home_name", "false");
        // Privilege string given to every home folder item; user variables in it are replaced
        // before use.
        p.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
        p.put("UserHome", "");
        // Lifetime in minutes of cached lookups and role results; at 0 no success, failure or role
        // entries are stored at all.
        p.put("cache_minutes", "20");
        // When true, forward role checks read the group entry's member list directly instead of
        // asking the directory to match a filter against the group.
        p.put("groupquerydirect", "false");
        p.put("useLocalDirectory", "false");
        p.put("createFolder", "true");
        p.put("appendUsername", "true");
        p.put("createHomeDirectory", "false");
        p.put("authenticationOnly", "false");
        p.put("overwrite_vfs", "true");
        p.put("server_item", "All");
        p.put("user_connection_groups", "All");
        // The values follow and true make JNDI follow referrals; any other value makes it ignore
        // them.
        p.put("follow_referral", "follow");
        p.put("acl_permissions", "false");
        p.put("smb_permissions", "false");
        p.put("acl_domain", "local");
        // Split on single spaces into an argument array, with user variables replaced in each
        // token and then run as a process; each useful output line becomes a DOMAIN\GROUP
        // membership for ACL permissions.
        p.put("acl_groups_command", "cmd /c dsquery user -samid {username} | dsget user -memberof -expand | dsget group -samid");
        // Each line is ldapAttribute:userKey or ldapAttribute:userKey:template; a userKey starting
        // with VFS instead maps attribute values to folders in the user's VFS.
        p.put("key_mappings", "");
        p.put("user_multi_role_lookup", "false");
        p.put("start_tls", "false");
        p.put("version", this.version);
        // When true, a failed bind with the full DN is retried with the plain username, or the
        // reverse when simple_username_login_first is set.
        p.put("retry_fullusername_login", "true");
        // When true, the bind uses the short login name, with the admin account's @suffix added
        // when the name lacks one, instead of the DN found by lookupUser().
        p.put("simple_username_login_first", "false");
        p.put("acceptAnyCert", "false");
        p.put("timeout", "30");
        // Comma-separated patterns matched against the uppercased login name; if any pattern
        // contains '!', every pattern must match, otherwise one match is enough.
        p.put("username_filter", "*");
        p.put("notify_email_on_account_locked", "false");
        // Minutes that must pass before another locked-account email goes to the same address.
        p.put("notify_email_cache_timeout", "30");
        // allow_reverse and allow_forward decide which role search directions roleCheck() may use;
        // with both false every lookup yields an empty role set unless ldap_roles is empty.
        p.put("allow_reverse", "true");
        p.put("allow_forward", "true");
        // When true, logins whose User-Agent header contains CHROME, MOZILLA, WEBKIT or SAFARI are
        // left to other configurations.
        p.put("block_web_browsers", "false");
        Properties pp = new Properties();
        pp.put("holder", "true");
        // Placeholder connection settings for home folders; loadUserResult() copies everything in
        // it except logged_out into each home VFS item.
        p.put("user_home_config", pp);
		
		p.put("show_error_message", "false");
		// When true, other plugins run after this one has validated the user, as a second
		// "afterLogin" check, instead of before it.
		p.put("validate_before_other_plugins", "false");

        // ---------- Load User Template ----------
        p.put("create_local_user_template_task", "");
        p.put("create_local_user", "false");
        p.put("create_local_user_template", "");
        p.put("load_local_user_settings", "false");
		p.put("plugin_comment", "");
        
        return p;
    }
    
    public void setSettings(Properties p) throws Exception{
        // Keeps the caller's object itself rather than a copy, so later changes the caller makes
        // to it are seen by this instance.
        this.settings = p;
    }
    
    public Properties getSettings(){
        // Writes the version into the live settings before returning them, so any persisted
        // configuration is updated with it.
        this.settings.put("version", this.version);
        return this.settings;
    }
    
    // ############ Plugin Variables End
    
    
    public Object run(Properties info){
        
        // Entry point for each plugin event; it always returns null and reports everything through
        // info. Both caches are published to server state first, this instance's under a key built
        // from its toString() value.
        ServerStatus.thisObj.siPUT("ldap_cache_"+this.toString(), this.userCache);
        ServerStatus.thisObj.siPUT("ldap_cache_user_list_cache", Start.user_list_cache);
        
        try{
            // Expired entries are dropped before any lookup so stale successes and failures are
            // not reused; a failure here is logged and the event continues.
            pruneUserCache();
        }catch(Exception e){msg(e);}
        
        // A caller may force processing of a disabled configuration with override_enabled=true in
        // info.
        if(this.settings.getProperty("enabled").equalsIgnoreCase("true") || info.getProperty("override_enabled", "false").equals("true")){
            try{
                // In DMZ mode the plugin does nothing and returns before any directory traffic.
                if(com.crushftp.client.Common.dmz_mode){
                    Log.log("SERVER", 1, "PelnoNo plugin is not supported in DMZ mode.");
                    return null;
                }
            }catch(Exception e){Log.log("SERVER", 1, e);}
            
            
            // Only the login action is handled; every other action falls through to the null
            // return.
            if(info.getProperty("action", "").equals("login")){
                // The same uppercased User-Agent header is tested for four markers; a match only
                // logs a message and skips this configuration.
                if(get("block_web_browsers").equals("true") && (((Properties)info.get("user_info")).getProperty("header_user-agent", "").toUpperCase().indexOf("CHROME")>=0 || ((Properties)info.get("user_info")).getProperty("header_user-agent", "").toUpperCase().indexOf("MOZILLA")>=0 || ((Properties)info.get("user_info")).getProperty("header_user-agent", "").toUpperCase().indexOf("WEBKIT")>=0 || ((Properties)info.get("user_info")).getProperty("header_user-agent", "").toUpperCase().indexOf("SAFARI")>=0)){
                    msg("Skipping this config as this appears to be a web browser, and the config on this plugin has them blocked.");
                }else if(info.getProperty("ldap_logged_in", "false").equals("false")){
                    Properties user_info = (Properties)info.get("user_info");
                    if(user_info==null)
                        user_info = new Properties();
                    boolean found = false;
                    // A listener matches if an entry is All, empty, or equals
                    // bind_ip_config_bind_port; for example bind_ip_config "lan" and bind_port
                    // "2121" match the entry lan_2121.
                    String server_items[] = get("server_item").trim().split(",");
                    for(int x = 0; x < server_items.length; x++){
                        String s = server_items[x];
                        if(s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 || (user_info.getProperty("bind_ip_config","")+"_"+user_info.getProperty("bind_port","")).equals(s.trim())){
                            found = true;
                        }
                    }
                    // Same rule for connection groups: All, an empty entry, or an exact match on
                    // info's ServerGroup.
                    server_items = get("user_connection_groups").trim().split(",");
                    boolean found2 = false;
                    for(int x = 0; x < server_items.length; x++){
                        String s = server_items[x];
                        if(s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 || info.getProperty("ServerGroup","").equals(s.trim())){
                            found2 = true;
                        }
                    }
                    
                    // Both the listener and the connection group checks must have passed before
                    // the username filter is applied.
                    if(info.getProperty("action", "").equals("login") && found && found2){
                        String filters[] = get("username_filter", "*").split(",");
                        boolean ok = false;
                        // Any '!' in the filter switches to AND logic: ok starts true and each
                        // pattern must keep it true, so one failing pattern rejects the name.
                        if(get("username_filter", "*").indexOf("!")>=0){
                            ok = true;
                            for(int xx = 0; xx < filters.length; xx++){
                                ok &= com.crushftp.client.Common.do_search(filters[xx].toUpperCase().trim(), info.getProperty("username").toUpperCase().trim(), false, 0);
                            }
                        }else{
                            // Without '!', OR logic: ok starts false and a single matching pattern
                            // is enough; with the default "*" the single pattern is the only test.
                            for(int xx = 0; xx < filters.length; xx++){
                                if(com.crushftp.client.Common.do_search(filters[xx].toUpperCase().trim(), info.getProperty("username").toUpperCase().trim(), false, 0)){
                                    ok = true;
                                }
                            }
                        }
                        if(ok){
                            // loadUser() writes its outcome into info, where the server reads
                            // action, VFSItems, permissions and related keys.
                            loadUser(info);
                        }
                    }
                }else{
                    msg("Skipping this config as user already successful on another LDAP login config.");
                }
            }
        }
        return null;
    }
    
    /**
     * Admin test of the search settings: lookupUser() logs most errors and returns null, so the
     * catch mostly sees the disabled-account exception that lookupUser() rethrows, and returns its
     * message.
     */
    public String testSearch(Properties p){
        Properties ldapUser = null;
        try{
            ldapUser = lookupUser(p.getProperty("username"));
        }catch(Exception e){
            return e.getMessage();
        }
        
        if(ldapUser==null)
            return "No match was found.  Check the username, or search field and try again.";
        else
            return "Success!  Found:"+ldapUser.getProperty("fullUsernamePath");
    }
    
    /**
     * Admin test of role settings; roleCheck() is called with withTemplateUsers=false, so only the
     * group part of each role line is reported, and it tries the DN first and the bare login name
     * second.
     */
    public String testSearchRole(Properties p){
        if(get("ldap_roles").trim().equals("")){
            return "No roles have been specified.";
        }
        Properties ldapUser = null;
        try{
            ldapUser = lookupUser(p.getProperty("username"));
        }catch(Exception e){
            return e.getMessage();
        }
        
        if(ldapUser==null)
            return "No match was found.  Check the username, or search field and try again.\r\n(Role not verified since user could not be found.)";
        else{
            String roles = "";
            try{
                // The DN form is tried first because many directories store members by DN; the
                // short name is used only when the DN yields nothing.
                roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"), false);
                if(roles.trim().equals(""))
                    roles = roleCheck(p.getProperty("username"), get("ldap_roles"), false);
                // Wildcard role lines are added on top of the explicit ones when
                // user_multi_role_lookup is enabled.
                roles = getMultiRoles(ldapUser, roles);
            }catch(Exception e){Common.debug(0, e);}
            if(!roles.equals(""))
                return "Success!  Found "+ldapUser.getProperty("fullUsernamePath")+" in the specified roles:\r\n\r\n"+roles;
            else
                return "Failure!  Found "+ldapUser.getProperty("fullUsernamePath")+" but they were not in the specified roles.";
        }
    }

    
    /**
     * Admin tree browser: lists the DNs one level below the given path as a single string, each
     * entry followed by ":::"; an empty path searches from the server's default naming context.
     */
    public String testBrowseTree(Properties p){
        String path = p.getProperty("path", "");
        StringBuilder results = new StringBuilder();
        int count = 0;
        String truncated_reason = null;
        NamingEnumeration<SearchResult> answer = null;
        InitialDirContext ctxGC = null;
        try{
            ctxGC = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
            // browse_max_entries is not among the defaults, so 1000 applies unless it was set by
            // hand; a non-numeric value throws and is reported as an ERROR result.
            int max_entries = Integer.parseInt(get("browse_max_entries", "1000"));
            SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            // Only the child DNs are needed for the tree, so request no attributes.
            searchCtls.setReturningAttributes(new String[0]);
            // A hard ceiling on entries carried back.
            searchCtls.setCountLimit(max_entries);
            // A hard ceiling on elapsed time for the whole search.
            searchCtls.setTimeLimit(Integer.parseInt(get("timeout", "30")) * 1000);
            // objectClass=* matches every entry, so all direct children are returned up to the
            // limits.
            answer = ctxGC.search(path, "(objectClass=*)", searchCtls);
            // Limit and referral exceptions surface from hasMore(), so each is caught there to
            // keep the entries already collected and to record why the listing stopped.
            while(true){
                try{
                    if(!answer.hasMore())
                        break;
                }catch(SizeLimitExceededException e){
                    truncated_reason = "the directory's size limit was reached (" + e.getMessage() + ")";
                    break;
                }catch(TimeLimitExceededException e){
                    truncated_reason = "the directory's time limit was reached (" + e.getMessage() + ")";
                    break;
                }catch(PartialResultException e){
                    truncated_reason = "a referral was returned and is not being followed (" + e.getMessage() + ")";
                    break;
                }catch(ReferralException e){
                    truncated_reason = "a referral was returned that could not be followed (" + e.getMessage() + ")";
                    break;
                }
                SearchResult sr = answer.next();
                String name = null;
                try{
                    // getNameInNamespace() gives the full DN when the provider supports it.
                    name = sr.getNameInNamespace();
                }catch(Exception e){
                    // Some directories return a result with no complete DN
                    // attached; fall through to the relative name below.
                    name = null;
                }
                if(name == null || name.trim().equals("")){
                    // Join the relative name to the searched path so that
                    // the listed DN stays consistent with the requested
                    // browse path rather than dropping the suffix.
                    name = sr.getName();
                    if(name != null && !name.trim().equals("") && !path.trim().equals(""))
                        name = name + "," + path;
                }
                // Empty names are skipped and not counted, so count reflects only listed entries.
                if(name != null && !name.trim().equals("")){
                    results.append(name).append(":::");
                    // Stops at max_entries even if the server would return more, and records that
                    // as the truncation reason.
                    if((++count) >= max_entries){
                        truncated_reason = "the browse limit of " + max_entries + " entries was reached";
                        break;
                    }
                }
            }
        }catch(Exception e){
            // Any other failure discards the partial listing and returns the exception text with
            // an ERROR: prefix.
            msg(e);
            return "ERROR:"+e.toString();
        }finally{
            // Both the enumeration and the context are closed on every path, including the early
            // returns.
            try{if(answer != null)answer.close();}catch(Exception e2){}
            try{if(ctxGC != null)ctxGC.close();}catch(Exception e2){}
        }
        
        // A truncated listing is always logged, even with debug off, while a complete one is
        // logged only in debug mode.
        if(truncated_reason != null)
            msg_always("LDAP browse of '" + path + "' returned " + count + " entries then stopped early because " + truncated_reason + ".  The tree shown is incomplete.");
        else
            msg("LDAP browse of '" + path + "' returned " + count + " entries.");
        
        return results.toString();
    }
    
    /**
     * Runs the login, role and full-load tests in turn and returns their combined HTML-ish report
     * URL-encoded; p itself is changed along the way, because info refers to the same object.
     */
    public String testLoginReport(Properties p){
        String result = "";
        try{
            // The bind test runs only when a non-blank password was entered.
            if(!p.getProperty("password", "").trim().equals(""))
                result += "LOGIN:" + testLogin(p) + "<br/>\r\n";
            result += "ROLES:" + testSearchRole(p) + "<br/>\r\n";
            
            Properties info = p;
            info.put("password", info.getProperty("password", ""));
            info.put("user", new Properties());
            // anyPass=true makes loadUserResult() accept the user without a bind and use the
            // ANYPASS cache key, so the load test works without a password.
            info.put("anyPass", "true");
            // loadUserResult() reads linkedServer from server_item for automap and template
            // lookups; MainUsers is used when the caller gives none.
            info.put("server_item", new Properties());
            ((Properties)info.get("server_item")).put("linkedServer", p.getProperty("linkedServer", "MainUsers"));
            result += "LOGIN:<br/>" + Common.replace_str(loadUserResult(info), "\r\n", "<br/>");
        }catch(Exception e){
            Common.debug(0, e);
        }
        return Common.url_encode(result);
    }
    
    
    
    /**
     * Uses the entered name as both the full and short username and sets ignore_disabled, so the
     * test binds even when the configuration is disabled.
     */
    public String testLogin(Properties p){
        try{
            if(checkLogin(p.getProperty("username"), p.getProperty("username"), p.getProperty("password"), null, false, true)){
                return "Success.";
            }else{
                return "Failure.";
            }
        }catch(Exception e){
            // Each branch needs both the "error code 49" text and one particular "data" code in
            // the exception text; anything else is logged and returned raw with an ERROR: prefix.
            if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 52e")>=0){
                return "ERROR:Invalid password.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".  Possibly you need to specify the domain\\username for the username notation.";
            }
            else if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 775")>=0){
                return "ERROR:Invalid account.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".  The account is locked out or disabled.";
            }
            else if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 773")>=0){
                return "ERROR:Password change required.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".  The Ldap user's password must be changed before signing in.";
            }
            else if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 531")>=0){
                return "ERROR:Not permitted to logon from this workstation.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".";
            }
            else if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 530")>=0){
                return "ERROR:Not permitted to logon at this time (hour).  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".";
            }
            else if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 532")>=0){
                return "ERROR:Password is expired.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".";
            }
            else if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 533")>=0){
                return "ERROR:Account disabled.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".";
            }
            else if(e.toString().indexOf("error code 49")>=0 && e.toString().indexOf("data 701")>=0){
                return "ERROR:Account expired.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+p.getProperty("username")+".";
            }
            Common.debug(0, e);
            return "ERROR:"+e.toString();
        }
    }
    
    /**
     * Regular login path: ignore_disabled is false, so a disabled configuration never binds here.
     */
    public boolean checkLogin(String fullUsername, String username, String password, Properties user_info, boolean override_enabled) throws Exception{
        return checkLogin(fullUsername, username, password, user_info, override_enabled, false);
    }
    /**
     * Password arrives in encoded form and is decoded where needed; returns true for a successful
     * bind or cached success, false when skipped or rejected, and throws other errors when no
     * retry applies.
     */
    public boolean checkLogin(String fullUsername, String username, String password, Properties user_info, boolean override_enabled, boolean ignore_disabled) throws Exception{
        try{
            // Decoding errors are ignored so an undecodable password still goes on to the normal
            // checks.
            if(c.decode_pass(password).startsWith("MAGIC_DMZ_TOKEN_")){
                msg("Ignoring DMZ magic token, skipping login attempt, rejecting attempt:"+username);
                return false;
            }
        }catch(Exception e){}
        try{
            // A decoded value of "none/" is rejected outright without contacting the directory.
            if(c.decode_pass(password).trim().equals("none/")){
                msg("Ignoring SAML none password, skipping login attempt, rejecting attempt:"+username);
                return false;
            }
        }catch(Exception e){}
        // A random boundary is the fallback key, so if hashing fails the cache lookups below
        // cannot match any stored entry.
        String password_key = Common.makeBoundary();
        try{
            password_key = passwordKey(c.decode_pass(password));
        }catch(Exception e){}
        msg("CheckLogin...username:"+fullUsername+" / "+username+" simple_username_login_first:"+get("simple_username_login_first"));
        try{
            // A failure newer than 10 seconds is replayed by rethrowing the stored exception
            // without a new bind; an older one is removed and the login retried.
            if(userCache.containsKey(username+password_key+"_BAD")){
                Properties p = (Properties)userCache.get(username+password_key+"_BAD");
                if(System.currentTimeMillis()-Long.parseLong(p.getProperty("t", "0")) < 10000){
                    throw (Exception)p.get("e");
                }else{
                    userCache.remove(username+password_key+"_BAD");
                }
            }
            
            // HTTP mode: the second comma-separated element of ldapURL is the URL template, with
            // the username and password URL-encoded into it, and a trimmed response body of "true"
            // in any case means success.
            if(get("ldapURL").toLowerCase().indexOf("http://")>=0 || get("ldapURL").toLowerCase().indexOf("https://")>=0){
                password = c.decode_pass(password);
                String url = get("ldapURL").split(",")[1];
                url = replace_user_vars(url, username, password, true, null);
                URL u = new URL(url);
                HttpURLConnection urlc = (HttpURLConnection)u.openConnection();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Common.streamCopier(null, null, urlc.getInputStream(), baos, false, true, true);
                boolean ok = new String(baos.toByteArray()).trim().equalsIgnoreCase("true");
                urlc.disconnect();
                return ok;
            }
            
            // Short-name mode: everything from the '@' in adminUsername onward is appended to a
            // name lacking '@', so admin svc@dom and user bob bind as bob@dom.
            if(get("simple_username_login_first").equals("true")){
                if(settings.getProperty("adminUsername").indexOf("@")>=0 && username.indexOf("@") < 0)
                    username += settings.getProperty("adminUsername").substring(settings.getProperty("adminUsername").indexOf("@"));
                if(override_enabled || !settings.getProperty("enabled").equalsIgnoreCase("true")){
                    msg("1.Called by another plugin, so skipping user login check:"+username);
                    return false;
                }else{
                    // Reaching close() means the bind succeeded; a rejected bind throws into the
                    // catch below.
                    getInitialDirContext(username, password).close();
                    return true;
                }
            }else{
                // A stored success for this exact name and password hash counts as a valid login
                // without binding again.
                if(userCache.containsKey(username+password_key)){
                    return true;
                }else if(!override_enabled && settings.getProperty("enabled").equalsIgnoreCase("true") || !override_enabled && settings.getProperty("enabled").equalsIgnoreCase("false") && ignore_disabled){
                    getInitialDirContext(fullUsername, password).close();
                    return true;
                }else{
                    msg("2.Called by another plugin, so skipping user login check:"+username);
                    return false;
                }
            }
        }catch(Exception e1){
            // Any failure removes the success entry for this password, and when caching is on,
            // records the exception for the 10-second replay above.
            userCache.remove(username+password_key);
            msg(e1);
            Properties p = new Properties();
            p.put("e", e1);
            p.put("t", ""+System.currentTimeMillis());
            if(Integer.parseInt(get("cache_minutes")) > 0){
                userCache.put(username+password_key+"_BAD", p);
            }
            
            String msg = "Invalid password for user "+username+" attempted to LDAP URL:"+lastGoodUrl+" error_msg:"+e1;
            if(e1.toString().indexOf("error code 49")>=0 && e1.toString().indexOf("data 52e")>=0){
                msg = "ERROR:Invalid password.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+username+".  Possibly you need to specify the domain\\username for the username notation.";
            }
            else if(e1.toString().indexOf("error code 49")>=0 && e1.toString().indexOf("data 775")>=0){
                msg = "ERROR:Invalid account.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+username+".  The account is locked out or disabled.";
                // Lockout notices go only when enabled and when the LDAP_Locked_Account template
                // exists; the password placeholder shows asterisks, the recipient is the first
                // mail value, and the mail is sent on a worker thread.
                if(settings.getProperty("notify_email_on_account_locked", "false").equals("true")){
                    String password2 = "**************";
                    Properties email_template = Common.get_email_template("LDAP_Locked_Account");
                    if(email_template != null){
                        try{
                            String from = ServerStatus.SG("smtp_from");
                            // A second directory lookup fetches the locked user's attributes for
                            // the template variables and the recipient address.
                            Properties ad_user = this.lookupUser(username);
                            if(!email_template.getProperty("emailFrom").equals("")){
                                from = replace_user_vars(email_template.getProperty("emailFrom"), username, password2, false, ad_user);
                            }
                            String email_to = "";
                            if(ad_user.get("mail") != null
                                    && ad_user.get("mail") instanceof Vector
                                    && ((Vector)ad_user.get("mail")).size() > 0
                                    )
                            {
                                email_to = (String)((Vector)ad_user.get("mail")).get(0);
                            }
                            // Without an address nothing is sent; the exception is only logged by
                            // the catch below.
                            if(email_to.equals(""))
                                throw new Exception("AD user : "+username+" - Does not have email address!");
                            if(notify_email_cache_timeout.containsKey(email_to))
                            {
                                // With the default of 30 minutes the entry expires after
                                // 30*60*1000 = 1,800,000 ms.
                                if(System.currentTimeMillis() - Long.parseLong(notify_email_cache_timeout.getProperty(email_to, "0")) > (Long.parseLong(settings.getProperty("notify_email_cache_timeout", "30")) * 60 * 1000)){
                                    notify_email_cache_timeout.remove(email_to);
                                }
                            }
                            if(!notify_email_cache_timeout.containsKey(email_to))
                            {
                                // The send time is recorded before sending so that concurrent
                                // failures for the same address within the window are suppressed.
                                notify_email_cache_timeout.put(email_to, ""+System.currentTimeMillis());
                                ad_user.put("ldap_last_error", msg);
                                final Properties email_info = new Properties();
                                email_info.put("server", ServerStatus.SG("smtp_server"));
                                email_info.put("user", ServerStatus.SG("smtp_user"));
                                email_info.put("pass", ServerStatus.SG("smtp_pass"));
                                email_info.put("ssl", ServerStatus.SG("smtp_ssl"));
                                email_info.put("html", ServerStatus.SG("smtp_html"));
                                email_info.put("from", from);
                                email_info.put("to", email_to);
                                email_info.put("reply_to", replace_user_vars(email_template.getProperty("emailReplyTo"), username, password2, false, ad_user));
                                email_info.put("cc", replace_user_vars(email_template.getProperty("emailCC"), username, password2, false, ad_user));
                                email_info.put("bcc", replace_user_vars(email_template.getProperty("emailBCC"), username, password2, false, ad_user));
                                email_info.put("body", replace_user_vars(email_template.getProperty("emailBody"), username, password2, false, ad_user));
                                email_info.put("subject", replace_user_vars(email_template.getProperty("emailSubject"), username, password2, false, ad_user));
                                Worker.startWorker(new Runnable(){
                                    @Override
                                    public void run(){
                                        ServerStatus.thisObj.sendEmail(email_info);
                                    }
                                });
                            }
                        }catch(Exception e){msg(e);}
                    }
                }
            }
            else if(e1.toString().indexOf("error code 49")>=0 && e1.toString().indexOf("data 773")>=0){
				// With show_error_message on, the password-change notice is passed back to the
				// client through user_info.
				if(settings.getProperty("show_error_message", "false").equals("true") && user_info != null)
					user_info.put("lastProxyError", "The Ldap user's password must be changed before signing in.");
                msg = "ERROR:Password change required.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+username+".  The Ldap user's password must be changed before signing in.";
            }
            else if(e1.toString().indexOf("error code 49")>=0){
                msg = "ERROR:Invalid account or password.  LDAP server ("+lastGoodUrl+") rejected the credentials for "+username+".";
            }
            else if(e1.toString().indexOf("is disabled")>=0){
                msg = "ERROR:Invalid account. Account is disabled.";
            }
            Common.debug(0, msg);
			
			// Each failure message is left in user_info for the caller, whatever the outcome of
			// the retry below.
			if(user_info != null)
				user_info.put("last_ldap_error", msg);
            
            // The retry needs the two name forms to differ; it binds with the form not tried
            // first, and if that bind also fails its exception leaves checkLogin() uncaught.
            if(get("retry_fullusername_login").equals("true") && !username.equals(fullUsername)){
                msg("CheckLogin..."+fullUsername+" failed, checking username:"+username+": override_enabled="+override_enabled+": settings enabled="+settings.getProperty("enabled"));
                if(override_enabled || !settings.getProperty("enabled").equalsIgnoreCase("true")){
                    msg("3.Called by another plugin, so skipping user login check:"+username);
                    return false;
                }else{
                    if(get("simple_username_login_first").equals("true")){
                        getInitialDirContext(fullUsername, password).close();
                    }else{
                        getInitialDirContext(username, password).close();
                    }
                    // A successful retry clears the failure marker recorded above so the next
                    // login is not replayed as a failure.
                    userCache.remove(username+password_key+"_BAD");
                    return true;
                }
            }else{
                // Without a retry, credential rejections become false, and other errors such as
                // connection failures are rethrown to the caller.
                if(e1.toString().indexOf("error code 49")>=0)
                    return false;
                else
                    throw e1;
            }
        }
    }
    
    /**
     * Expands login placeholders in s; with encode=true each value is URL-encoded, while the
     * _encoded forms always are. Each key of user then fills {user_KEY} and {user_ldap_KEY}, and
     * text functions run last.
     */
    public String replace_user_vars(String s, String username, String password, boolean encode, Properties user){
        s = Common.replace_str(s, "{user_name}", encode?Common.url_encode(username):username);
        s = Common.replace_str(s, "%user_name%", encode?Common.url_encode(username):username);
        s = Common.replace_str(s, "{user}", encode?Common.url_encode(username):username);
        s = Common.replace_str(s, "{username}", encode?Common.url_encode(username):username);
        s = Common.replace_str(s, "{username_encoded}", Common.url_encode(username));
        s = Common.replace_str(s, "%username%", encode?Common.url_encode(username):username);
        
        s = Common.replace_str(s, "{user_pass}", encode?Common.url_encode(password):password);
        s = Common.replace_str(s, "{user_password}", encode?Common.url_encode(password):password);
        s = Common.replace_str(s, "{password}", encode?Common.url_encode(password):password);
        s = Common.replace_str(s, "{password_encoded}", Common.url_encode(password));
        s = Common.replace_str(s, "{pass}", encode?Common.url_encode(password):password);
        
        
        if(user != null){
            Enumeration keys = user.keys();
            while(keys.hasMoreElements()){
                String key = keys.nextElement().toString();
                String val = "";
                // Multi-valued attributes are joined with commas, so a mail Vector of a@x and b@x
                // fills {user_mail} with a@x,b@x.
                if(user.get(key) instanceof Vector){
                    Vector v = (Vector)user.get(key);
                    for(int x = 0; x < v.size(); x++){
                        if(x > 0)
                            val += ",";
                        val += v.elementAt(x).toString().trim();
                    }
                }else{
                    val = user.getProperty(key);
                }
                // getProperty() returns null for non-String values, so such keys are left as
                // placeholders.
                if(val != null){
                    s = Common.replace_str(s, "{user_"+key+"}", encode?Common.url_encode(val):val);
                    s = Common.replace_str(s, "{user_ldap_"+key+"}", encode?Common.url_encode(val):val);
                }
            }
        }
        try{
            // Text functions run after all substitution, so they work on the substituted values; a
            // failure here is logged and s is returned as substituted so far.
            s = com.crushftp.client.Common.textFunctions(s, "{", "}", false);
        }catch(Exception e){msg(e);}
        
        return s;
    }
    
    /**
     * Opens a bound context, starting at lastGoodLoc and moving forward on failure; after the last
     * URL fails it resets lastGoodLoc to 0 and throws NamingException with a "DUPLICATE:" prefix.
     * With three URLs and lastGoodLoc 1, the attempts are URL 1 then 2, and URL 0 is not tried in
     * that call.
     */
    public InitialDirContext getInitialDirContext(String username, String password) throws Exception {
        InitialDirContext ctxGC = null;
        
        int max = get("ldapURL").split(",").length;
        msg("Found "+max+" urls.");
        if(lastGoodLoc >= max)
            lastGoodLoc = 0;
        while(lastGoodLoc < max){
            // The thread name is tagged with the URL during the attempt and restored in finally,
            // so a stuck connection shows which server it is waiting on.
            String original_name = Thread.currentThread().getName();
            InitialLdapContext context = null;
            try{
                // lastGoodUrl must be set before getEnvironment(), which reads it as the provider
                // URL.
                lastGoodUrl = get("ldapURL").split(",")[lastGoodLoc];
                msg("Trying URL:"+lastGoodUrl);
                Thread.currentThread().setName(Thread.currentThread().getName()+":"+lastGoodUrl);
                
                Hashtable envGC = getEnvironment(username,password);
                // Without StartTLS the bind happens in the constructor, so a successful return
                // means the credentials were accepted.
                if(!settings.getProperty("start_tls", "false").equals("true")){
                    ctxGC = new InitialDirContext(envGC);
                    return ctxGC;
                }else{
                    // StartTLS path: the credentials are taken out of a copy of the environment,
                    // the connection is opened unauthenticated, TLS is negotiated, and then the
                    // credentials are restored and reconnect() binds over the encrypted channel.
                    Hashtable envTLS = new Hashtable(envGC);
                    Object tls_auth = envTLS.remove(Context.SECURITY_AUTHENTICATION);
                    Object tls_principal = envTLS.remove(Context.SECURITY_PRINCIPAL);
                    Object tls_credentials = envTLS.remove(Context.SECURITY_CREDENTIALS);
                    envTLS.put(Context.SECURITY_AUTHENTICATION, "none");
                    InitialLdapContext ctx = new InitialLdapContext(envTLS, null);
                    try{
                        StartTlsResponse tls = (StartTlsResponse)ctx.extendedOperation(new StartTlsRequest());
                        // With acceptAnyCert on, the host name check during negotiation is
                        // replaced by one that accepts every host.
                        if(get("acceptAnyCert", "false").equals("true")){
                            tls.setHostnameVerifier(new HostnameVerifier(){
                                public boolean verify(String hostname, SSLSession session) {
                                    return true;
                                }
                            });
                        }
                        tls.negotiate();
                        // When no authentication method was configured, simple is used for the
                        // post-TLS bind.
                        ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, (tls_auth == null) ? "simple" : tls_auth);
                        if(tls_principal != null){
                            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, tls_principal);
                        }
                        if(tls_credentials != null){
                            ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, tls_credentials);
                        }
                        ctx.reconnect(null);
                        context = ctx;
                    }catch(Exception e){
                        // A failed upgrade closes the half-open context before passing the error
                        // to the failover handling below.
                        try{
                            ctx.close();
                        }catch(Exception e2){}
                        throw e;
                    }
                }
                return context;
            }catch(Exception e){
                // Only the last URL's failure ends the loop with an exception; earlier failures
                // fall through to try the next URL.
                if(lastGoodLoc+1 >= max){
                    lastGoodLoc = 0;
                    Common.debug(1, e);
                    throw new NamingException("DUPLICATE:"+e);
                }
            }finally{
                Thread.currentThread().setName(original_name);
            }
            if(max==1)
                break;
            lastGoodLoc++;
        }
        if(lastGoodLoc > max)
            lastGoodLoc = 0;
        return ctxGC;
    }
    
    /**
     * Escapes LDAP filter specials as backslash plus two hex digits, so a*b becomes a\2ab and x\y
     * becomes x\5cy; a backslash already followed by two hex digits is kept, so x\2ay passes
     * unchanged and is not escaped twice.
     */
    public static String escapeFilterValue(String s) {
        StringBuffer sb = new StringBuffer();
        for(int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            if(c == '\\' && x + 2 < s.length() && Character.digit(s.charAt(x + 1), 16) >= 0 && Character.digit(s.charAt(x + 2), 16) >= 0) {
                sb.append(c);
            } else if(c == '\\') {
                sb.append("\\5c");
            } else if(c == '*') {
                sb.append("\\2a");
            } else if(c == '(') {
                sb.append("\\28");
            } else if(c == ')') {
                sb.append("\\29");
            } else if(c == (char) 0) {
                sb.append("\\00");
            } else if(c == '\'') {
                // Apostrophes are escaped too, matching loadUserResult(), which turns them into
                // \27 before any lookup.
                sb.append("\\27");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Uses the admin connection and the configured searchFilter.
     */
    public Properties lookupUser(String username) throws Exception{
        return lookupUser(username, null, get("searchFilter"));
    }
    /**
     * Reuses the caller's context, which the caller then remains responsible for closing.
     */
    public Properties lookupUser(String username, InitialDirContext ctxGC_shared) throws Exception{
        return lookupUser(username, ctxGC_shared, get("searchFilter"));
    }
    
    /**
     * Returns the first matching entry as Properties with its DN under fullUsernamePath and each
     * string attribute as a Vector; returns null when nothing matches or on errors, except that a
     * disabled account is thrown.
     */
    public Properties lookupUser(String username, InitialDirContext ctxGC_shared, String searchFilter) throws Exception{
        long start = System.currentTimeMillis();
        Properties ldapUser = null;
        InitialDirContext ctxGC = null;
        NamingEnumeration answer = null;
        try{
            SearchControls searchCtls = new SearchControls();
            String[] returnedAtts = null;
            // Requested attributes are the home attribute, each memberOf name and "*"; memberOf
            // "member,memberOf" gives [homeDirectory, member, memberOf, *], and a templated
            // memberOf containing '?' adds only the home attribute and "*".
            if(get("memberOf").indexOf("?")>=0){
                returnedAtts= new String[]{get("homeDirectory"), "*"};
            }else{
                returnedAtts= new String[get("memberOf").split(",").length+2];
                returnedAtts[0] = get("homeDirectory");
                for(int x = 0; x < get("memberOf").split(",").length; x++){
                    returnedAtts[x+1] = get("memberOf").split(",")[x];
                }
                returnedAtts[returnedAtts.length-1] = "*";
            }
            searchCtls.setReturningAttributes(returnedAtts);
            
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtls.setTimeLimit(Integer.parseInt(get("timeout", "30")) * 1000);
            
            String filter_value = escapeFilterValue(username);
            // With searchFilter sAMAccountName and login bob the filter becomes
            // sAMAccountName=bob; a filter such as (uid=?) has its '?' replaced by the escaped
            // name.
            if(searchFilter.indexOf("?")>=0)
                searchFilter = Common.replace_str(searchFilter, "?", filter_value);
            else
                searchFilter += "=" +filter_value;
            
            msg("searchLocation:"+settings.getProperty("searchBase"));
            msg("searchFilter:"+searchFilter);
            
            // Only a context opened here is closed in the finally block; a shared context stays
            // open for the caller.
            if(ctxGC_shared == null){
                ctxGC = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
            }else{
                ctxGC = ctxGC_shared;
            }
            answer = ctxGC.search(settings.getProperty("searchBase"), searchFilter, searchCtls);
            // Only the first result is read, so a filter matching several entries silently picks
            // whichever the server returns first.
            if(answer.hasMoreElements()){
                SearchResult sr = (SearchResult)answer.next();
                
                Attributes attrs = sr.getAttributes();
                ldapUser = new Properties();
                ldapUser.put("fullUsernamePath", sr.getNameInNamespace());
                if (attrs != null) {
                    // Guard against attributes which carry binary data or
                    // are impractically large.
                    final int max_value_size = 5 * 1024 * 1024;
                    for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {
                        Attribute attr = (Attribute)ae.next();
                        String key = attr.getID();
                        try {
                            // For multi-valued attributes each value is checked on its own; only
                            // String values are kept, and values with control characters or over 5
                            // MB are dropped while the rest still go in.
                            if (attr.size() > 1) {
                                Vector v = (Vector)ldapUser.get(key);
                                if (v == null) v = new Vector();
                                for (int x = 0; x < attr.size(); x++) {
                                    Object val = attr.get(x);
                                    if (val instanceof String) {
                                        String value = (String)val;
                                        // The pattern matches control characters 0-8 and 14-31, so
                                        // tab, line feed, carriage return and the other characters
                                        // from 9 to 13 are allowed.
                                        if (value.matches(".*[\\x00-\\x08\\x0E-\\x1F].*")) {
                                            msg("Skipping attribute: " + key + " Value contains binary data. (" + value.length() + ")");
                                            continue;
                                        }
                                        if (value.length() > max_value_size) {
                                            msg("Skipping oversized LDAP attribute:" + key + " (" + value.length() + ")");
                                            continue;
                                        }
                                        v.addElement(value);
                                    }
                                }
                                ldapUser.put(key, v);
                            } else {
                                Vector v = (Vector)ldapUser.get(key);
                                if (v == null) v = new Vector();
                                Object val = attr.get();
                                if (val instanceof String) {
                                    String value = (String)val;
                                    if (value.matches(".*[\\x00-\\x08\\x0E-\\x1F].*")) {
                                        msg("Skipping attribute: " + key + " Value contains binary data. (" + value.length() + ")");
                                        // For a single value, continue moves to the next
                                        // attribute, so a binary value leaves the key out
                                        // entirely, while an oversized one still stores an empty
                                        // Vector.
                                        continue;
                                    }
                                    if (value.length() > max_value_size) {
                                        msg("Skipping oversized LDAP attribute:" + key + " (" + value.length() + ")");
                                    } else {
                                        v.addElement(value);
                                    }
                                }
                                ldapUser.put(key, v);
                            }
                        } catch (Exception e) {
                            msg(key + ":" + e);
                        }
                    }
                }
                
                if(ldapUser.containsKey("userAccountControl")){
                    Vector account = (Vector)ldapUser.get("userAccountControl");
                    int userAccountControl = Integer.parseInt((String)account.get(0));
                    // Bit 2 of userAccountControl marks a disabled account.
                    if( (userAccountControl & 2) != 0){
                        throw new Exception("Ldap account configuration error : The given account "+username+" is disabled. userAccountControl = " + userAccountControl);
                    }
                }
            }
        }catch(Exception e){
            // The disabled-account error is recognised by its message prefix, so that text must
            // stay in step with the message thrown above.
            if (e.toString().startsWith("java.lang.Exception: Ldap account configuration error :")) {
                throw e;
            }
            msg(e);
        }finally{
            try{if(answer != null)answer.close();}catch(Exception e2){}
            try{if(ctxGC_shared == null && ctxGC != null)ctxGC.close();}catch(Exception e2){}
            long end = System.currentTimeMillis();
            // Any lookup over 10 seconds is logged with a stack dump and raises a slow_login alert
            // naming the URL at lastGoodLoc.
            if(end-start > 10*1000){
                String msg = "WARNING!  Slow LDAP auth..."+get("ldapURL").split(",")[lastGoodLoc]+".  Total time:"+(end-start)+"ms. ";
                Log.log("SERVER", 0, msg);
                String result = com.crushftp.client.Common.dumpStack(msg+ServerStatus.version_info_str+ServerStatus.sub_version_info_str);
                Properties info2 = new Properties();
                info2.put("alert_timeout", "0");
                info2.put("alert_max", "0");
                info2.put("alert_msg", result);
                ServerStatus.thisObj.runAlerts("slow_login",info2,null,null);
                Log.log("SERVER", 2, result);
            }
        }
        
        return ldapUser;
    }
    
    /**
     * Returns matched role lines joined by CRLF, with one search pass per memberOf attribute and a
     * new admin connection each time; results, including empty ones, are cached per username and
     * withTemplateUsers flag, and a NamingException returns an empty string without caching.
     */
    public String roleCheck(String username, String ldap_roles, boolean withTemplateUsers) throws Exception{
        String roles = "";
        Properties ldapGroups = (Properties)userCache.get("GROUPS:::"+withTemplateUsers+":::"+username);
        if(ldapGroups != null){
            Properties cache = ldapGroups;
            roles = cache.getProperty("roles");
            // Cached roles expire after cache_minutes; with the default 20 that is 1,200,000 ms.
            if(new Date().getTime() - Long.parseLong(cache.getProperty("time", "0")) > (1000*60)*Integer.parseInt(get("cache_minutes"))){
                cache = null;
                roles = "";
                userCache.remove("GROUPS:::"+withTemplateUsers+":::"+username);
            }else{
                cache = null;
                return roles;
            }
        }
        try{
            String totalRoles = "";
            for(int x = 0; x < get("memberOf").split(",").length; x++){
                roles = "";
                String memberOf = get("memberOf").split(",")[x];
                SearchControls searchCtls = new SearchControls();
                String[] returnedAtts = null;
                if(memberOf.indexOf("?")>=0){
                    returnedAtts = new String[]{get("homeDirectory"), "*"};
                }else{
                    returnedAtts = new String[]{get("homeDirectory"), memberOf, "*"};
                }
                searchCtls.setReturningAttributes(returnedAtts);
                
                // Object scope evaluates the filter only against the base entry itself, which is
                // the group in forward mode and the user DN in reverse mode.
                searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
                
                InitialDirContext ctxGC = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
                // Builds the membership filter, so memberOf "member" with user DN X gives
                // member=X; the username is inserted as given, without escaping.
                String searchingFor = memberOf.indexOf("?")>=0? Common.replace_str(memberOf, "?", username) : memberOf+"="+username;
                // With no roles configured every user qualifies with the role "Any".
                if(ldap_roles.trim().equals("")){
                    roles = "Any";
                }else if(!reversePreferred){
                    if(get("allow_forward").equals("true"))
                        roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, true, memberOf);
                    else
                        roles = "";
                    if(roles.trim().equals("") && get("allow_reverse").equals("true")){
                        reversePreferred = true;
                        msg("Changed to reverse preferred since no roles found in forward mode.");
                        roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, false, memberOf);
                    }
                }else{
                    if(get("allow_reverse").equals("true"))
                        roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, false, memberOf);
                    else
                        roles = "";
                    if(roles.trim().equals("") && get("allow_forward").equals("true")){
                        reversePreferred = false;
                        msg("Changed to forward preferred since no roles found in reverse mode.");
                        roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, true, memberOf);
                    }
                }
                ctxGC.close();
                // Results of each memberOf pass are trimmed and joined with CRLF, then trimmed
                // once more after the loop.
                totalRoles += roles.trim()+"\r\n";
            }
            roles = totalRoles.trim();
        }catch(NamingException e){msg(e); return "";}
        
        // If the configured role text mentions REQUIRED in any case, the user's matched roles must
        // also contain it, or all roles are dropped and the login fails for lack of a role.
        if(ldap_roles.toUpperCase().indexOf("REQUIRED")>=0 && roles.toUpperCase().indexOf("REQUIRED")<0){
            roles = "";
            msg("User login failing for missing required role.");
        }
        msg("Group lookup success:"+roles);
        if(Integer.parseInt(get("cache_minutes")) > 0){
            Properties cache = new Properties();
            cache.put("roles", roles.trim());
            cache.put("time", ""+System.currentTimeMillis());
            userCache.put("GROUPS:::"+withTemplateUsers+":::"+username, cache);
        }
        return roles.trim();
    }
    
    /**
     * Checks each line of ldap_roles, skipping blank lines and lines starting with '*', which
     * getMultiRoles() handles. Forward mode asks each group whether it holds the user; reverse
     * mode asks the user entry whether it lists the group, on up to about 100 worker threads at
     * once.
     */
    public String searchRole(String ldap_roles, boolean withTemplateUsers, String username, String searchingFor, InitialDirContext ctxGC, SearchControls searchCtls, String roles, boolean forward, String memberOf) throws Exception{
        // ##################### Search Role for membership. #######################
        String groupLocation = "";
        BufferedReader br = new BufferedReader(new StringReader(ldap_roles));
        try{
            if(forward){
                msg("Searching in forward method by looking in user for memberships:        "+username);
                int result_count = 0;
                int group_count = 0;
                while((groupLocation = br.readLine()) != null){
                    try{
                        String groupLocation2 = groupLocation;
                        // Only the text before the first ':' is the group DN, so
                        // "CN=Staff,DC=x:staffvfs" searches CN=Staff,DC=x.
                        if(groupLocation2.indexOf(":")>=0)
                            groupLocation2 = groupLocation2.split(":")[0].trim();
                        // Without template users the reported role is just the DN; with them the
                        // full line, including the linked users after ':', is kept.
                        if(!withTemplateUsers)
                            groupLocation = groupLocation2;
                        
                        if(groupLocation2.equals("") || groupLocation2.startsWith("*"))
                            continue;
                        
                        String group_dn = groupLocation2;
                        // Each escaped comma \, in the group name is rewritten as \\, before the
                        // search, while group_dn keeps the original text for the direct lookup.
                        if(groupLocation2.indexOf("\\,")>=0)
                            groupLocation2 = Common.replace_str(groupLocation2, "\\,", "\\\\,");
                        
                        msg("username:"+username);
                        msg("groupLocation:|"+groupLocation2+"|");
                        msg("searchingFor:"+searchingFor);
                        
                        group_count++;
                        if(get("groupquerydirect", "false").equals("true")){
                            msg("Using LDAP groupquerydirect for "+groupLocation2+" to find attribute "+memberOf+" = "+username);
                            // Direct mode reads the group entry by its distinguishedName and falls
                            // back to the configured search filter; the group's member values are
                            // then compared with username.
                            Properties group_user = this.lookupUser(group_dn, ctxGC, "distinguishedName");
                            if(group_user == null)
                                group_user = this.lookupUser(group_dn, ctxGC);
                            if(group_user!=null){
                                if(group_user.size() > 0){
                                    Vector members = new Vector();
                                    if(group_user.get(memberOf) instanceof Vector){
                                        members = (Vector)group_user.get(memberOf);
                                    }else{
                                        members.addElement(group_user.getProperty(memberOf, ""));
                                    }
                                    msg("Found group with attribute:"+memberOf+" = "+members);
                                    for(int x = 0; x < members.size(); x++){
                                        // The comparison is an exact match ignoring case, so the
                                        // member values must use the same name form as username,
                                        // usually the full DN.
                                        if(members.elementAt(x).toString().equalsIgnoreCase(username)){
                                            result_count++;
                                            roles += groupLocation+"\r\n";
                                            break;
                                        }
                                    }
                                }
                            }
                        }else{
                            // In filter mode any returned entry counts as membership; the
                            // attributes are read only for debug logging.
                            NamingEnumeration answer = ctxGC.search(groupLocation2, searchingFor, searchCtls);
                            if(answer.hasMoreElements()){
                                result_count++;
                                roles += groupLocation+"\r\n";
                                SearchResult sr = (SearchResult)answer.next();
                                
                                Attributes attrs = sr.getAttributes();
                                if (attrs != null) {
                                    for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {
                                        Attribute attr = (Attribute)ae.next();
                                        String key = attr.getID();
                                        if (attr.size() > 1) {
                                            for (int x = 0; x < attr.size(); x++) {
                                                msg("groupLocation:"+groupLocation2+":"+key + ":" + attr.get(x));
                                            }
                                        } else {
                                            msg("groupLocation:"+groupLocation2+":"+key + ":" + attr.get());
                                        }
                                    }
                                }
                            }
                            answer.close();
                        }
                    }catch(Exception e){msg(e);}
                }
                msg("Forward search found "+result_count+" results in "+group_count+" groups.");
            }else{
                msg("Searching in reverse method by looking in user for memberships:        "+username);
                int group_count = 0;
                // Both Vectors are synchronized and shared with the worker threads: roles_f
                // gathers the matches and running_threads counts searches still running.
                final Vector roles_f = new Vector();
                final Vector running_threads = new Vector();
                while((groupLocation = br.readLine()) != null){
                    String groupLocation2 = groupLocation;
                    // Workers record the whole configured line, including any ':' part, whatever
                    // withTemplateUsers says.
                    final String groupLocation_f = groupLocation;
                    if(groupLocation2.indexOf(":")>=0)
                        groupLocation2 = groupLocation2.split(":")[0].trim();
                    if(!withTemplateUsers)
                        groupLocation = groupLocation2;
                    if(groupLocation2.equals("") || groupLocation2.startsWith("*"))
                        continue;
                    
                    if(groupLocation2.indexOf("\\,")>=0)
                        groupLocation2 = Common.replace_str(groupLocation2, "\\,", "\\\\,");
                    
                    msg("(R)username:"+username);
                    msg("(R)groupLocation:|"+groupLocation2+"|");
                    msg("(R)searchingFor:"+searchingFor);
                    final String groupLocation2_f = groupLocation2;
                    group_count++;
                    Runnable r = new Runnable(){
                        public void run(){
                            NamingEnumeration answer = null;
                            try{
                                // Each worker searches the user entry, with the user DN as base,
                                // for memberOf=group, all on the one shared context.
                                answer = ctxGC.search(username, memberOf+"="+groupLocation2_f, searchCtls);
                                if(answer!=null && answer.hasMoreElements()){
                                    roles_f.addElement(groupLocation_f);
                                    SearchResult sr = (SearchResult)answer.next();
                                    
                                    Attributes attrs = sr.getAttributes();
                                    if (attrs != null) {
                                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {
                                            Attribute attr = (Attribute)ae.next();
                                            String key = attr.getID();
                                            if (attr.size() > 1) {
                                                for (int x = 0; x < attr.size(); x++) {
                                                    msg("groupLocation:"+groupLocation2_f+":"+key + ":" + attr.get(x));
                                                }
                                            } else {
                                                msg("groupLocation:"+groupLocation2_f+":"+key + ":" + attr.get());
                                            }
                                        }
                                    }
                                }
                            }catch(Exception e1){
                                msg(e1);
                            }finally{
                                try{if(answer!=null)answer.close();}catch(Exception e2){}
                                // Each worker removes itself in finally, so the wait loops below
                                // keep progressing even when a search fails.
                                running_threads.remove(this);
                            }
                        }
                    };
                    // New workers wait while more than 100 are running, so at most 101 searches
                    // are in flight.
                    while(running_threads.size() > 100){
                        Thread.sleep(100);
                    }
                    running_threads.addElement(r);
                    Worker.startWorker(r);
                }
                br.close();
                // All workers must finish before the results are read, or late matches would be
                // missed.
                while(running_threads.size() > 0){
                    Thread.sleep(100);
                }
                msg("Reverse search found "+roles_f.size()+" results in "+group_count+" groups.");
                roles = "";
                br = new BufferedReader(new StringReader(ldap_roles));
                groupLocation = "";
                // The results are reordered to follow the configuration: for each configured line,
                // the first result contained in it ignoring case is moved out in that order, and
                // any result left over is appended at the end.
                while((groupLocation = br.readLine()) != null){
                    for(int x = 0; x < roles_f.size(); x++){
                        if(groupLocation.trim().toUpperCase().indexOf(roles_f.elementAt(x).toString().trim().toUpperCase())>=0){
                            roles += roles_f.remove(x)+"\r\n";
                            break;
                        }
                    }
                }
                br.close();
                while(roles_f.size() > 0){
                    roles += roles_f.remove(0)+"\r\n";
                }
            }
        }catch(Exception e){Log.log("SERVER", 1, e);}
        // ##################### End role for membership. #######################
        br.close();
        return roles;
    }
    
    /**
     * Hash used in cache keys in place of the password: an MD5 of the platform-default bytes
     * normally, or the SHA-256 of the UTF-8 bytes as hex when the crushftp.fips system property is
     * true; BigInteger drops leading zeros from the hex.
     */
    static String passwordKey(String password) throws Exception {
        if (!"true".equalsIgnoreCase(System.getProperty("crushftp.fips", "").trim())) {
            return Common.getMD5(new ByteArrayInputStream(password.getBytes()));
        }
        return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF8"))).toString(16);
    }

    /**
     * For bob with hash abc the key is bobabc, or ANYPASS:::bob when anyPass is set.
     */
    static String cacheKey(String username, String password_key, boolean anyPass) {
        // The any-pass lookup shares one cache entry per user no matter
        // what the password is, so key it on the username alone.
        return anyPass ? "ANYPASS:::" + username : username + password_key;
    }

    void pruneUserCache() {
        // Drop expired login cache entries, at most once per minute.
        long now = System.currentTimeMillis();
        if (now - last_cache_prune < 60000L) return;
        last_cache_prune = now;
        // Success and role entries expire after cache_minutes, 20 by default, so 1,200,000 ms.
        long max_age = 60000L * Integer.parseInt(get("cache_minutes", "20").trim());
        Enumeration keys = userCache.keys();
        while (keys.hasMoreElements()){
            Object key = keys.nextElement();
            Object entry = userCache.get(key);
            if (!(entry instanceof Properties)) continue;
            // Failure entries store their time under "t" and every other entry under "time"; a
            // missing or unreadable time counts as 0, so such entries are dropped on the first
            // sweep.
            boolean bad = key.toString().endsWith("_BAD");
            long time = 0L;
            try { time = Long.parseLong(((Properties)entry).getProperty(bad ? "t" : "time", "0")); } catch (NumberFormatException ex) {}
            // Failure markers use a fixed 10-second life, the same window checkLogin() uses to
            // replay them.
            if (now - time > (bad ? 10000L : max_age)) userCache.remove(key);
        }
    }
    /**
     * Builds the JNDI environment for one bind, with the password decoded here, so callers must
     * pass the encoded form; the provider URL is lastGoodUrl, or the whole ldapURL value while no
     * URL has been tried.
     */
    public Hashtable getEnvironment(String username, String password){
        msg("username:   "+username);
        // lastGoodUrl rotates through the comma delimited ldapURL entries.
        String urlToUse = lastGoodUrl.equals("")? get("ldapURL"):lastGoodUrl;
        urlToUse = urlToUse.trim();
        msg("url="+urlToUse);
        Hashtable envGC = new Hashtable();
        envGC.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        String auth_method = settings.getProperty("auth_method", "");
        // In FIPS mode DIGEST-MD5 and CRAM-MD5 binds are refused before any connection is
        // attempted.
        if ("true".equalsIgnoreCase(System.getProperty("crushftp.fips", "").trim())
            && (auth_method.equalsIgnoreCase("DIGEST-MD5") || auth_method.equalsIgnoreCase("CRAM-MD5"))) {
            Fips.refuse("ldap.digest");
        }
        envGC.put(Context.SECURITY_AUTHENTICATION, settings.getProperty("auth_method"));
        
        envGC.put(Context.SECURITY_PRINCIPAL, username);
        envGC.put(Context.SECURITY_CREDENTIALS, c.decode_pass(password));
        envGC.put(Context.PROVIDER_URL, urlToUse);
        if(urlToUse.toUpperCase().startsWith("LDAP:"))
            envGC.put("com.sun.jndi.ldap.connect.timeout", ""+(Integer.parseInt(get("timeout", "30"))*1000));
        
        if(get("follow_referral")==null || get("follow_referral").equals("true") || get("follow_referral").equals("follow"))
            envGC.put(Context.REFERRAL, "follow");
        else
            envGC.put(Context.REFERRAL, "ignore");
        if(get("ldapURL").toUpperCase().indexOf("LDAPS://") >= 0 && get("acceptAnyCert", "false").equals("true")){
            envGC.put(Context.SECURITY_PROTOCOL, "SSL");
            try{
                Thread.currentThread().setContextClassLoader(ServerStatus.classLoader);
            }catch(Exception e){msg(e);}
            envGC.put("java.naming.ldap.factory.socket", "crushftp.handlers.SSLSocketFactoryLDAP");
        }
        return envGC;
    }
    
    
    /**
     * Runs the full load and sends the text report only to the debug log.
     */
    public void loadUser(Properties info){
        msg(loadUserResult(info));
    }
    /**
     * Handles one login and returns a CRLF report; the outcome is written into info (action,
     * VFSItems, permissions, uVFS, linked_vfs, ldap_logged_in) and user. A username with
     * characters outside the allowed set raises a RuntimeException that leaves this method.
     */
    public String loadUserResult(Properties info){
        String result = "";
        boolean found_user = false;
        boolean foundHomeDir = false;
        Properties user = (Properties)info.get("user");
        
        String username = info.getProperty("username");
        String password = info.getProperty("password");
        String password_key = Common.makeBoundary();
        try{
            password_key = passwordKey(password);
        }catch(Exception e){}
        // Slashes are removed, then each pair of backslashes; any single backslash left then fails
        // the character check below.
        username = username.replaceAll("/", "");
        username = Common.replace_str(username, "\\\\", "");
        if (!username.matches("[a-zA-Z0-9 '._@\\-]+")) {
            throw new RuntimeException("Invalid characters in LDAP username attempt.");
        }
        username = username.replace('*', '_').replace('(', '_').replace(')', '_').replace('\\', '_');
        // An apostrophe is stored as \27, so o'brien is looked up and bound as o\27brien.
        username = Common.replace_str(username, "'", "\\27");
        // Blank and anonymous usernames are not processed by this plugin.
        if(username.trim().equals("") || username.equalsIgnoreCase("anonymous")){
            return "";
        }
        // In authentication-only mode a user missing from the local user manager is ignored
        // completely.
        if(get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists","").equals("false")){
            msg("Authentication only enabled, but User Manager user did not exist...ignoring authentication attempt for user "+username);
            return "";
        }
		
        // The action and the authenticationOnly setting are saved because the other-plugin run and
        // later steps overwrite them.
        String prior_action = info.getProperty("action", "");
        String prior_authenticationOnly = get("authenticationOnly");
        try{
			if(info.containsKey("user_info") && info.get("user_info") != null && info.get("user_info") instanceof Properties){
				Properties user_info = (Properties)info.get("user_info");
				user_info.put("plugin_user_auth_info", "");
			}
            msg("Loading user info for LDAP processing...validate_before_other_plugins="+settings.getProperty("validate_before_other_plugins", "false"));
			// When other plugins run first and one of them handled the login, anything other than
			// action=success ends this attempt; on success the action is restored and the password
			// check skipped through anyPass unless info asked for authentication only.
			if(settings.getProperty("validate_before_other_plugins", "false").equals("false")){
				Common.runOtherPlugins(info, true, settings);
			}
            if(info.getProperty("ran_other_plugin", "false").equals("true") && info.getProperty("override_enabled", "false").equals("false")){
                if(!info.getProperty("action", "").equals("success"))
                    return "";
                info.put("ran_other_plugin", "false");
                info.put("action", prior_action);
				if(info.getProperty("authenticationOnly", "false").equals("false"))
					info.put("anyPass", "true");
				else
					info.put("authenticationOnly", "false");
            }
			// When other plugins validate afterwards, authentication-only is switched off in info
			// so this plugin builds the full user.
			if(settings.getProperty("validate_before_other_plugins", "false").equals("true")){
				if(get("authenticationOnly").equals("true"))
					info.put("authenticationOnly", "false");
			}
            
            result += "Checking login information for user.\r\n";
            String cache_key = cacheKey(username, password_key, info.getProperty("anyPass","false").equals("true"));
            Properties ldapUser = (Properties)userCache.get(cache_key);
            if(ldapUser != null){
                Properties cache = ldapUser;
                ldapUser = (Properties)cache.get("ldapUser");
                // Cached lookups expire after cache_minutes, so the default of 20 means 1,200,000
                // ms.
                if(new Date().getTime() - Long.parseLong(cache.getProperty("time", "0")) > (1000*60)*Integer.parseInt(get("cache_minutes"))){
                    cache = null;
                    ldapUser = null;
                    userCache.remove(cache_key);
                }else{
                    cache = null;
                }
            }
            msg("Loading user info for LDAP processing...1:ldapUser null?"+(ldapUser == null));
            // A blank password continues only with a cached entry, a public-key lookup or anyPass;
            // otherwise the report ends with overall failure.
            if(ldapUser != null || !password.trim().equals("") || info.getProperty("publickey_lookup", "false").equals("true") || info.getProperty("anyPass","false").equals("true")){
                result += "Looking up user's information...\r\n";
                
                // ##################### User Lookup Start. ########################
                if(ldapUser == null){
                    ldapUser = lookupUser(username);
                }else {
                    result += "Using cached ldap information.\r\n";
                }
                // ##################### User lookup end #########################
                
                boolean loginOk = false;
                msg("Loading user info for LDAP processing...2:ldapUser null?"+(ldapUser == null));
                // anyPass accepts the user without a bind and stores a blank password as empty.
                if(info.getProperty("anyPass", "false").equals("true")){
                    if(password.equals(""))
                        user.put("password", "");
                    loginOk = true;
                }else if(password.equals("")){
                    doKeyMappings(user, ldapUser, username, password);
                }else if(ldapUser!=null){
                    // ##################### Plain username/password login Start ########################
                    msg("Loading user info for LDAP processing...override_enabled="+info.getProperty("override_enabled", "false"));
                    // override_enabled accepts the found user without a bind.
                    if(info.getProperty("override_enabled", "false").equals("true")){
                        loginOk = true;
                    }
                    
                    // Bind only when the password is not a token recognised by checkPassword() and
                    // no override is set.
                    if(!UserTools.checkPassword(password) && info.getProperty("override_enabled", "false").equals("false")){
                        msg("Validating login, confirmed its not a DMZ token.");
                        Properties user_info = null;
                        if(info.containsKey("user_info") && info.get("user_info") != null && info.get("user_info") instanceof Properties){
                            user_info = (Properties)info.get("user_info");
                        }
                        // A password of 12 or more characters that parses as a long, such as
                        // 123456789012, is taken for an old DMZ token and left unchecked, so
                        // loginOk stays false; any other password is DES-encoded, because
                        // checkLogin() decodes it.
                        if(password.length()>=12){
                            // check if its an old dmz token.
                            try{
                                Long.parseLong(password);
                                msg("Validating login, ignoring since its probably an old DMZ token.");
                            }catch(Exception e){
                                loginOk=checkLogin(ldapUser.getProperty("fullUsernamePath"), username, c.encode_pass(password, "DES"), user_info, info.getProperty("override_enabled", "false").equals("true"));
                            }
                        }
                        else
                            loginOk=checkLogin(ldapUser.getProperty("fullUsernamePath"), username, c.encode_pass(password, "DES"), user_info, info.getProperty("override_enabled", "false").equals("true"));
                    }else{
                        msg("Validating login, ignored because it IS a DMZ token or SAML passthrough.");
                    }
                }
                if(loginOk==false){
                    // Passwords with the NTLM: prefix that failed above get a second chance
                    // through the MD4 validator.
                    if(password.startsWith("NTLM:")){
                        try{
                            if(UserTools.ut.validateMd4(username, password, "")){
                                loginOk = true;
                            }
                        }catch(Exception e){
                            result += e + "\r\n";
                            msg(e);
                        }
                    }
                }
                if(loginOk){
                    if(info.getProperty("anyPass", "false").equals("false"))
                        result += "Credentials OK.\r\n";
                    msg("got users information:"+ldapUser);
                    {
                        // The first mail value goes to email; the second unwrap handles a value
                        // that is itself a Vector.
                        Object o = ldapUser.get("mail");
                        if(o!=null && o instanceof Vector && ((Vector)o).size()>0)
                            o = ((Vector)o).elementAt(0);
                        if(o!=null && o instanceof Vector && ((Vector)o).size()>0)
                            o = ((Vector)o).elementAt(0);
                        if(o!=null && ! (""+o).trim().equals("")){
                            user.put("email", ""+o);
                            user.put("ldap_mail", ""+o);
                        }
                    }
                    
                    String roles = "";
                    Vector v_lower=null;
                    int role_count1 = 0;
                    int role_count2 = 0;
                    // Automap needs ldap_roles to be exactly automap and an enterprise
                    // registration; the user's memberOf values become the roles, and the matching
                    // local users are found from a list cached per linked server for
                    // cache_minutes.
                    if(get("ldap_roles").trim().equalsIgnoreCase("automap") && this.isEnterprise()){
                        Vector memberOf = (Vector)ldapUser.get(get("memberOf"));
                        if(memberOf == null)
                            memberOf = new Vector();
                        for(int x=0;x<memberOf.size();x++){
                            roles += ((String)memberOf.get(x)).trim()+"\r\n";
                            role_count1++;
                        }
                        String automap_server_group = ""+((Properties)info.get("server_item")).getProperty("linkedServer");
                        v_lower = (Vector)user_list_cache.get(automap_server_group+"_v_lower");
                        Vector v_normal = (Vector)user_list_cache.get(automap_server_group+"_v_normal");
                        long automap_cache_time = 0;
                        try{automap_cache_time = Long.parseLong(""+user_list_cache.get(automap_server_group+"_time"));}catch(Exception e){}
                        if(v_normal == null || System.currentTimeMillis()-automap_cache_time > (1000*60)*Integer.parseInt(get("cache_minutes"))){
                            msg("v_normal size="+(v_normal==null?"null":""+v_normal.size())+" age:"+(System.currentTimeMillis()-automap_cache_time) + " minutes:"+get("cache_minutes") + " in millis:"+(1000*60)*Integer.parseInt(get("cache_minutes")));
                            v_lower = new Vector();
                            v_normal = new Vector();
                            UserTools.refreshUserList(automap_server_group, v_lower);
                            // v_normal keeps the original case for display, and v_lower is
                            // lowercased in place for case-insensitive matching by position.
                            v_normal = (Vector)v_lower.clone();
                            for(int x = 0; x < v_lower.size(); x++){
                                v_lower.setElementAt(v_lower.elementAt(x).toString().toLowerCase(),x);
                            }
                            user_list_cache.put(automap_server_group+"_v_lower", v_lower);
                            user_list_cache.put(automap_server_group+"_v_normal", v_normal);
                            user_list_cache.put(automap_server_group+"_time", ""+System.currentTimeMillis());
                        }
                        // Create Roles
                        BufferedReader br = new BufferedReader(new StringReader(roles));
                        String data = "";
                        while((data=br.readLine())!=null){
                            String data2 = data;
                            // The value between the first '=' and the first ',' is the group's
                            // short name, so CN=Sales,OU=G,DC=x gives Sales; a local user sales,
                            // listed as Sales, adds the line CN=Sales,OU=G,DC=x : Sales.
                            if(data.indexOf("=")>=0)
                                data2 = data.substring(data.indexOf("=")+1,data.indexOf(",")>0?data.indexOf(","):data.length()).trim();
                            int pos = v_lower.indexOf(data2.toLowerCase());
                            if(pos>=0){
                                roles += data+" : "+v_normal.elementAt(pos)+"\r\n";
                                role_count2++;
                            }
                        }

                        msg("User has "+role_count1+" roles, in which "+role_count2+" were found in the User Manager.");
                    }else{
                        // Tried with the DN first and the short name second, then wildcard roles
                        // are added; template users are kept so linked VFS names survive.
                        roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"), true);
                        if(roles.trim().equals(""))
                            roles = roleCheck(username, get("ldap_roles"), true);
                        roles = getMultiRoles(ldapUser, roles);
                    }
                    
                    // With ldap_roles automap this test always passes: the counters start at zero
                    // and rise only when roles are found, which also makes roles non-empty.
                    if(!roles.equals("") || role_count1 == 0 && role_count2 == 0 && get("ldap_roles").trim().equalsIgnoreCase("automap")){
                        doKeyMappings(user, ldapUser, username, password);
                        
                        found_user = true;
                        user.put("username", username);
                        user.put("userpass", password);
                        String localPath = null;
                        
                        Vector linked_vfs = new Vector();
                        boolean negative_role = false;
                        // Role lines of the form group : user1;user2 give linked VFS users from
                        // the text between the first and second colon; a DISABLED entry blocks the
                        // login, and names are kept only when they exist in the automap list or,
                        // without automap, pass isValidUsername().
                        if(roles.indexOf(":")>=0){
                            msg("Going through role entries:"+roles);
                            info.put("linked_vfs", linked_vfs);
                            BufferedReader br = new BufferedReader(new StringReader(roles));
                            String data = "";
                            while((data=br.readLine())!=null){
                                if(data.indexOf(":")>=0){
                                    String s = data.split(":")[1].trim();
                                    result += "Role entry:"+data.split(":")[0].trim()+" with VFS user:"+data.split(":")[1].trim()+"\r\n";
                                    for(int x = 0; x < s.split(";").length; x++){
                                        if(s.split(";")[x].trim().equalsIgnoreCase("DISABLED")){
                                            result += "User is being blocked due to a negative role that disabled their access.\r\n";
                                            negative_role = true;
                                        }
                                        if(negative_role)
                                            break;
                                        if(v_lower != null){
                                            if(v_lower.indexOf(s.split(";")[x].trim().toLowerCase())>=0){
                                                linked_vfs.addElement(s.split(";")[x].trim());
                                            }
                                        }else{
                                            if(UserTools.isValidUsername(s.split(";")[x].trim()))
                                                linked_vfs.addElement(s.split(";")[x].trim());
                                        }
                                    }
                                }
                            }
                        }
                        if(negative_role){
                            found_user = false;
                            ldapUser = null;
                            // The key is spelled nagative_role and stays as written, since readers
                            // look it up by that name.
                            info.put("nagative_role", "true");
                        }
                        else{
                            result += "Using linked VFS:"+linked_vfs+"\r\n";
                            // ###################### Generate Home Directory Start ##########################
                            if(get("authenticationOnly").equals("false")){
                                // ###################### Setup ACL permissions Start ######################
                                Vector VFSItems = new Vector();
                                Properties permissions = new Properties();
                                // Group memberships start with DOMAIN\USERNAME and BUILTIN\USERS;
                                // then each output line of the configured command, minus blanks
                                // and lines that look like command headers, adds DOMAIN\GROUP in
                                // uppercase.
                                if(get("acl_permissions", "false").equals("true")){
                                    permissions.put("acl_permissions", "true");
                                    permissions.put("acl_domain", get("acl_domain"));
                                    
                                    String acl_groups_command[] = get("acl_groups_command").split(" ");
                                    for(int x = 0; x < acl_groups_command.length; x++){
                                        // Username and password go through sanitizeDOSExec before
                                        // being placed into the command tokens.
                                        acl_groups_command[x] = replace_user_vars(acl_groups_command[x], com.crushftp.client.Common.sanitizeDOSExec(username), com.crushftp.client.Common.sanitizeDOSExec(password), false, user);
                                    }
                                    Vector memberships = new Vector();
                                    memberships.addElement(get("acl_domain").toUpperCase()+"\\"+username.toUpperCase());
                                    memberships.addElement("BUILTIN\\Users".toUpperCase());
                                    Process proc = Runtime.getRuntime().exec(acl_groups_command, null, new File_U("./"));
                                    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                                    String data = "";
                                    try{
                                        while(data!=null){
                                            data=br.readLine();
                                            result += "PelnoNo: Group memberships dsquery:"+data+"\r\n";
                                            if(data != null && !data.trim().startsWith("dsget") && !data.trim().startsWith("samid") && !data.trim().equals("") && data.trim().indexOf("dsquery")<0)
                                                memberships.addElement(get("acl_domain").toUpperCase()+"\\"+data.trim().toUpperCase());
                                        }
                                    }finally{
                                        br.close();
                                    }
                                    proc.destroy();
                                    permissions.put("acl_group_memberships", memberships);
                                }
                                // ###################### Setup ACL permissions End ######################
                                
                                String users_path = System.getProperty("crushftp.plugins")+"plugins/CrushLDAP_VFS/"+username;
                                Properties clientCache = new Properties();
                                Vector ldapHomes = new Vector();
                                try{
                                    result += "Creating file system for user...\r\n";
                                    // ###################### Setup VFS Start ######################
                                    String homeDirField = get("homeDirectory");
                                    String addon_path = "";
                                    // A field of homeDirectory/ftp reads homeDirectory and adds
                                    // "ftp" with no separator, so a home of /home/bob/ becomes
                                    // /home/bob/ftp.
                                    if(homeDirField.indexOf("/")>=0){
                                        addon_path = homeDirField.substring(homeDirField.indexOf("/")+1);
                                        homeDirField = homeDirField.substring(0, homeDirField.indexOf("/"));
                                    }
                                    // Get User link / homeDirectory from ldap
                                    ldapHomes = (Vector)ldapUser.get(homeDirField);
                                    if(ldapHomes==null)
                                        ldapHomes = new Vector();
                                    // A single value with commas lists several homes; the first
                                    // becomes the primary home and the rest become extra VFS
                                    // items.
                                    if(ldapHomes.size()>0 && ldapHomes.elementAt(0).toString().contains(",")){
                                        String[] homes = ldapHomes.elementAt(0).toString().split(",");
                                        ldapHomes.clear();
                                        for(int x=0;x<homes.length;x++){
                                            ldapHomes.add(homes[x].trim());
                                        }
                                    }
                                    if(ldapHomes.size()>0)
                                        localPath = ldapHomes.elementAt(0).toString()+addon_path;
                                    if(localPath != null)
                                        localPath = replace_user_vars(localPath, username, password, false, user);
                                    if(localPath != null && ldapUser != null){
                                        localPath = replace_user_vars(localPath, username, password, false, ldapUser);
                                    }
                                    result += "Found HomeDir record of:"+localPath+"\r\n";
                                    // Fix UNC paths to ldap users
                                    if(localPath != null && (localPath.startsWith("\\\\") || localPath.startsWith("\\"))&& !localPath.startsWith("\\\\\\\\")){
                                        localPath = "//"+Common.replace_str(localPath, "\\", "/");
                                    }

                                    // In anyPass flows, home folders are neither checked nor
                                    // created when the LDAP home, the info home or the UserHome
                                    // template contains {password}.
                                    boolean ignore_homedir = info.getProperty("anyPass", "false").equals("true") && (localPath != null && localPath.contains("{password}") || info.getProperty("homeDirectory_userHome", "").contains("{password}") || settings.getProperty("UserHome", System.getProperty("crushftp.plugins")+"plugins/CrushLDAPUsers/").contains("{password}"));

                                    // If found ldap homedirectory query, then we will try to make it if we can.
                                    if(localPath!=null && !ignore_homedir && !PluginTools.home_exists(localPath, (Properties)settings.get("user_home_config"), clientCache))
                                        if(get("createHomeDirectory").equals("true")){
                                            result += "Making HomeDir:"+localPath+"\r\n";
                                            PluginTools.makeFolder(localPath, (Properties)settings.get("user_home_config"), clientCache);
                                        }
                                    // If can't access ldap HomeDirectory, are we going to try to make directory?
                                    if(!ignore_homedir && (localPath==null || !PluginTools.home_exists(localPath, (Properties)settings.get("user_home_config"), clientCache))){
                                        result += "Homedir cannot be accessed, looking for local folder for user.\r\n";
                                        localPath = null;
                                        if(settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")){
                                            localPath = settings.getProperty("UserHome", System.getProperty("crushftp.plugins")+"plugins/CrushLDAPUsers/");
                                            if(!info.getProperty("homeDirectory_userHome","").equals(""))
                                                localPath = info.getProperty("homeDirectory_userHome","");
                                            localPath = replace_user_vars(localPath, username, password, false, user);
                                            if(!localPath.endsWith("/"))localPath += "/";
                                            if(settings.getProperty("appendUsername", "true").equals("true"))
                                                localPath += username+"/";

                                            // ###################### Login Only VFS Start ###################
                                            if( (!VRL.vrlDecode(localPath).contains("{") && !VRL.vrlDecode(localPath).contains("}")) || (VRL.vrlDecode(localPath).contains("{connect_start}") && VRL.vrlDecode(localPath).contains("{connect_end}"))){
                                                if(localPath != null && (localPath.startsWith("\\\\") || localPath.startsWith("\\")) && !localPath.startsWith("\\\\\\\\")){
                                                    localPath = "//"+Common.replace_str(localPath, "\\", "/");
                                                }
                                                if(settings.getProperty("createFolder", "true").equals("true")){
                                                    PluginTools.makeFolder(localPath, (Properties)settings.get("user_home_config"), clientCache);
                                                }
                                                foundHomeDir = PluginTools.home_exists(localPath, (Properties)settings.get("user_home_config"), clientCache);
                                                if(foundHomeDir){
                                                    // The report shows the folder through VRL.safe()
                                                    // rather than the raw path.
                                                    result += "Using local folder:"+new VRL(localPath).safe()+"\r\n";
                                                }else
                                                    localPath = null;
                                            }else{
                                                localPath = null;
                                                foundHomeDir = false;
                                            }
                                            // ###################### Login Only VFS End #####################
                                        }
                                    }else{
                                        // The home is taken as found either because it exists or
                                        // because ignore_homedir skipped the check.
                                        foundHomeDir = true;
                                    }
                                    result += "Local folder exists:"+foundHomeDir+"\r\n";
                                    // additional_paths lines are path or path:privs, relative to
                                    // the home; a home whose last folder is bob and the line
                                    // in:(read) create bob/in and set the permission /BOB/IN/ to
                                    // (read).
                                    if(foundHomeDir && !ignore_homedir){
                                        // Create additional paths
                                        BufferedReader br = new BufferedReader(new StringReader(get("additional_paths")));
                                        String line = "";
                                        while((line=br.readLine())!=null){
                                            result += "Making additional folder: "+line+"\r\n";
                                            if(line.replace('\\', '/').startsWith("/"))
                                                line = line.substring(1);
                                            if(line.indexOf(":")>=0){
                                                String priv = line.substring(line.indexOf(":")+1).trim();
                                                line = line.substring(0, line.indexOf(":")).replace('\\', '/');
                                                if(line.endsWith("/"))
                                                    line = line.substring(0, line.length()-1);
                                                if(new VRL(localPath).getProtocol().toUpperCase().equals("FILE"))
                                                    permissions.put("/"+new File_U(new VRL(localPath).getPath()).getName().toUpperCase()+"/"+line.toUpperCase()+"/", priv);
                                                else
                                                    permissions.put("/"+new VRL(localPath).getName().toUpperCase()+"/"+line.toUpperCase()+"/", priv);
                                            }
                                            if(!line.startsWith("/") && !localPath.endsWith("/"))
                                                line = "/"+line;
                                            line = localPath+line;
                                            line = replace_user_vars(line, username, password, false, user);
                                            PluginTools.makeFolder(line, (Properties)settings.get("user_home_config"), clientCache);
                                        }
                                    }else if(!linked_vfs.isEmpty()){
                                        foundHomeDir = true;
                                    }
                                }finally{
                                    // PluginTools may have logged in remote clients while checking
                                    // and creating folders; they are logged out even when an
                                    // exception ends the setup.
                                    logoutClientCache(clientCache);
                                }
                                // ###################### Setup VFS End ######################

                                info.put("VFSItems", VFSItems);
                                info.put("permissions", permissions);
                                info.put("templateUser", get("usernameTemplate"));
                                // account will be put into VFS.
                                user.put("root_dir", "/");
                                
                                // Each home becomes a top-level VFS folder named after its last
                                // path element, root when that is empty, plus a random 4-character
                                // suffix when randomize_home_name is on; its permission key is
                                // /NAME/ in uppercase.
                                if(localPath != null){
                                    if(ldapHomes.size()>0)
                                        ldapHomes.set(0, localPath);
                                    else
                                        ldapHomes.add(localPath);
                                    for(int x=0;x<ldapHomes.size();x++){
                                        String unique_name = new VRL((String)ldapHomes.get(x)).getName();
                                        if(unique_name.equals(""))
                                            unique_name = "root";
                                        if(settings.getProperty("randomize_home_name", "false").equals("true"))
                                            unique_name += "_"+Common.makeBoundary(4);
                                        String buildPrivs = replace_user_vars(get("privs"), username, password, false, user);
                                        permissions.put("/"+unique_name.toUpperCase()+"/",  buildPrivs);
                                        Properties dir_item = new Properties();
                                        String url = new VRL((String)ldapHomes.get(x)).toString();
                                        if(!url.endsWith("/"))
                                            url += "/";
                                        // Non-file homes keep their original URL text; file URLs
                                        // are normalised by fileFix.
                                        if(!new VRL((String)ldapHomes.get(x)).getProtocol().toUpperCase().equals("FILE"))
                                            url = new VRL((String)ldapHomes.get(x)).getOriginalUrl();
                                        else
                                            url = VRL.fileFix(url);
                                        dir_item.put("url", url);
                                        dir_item.put("type", "dir");
                                        Properties con_settings = (Properties)settings.get("user_home_config");
                                        // logged_out is removed from the stored user_home_config
                                        // itself before its settings are copied onto the folder
                                        // item.
                                        if(con_settings.containsKey("logged_out"))
                                            con_settings.remove("logged_out");
                                        dir_item.putAll(con_settings);

                                        Vector v = new Vector();
                                        v.addElement(dir_item);

                                        Properties p = new Properties();
                                        p.put("dir", "/");
                                        p.put("name", unique_name);
                                        p.put("data", v);
                                        VFSItems.addElement(p);
                                    }
                                    result += "Configuring VFS.\r\n";
                                    info.put("uVFS", users_path);
                                    info.put("overwrite_vfs", get("overwrite_vfs"));
                                }else if(linked_vfs.size() == 0){
                                    found_user = false;
                                }

                                // VFS mappings: for department:VFS;/data/{val};(read);Docs;create,
                                // the text after the first four characters holds the path,
                                // privileges, folder name and an optional create flag, and each
                                // value of the attribute, split on ';' or new lines, fills {val}.
                                String key_mappings = settings.getProperty("key_mappings", "");
                                BufferedReader br2 = new BufferedReader(new StringReader(key_mappings));
                                String data = "";
                                while((data = br2.readLine()) != null){
                                    String val = user.getProperty("ldap_"+data.split(":")[0].trim(), "");
                                    String crush_key = data.substring(data.indexOf(":")+1).trim();
                                    if(ldapUser.get(data.split(":")[0].trim()) instanceof Vector){
                                        Vector v = (Vector)ldapUser.get(data.split(":")[0].trim());
                                        val = "";
                                        for(int x = 0; x < v.size(); x++){
                                            val += (""+v.elementAt(x)).trim() + "\r\n";
                                        }
                                    }
                                    if(crush_key.toUpperCase().startsWith("VFS")){
                                        crush_key = crush_key.substring(4);
                                        String[] vals = val.trim().split("[;\r\n]+");
                                        for(int x = 0; x < vals.length; x++){

                                            String crush_path = crush_key.split(";")[0];
                                            crush_path = Common.replace_str(crush_path, "{val}", vals[x]);
                                            crush_path = replace_user_vars(crush_path, username, password, false, user);
                                            File_U mapped_file = new File_U(new VRL(crush_path).getPath());

                                            boolean make_folder = false;
                                            if(crush_key.split(";").length > 3 && crush_key.split(";")[3].indexOf("create")>=0)
                                                make_folder = true;
                                            if(make_folder){
                                                Properties request = new Properties();
                                                request.put("name", new File_U(new VRL(crush_path).getPath()).getName());
                                                request.put("path", Common.all_but_last(crush_path));
                                                AdminControls.newFolder(request, "(CONNECT)", true);
                                            }

                                            // Only values that resolve to an existing local file
                                            // or folder become VFS items; others are noted in the
                                            // report and skipped.
                                            if(mapped_file.exists()){
                                                result += "Mapped value for "+crush_key+" to:"+crush_path+"\r\n";
                                                Properties dir_item = new Properties();
                                                dir_item.put("url", VRL.fileFix(Common.url_decode(mapped_file.toURI().toURL().toExternalForm() + (mapped_file.isDirectory()?"/":""))));
                                                dir_item.put("type", (mapped_file.isDirectory()?"dir":"file"));

                                                Vector v = new Vector();
                                                v.addElement(dir_item);

                                                String alt_name = mapped_file.getName();
                                                if(crush_key.split(";").length > 2){
                                                    alt_name = crush_key.split(";")[2].trim();
                                                    alt_name = replace_user_vars(alt_name, username, password, false, user);
                                                }
                                                String buildPrivs = replace_user_vars(crush_key.split(";")[1], username, password, false, user);
                                                permissions.put("/"+alt_name.toUpperCase()+"/",  buildPrivs);

                                                Properties p = new Properties();
                                                p.put("dir", "/");
                                                p.put("name", alt_name);
                                                p.put("data", v);
                                                VFSItems.addElement(p);
                                            }else{
                                                result += "Mapped value for "+crush_key+" to "+vals[x]+" was skipped since it could not be accessed.\r\n";
                                            }
                                        }
                                    }
                                }
                                br2.close();
                                // ##################### Load Template User ###################
                                if(get("load_local_user_settings").equals("true")){
                                    // Local user settings fill only the keys that LDAP did not
                                    // already set.
                                    underLoadTemplate(user, info, username);
                                }

                            }
                            // ###################### Generate Home Directory End ##########################
                            // ##################### Failures, Unknown User, setup automatically ###################

                            info.put("authenticationOnly", get("authenticationOnly"));
                            // In authentication-only mode a user missing locally is marked not
                            // logged in.
                            if(get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists","").equals("false")){
                                found_user = false;
                                info.put("ldap_logged_in","false");
                            }
                            else if(get("authenticationOnly").equals("false") && get("create_local_user").equals("true") && !get("create_local_user_template").equals("")){
                                user.put("username", username);
                                info.put("load_local_user_settings", "true");
                                info.put("create_local_user", "true");
                                info.put("create_local_user_template", ""+get("create_local_user_template"));
                                info.put("create_local_user_template_task", ""+get("create_local_user_template_task"));
                            }

                            // A result is cached only when the user got a home folder or linked
                            // users, and only when cache_minutes is above 0.
                            if(localPath != null || linked_vfs.size() > 0)
                            {
                                info.put("ldap_logged_in","true");
                                if(get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists","").equals("false")){
                                    found_user = false;
                                    info.put("ldap_logged_in","false");
                                }
                                result += "User loaded.\r\n";
                                Properties cache = new Properties();
                                cache.put("time", ""+new Date().getTime());
                                cache.put("ldapUser", ldapUser);
                                if(Integer.parseInt(get("cache_minutes")) > 0){
                                    userCache.put(cache_key, cache);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){result += e + "\r\n";msg(e);}
        
        // Success needs a found user plus either a home folder or authentication-only mode.
        if(found_user && (foundHomeDir || get("authenticationOnly").equals("true"))){
            Common.debug(0, "PelnoNo:" + settings.getProperty("subItem", "") + ":Found User "+username+" and its valid.");
        }
        result += "Success login:"+(found_user && (foundHomeDir || get("authenticationOnly").equals("true")))+"\r\n";
        result += "found_user:"+found_user+"\r\n";
        result += "foundHomeDir:"+foundHomeDir+"\r\n";
        result += "authenticationOnly:"+get("authenticationOnly")+"\r\n";
        result += "authenticationOnlyExists:"+info.getProperty("authenticationOnlyExists","")+"\r\n";
        // The final check uses the authenticationOnly value saved at the start, because the steps
        // above may have changed it in info.
        if(found_user && (foundHomeDir || (prior_authenticationOnly.equals("true") && info.getProperty("authenticationOnlyExists","").equals("true")))){
            boolean second_ok = true;
            if(settings.getProperty("validate_before_other_plugins", "false").equals("true")){
                // Post-validation runs the other plugins on a copy with action afterLogin, so
                // their changes to info do not leak in; a result other than success turns this
                // login into a failure.
                Properties info2 = (Properties)info.clone();
                info2.put("action", "afterLogin");
                Common.runOtherPlugins(info2, true, settings);
                if(info2.getProperty("ran_other_plugin", "false").equals("true")){
                    if(!info2.getProperty("action", "").equals("success"))
                        second_ok = false;
                    if(info.get("user_info") != null){
                        ((Properties)info.get("user_info")).put("ran_other_plugin_result", ""+second_ok);
                    }
                    info.put("ran_other_plugin", "false");
                    info.put("action", prior_action);
                }
            }
            if(second_ok){
                info.put("action", "success");
                result += "<b>Overall success: true</b>\r\n";
                msg_always("Logged in:"+username+", with linked_vfs:"+info.get("linked_vfs"));
                // email is listed under templateUser_skip_keys so the caller keeps the LDAP
                // address rather than a template value.
                Vector templateUser_skip_keys = new Vector();
                templateUser_skip_keys.addElement("email");
                info.put("templateUser_skip_keys", templateUser_skip_keys);
            }else{
                info.put("action", "failure");
                result += "<b>Overall success: false...2nd plugin validation failed</b>\r\n";
            }
        }else{
            result += "<b>Overall success: false</b>\r\n";
        }
        
        // ##################### Failures, Unknown User, setup automatically End ###################
        return result;
    }
    
    
    /**
     * Each cached client is removed and logged out in turn; a failed logout is logged and the loop
     * goes on to the others.
     */
    private void logoutClientCache(Properties clientCache) {
        Enumeration keys = clientCache.keys();
        while(keys.hasMoreElements()){
            String key = keys.nextElement().toString();
            GenericClient c = (GenericClient)clientCache.remove(key);
            try{
                c.logout();
            }catch(Exception e){
                Log.log("SERVER", 1, e);
            }
        }
    }
    
    /**
     * Wildcard lines such as *,OU=Groups,DC=x match membership values ending in that suffix and
     * starting with cn=; CN=Ops,OU=Groups,DC=x adds the role CN=Ops,OU=Groups,DC=x:Ops unless it
     * is already in roles, using the CN as the linked VFS user.
     */
    public String getMultiRoles(Properties ldapUser, String roles) throws Exception{
        if(settings.getProperty("user_multi_role_lookup","false").equals("true")){
            // ##################### Direct from user role Search Start. #######################
            Vector memberofs = (Vector)ldapUser.get(get("memberOf"));
            if(memberofs!=null){
                msg(get("memberOf")+" size in user:"+memberofs.size());
                BufferedReader br = new BufferedReader(new StringReader(get("ldap_roles")));
                String line = "";
                while((line=br.readLine())!=null){
                    if(line.startsWith("*")){
                        msg("Found wildcard role to use:"+line);
                        // The text after the first comma, lowercased and cut at any ':', is the
                        // suffix, so a linked user written on a wildcard line is dropped.
                        line = line.substring(line.indexOf(",")+1).trim().toLowerCase();
                        if(line.indexOf(":")>=0)
                            line = line.substring(0, line.indexOf(":")).trim();
                        for(int x = 0; x < memberofs.size(); x++){
                            String mo = memberofs.elementAt(x).toString().trim();
                            if(mo.toLowerCase().endsWith(line) && mo.toLowerCase().startsWith("cn=")){
                                if(roles.toLowerCase().indexOf(mo.toLowerCase())<0){
                                    String role = mo+":"+mo.substring(mo.indexOf("=")+1,mo.indexOf(",")).trim()+"\r\n";
                                    msg("Found matching wildcard role to use:"+role.trim());
                                    roles += role;
                                }
                            }
                        }
                    }
                }
            }
            // ##################### Direct from user role Search End. #######################
        }
        return roles;
    }
    
    
    /**
     * Looks up a local user with the same name on the linked server and copies only the keys user
     * does not yet have, so values already set from LDAP always win.
     */
    public void underLoadTemplate(Properties user, Properties info, String currentUsername){
        try{
            Properties server_item = (Properties)info.get("server_item");
            String listen_ip_port = server_item.getProperty("linkedServer");
            msg("Searching for "+currentUsername+" user in server item:"+listen_ip_port);
            Properties p = null;
            
            try{
                p = UserTools.ut.getUser(listen_ip_port, currentUsername, false, false);
            }catch(Exception e){Common.debug(2, e);}
            if(p!=null){
                Enumeration keys = p.keys();
                msg("Setting usernameTemplate's settings:"+p.size());
                while(keys.hasMoreElements()){
                    String key = keys.nextElement().toString();
                    if(!user.containsKey(key))
                        user.put(key, p.get(key));
                }
            }else
                msg("Template user not found.");
            msg("Underload template user complete.");
        }catch(Exception e){
            msg(e);
        }
    }
    
    
    /**
     * Copies every LDAP attribute into user as ldap_KEY with its first value trimmed, sets email
     * from mail, and blocks the login when shadowExpire equals 1; then applies the non-VFS
     * key_mappings lines.
     */
    public void doKeyMappings(Properties user, Properties ldapUser, String username, String password)throws Exception{
        Enumeration keys = ldapUser.keys();
        while(keys.hasMoreElements()){
            String key = keys.nextElement().toString();
            Object o = ldapUser.get(key);
            if(o!=null && o instanceof Vector && ((Vector)o).size()>0)
                o = ((Vector)o).elementAt(0);
            try{
                if(o!=null && o instanceof Vector && ((Vector)o).size()>0)
                    o = ((Vector)o).elementAt(0);
                user.put("ldap_"+key, (""+o).trim());
                if(key.equalsIgnoreCase("mail")){
                    msg("Setting email for user to:"+o);
                    user.put("email", ""+o);
                }
            }catch(Exception e){}
            
            if(key.equalsIgnoreCase("shadowExpire")){
                if(o instanceof Vector){
                    o = ((Vector)o).elementAt(0).toString().trim();
                }
                msg("Setting max_logins for user to honor shadowExpire value:"+o);
                if(o.toString().trim().equals("1"))
                    throw new Exception("Login blocked by shadowExpire value.");
            }
        }
        String key_mappings = settings.getProperty("key_mappings", "");
        BufferedReader br2 = new BufferedReader(new StringReader(key_mappings));
        String data = "";
        while((data = br2.readLine()) != null){
            // Every mapping line must contain a colon: a line without one, a blank line included,
            // makes split(...)[1] throw and ends the mapping with an exception.
            String key = data.split(":")[1].trim();
            if(key.toUpperCase().startsWith("VFS"))
                continue;
            String ldap_key = data.split(":")[0].trim();
            String val = user.getProperty("ldap_"+ldap_key, "");
            // Multi-valued attributes are joined with CRLF, and the value is trimmed before it is
            // stored.
            if(ldapUser.get(ldap_key) instanceof Vector){
                Vector v = (Vector)ldapUser.get(ldap_key);
                val = "";
                for(int x = 0; x < v.size(); x++){
                    val += (""+v.elementAt(x)).trim() + "\r\n";
                }
            }
            // A third part is a template filled from the LDAP attributes, such as {user_title},
            // and replaces the value; only the text up to the next colon is used.
            if(data.split(":").length>2){
                val = replace_user_vars(data.split(":")[2], username, password, false, ldapUser);
            }
            msg("Mapped value for "+key+" to:"+val+" from:"+ldap_key);
            user.put(key, val.trim());
        }
        br2.close();
    }
    
    /**
     * Returns null for a key missing from the settings, and several callers dereference the result
     * directly.
     */
    public String get(String key){
        return this.settings.getProperty(key);
    }
    public String get(String key, String default_value){
        return this.settings.getProperty(key, default_value);
    }
    
    /**
     * Debug-only logging; it needs a debug key in the settings.
     */
    public void msg(String s){
        if(this.settings.getProperty("debug").equals("true"))
            Common.debug(0, "PelnoNo:" + settings.getProperty("subItem", "") + ":" + s);
    }
    
    /**
     * Logs even with debug off, prefixed with the plugin name and the subItem setting.
     */
    public void msg_always(String s){
        Common.debug(0, "PelnoNo:" + settings.getProperty("subItem", "") + ":" + s);
    }
    
    public void msg(Exception e){
        if(this.settings.getProperty("debug").equals("true"))
            Common.debug(0, e);
    }
    
    /**
     * Registers with the stored registration details and checks the access level for "E"; a level
     * of 0 or less, or any error, is logged and returns false.
     */
    public boolean isEnterprise(){
        try {
            crushftp.handlers.Common common_code = new crushftp.handlers.Common();
            String name = ServerStatus.SG("registration_name");
            String email = ServerStatus.SG("registration_email");
            String code = ServerStatus.SG("registration_code");
            common_code.register(name, email, code);
            int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
            if(enterpriseLevel <= 0){
                throw new Exception("Not enterprise:" + enterpriseLevel);
            }else{
                return true;
            }
        } catch (Exception ee) {
            Common.debug(0, ee);
            return false;
        }
    }
}
