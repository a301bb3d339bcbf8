/*
 * Answers java.net authentication challenges from a map of credentials keyed by host, port and
 * realm. addCredentials fills the map, and getPasswordAuthentication rebuilds the key from the
 * challenge and looks it up, returning null when nothing matches.
 */
package jp.obdelor.webqroom.net;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

public class CredentialAuthenticator extends Authenticator {

    /**
     * Lookups match only as WebqroomAuthScope's equals and hashCode define.
     */
    private Map<WebqroomAuthScope, PasswordAuthentication> credentials;

    public CredentialAuthenticator() {
        credentials = new HashMap<WebqroomAuthScope, PasswordAuthentication>();
    }

    public void addCredentials(String username, String password,
            WebqroomAuthScope authScope) {
        // A later call with an equal scope replaces the earlier entry, and a null password throws
        // NullPointerException from toCharArray.
        credentials.put(authScope,
                new PasswordAuthentication(username, password.toCharArray()));
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        String host = getRequestingHost();
        // With no host name given, the requesting site's resolved host name is used, and host
        // stays null if that is missing too.
        if (host == null) {
            InetAddress server = getRequestingSite();
            if (server != null) {
                host = server.getHostName();
            }
        }

        int port = getRequestingPort();
        String realm = getRequestingPrompt();
        WebqroomAuthScope authScope = new WebqroomAuthScope(host, port, realm);

        PasswordAuthentication auth = credentials.get(authScope);

        return auth;
    }

}
