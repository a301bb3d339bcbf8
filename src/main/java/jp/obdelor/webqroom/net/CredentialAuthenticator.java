package jp.obdelor.webqroom.net;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

public class CredentialAuthenticator extends Authenticator {

    private Map<AuthScope2, PasswordAuthentication> credentials;

    public CredentialAuthenticator() {
        credentials = new HashMap<AuthScope2, PasswordAuthentication>();
    }

    public void addCredentials(String username, String password,
            AuthScope2 authScope) {
        credentials.put(authScope,
                new PasswordAuthentication(username, password.toCharArray()));
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        String host = getRequestingHost();
        if (host == null) {
            InetAddress server = getRequestingSite();
            if (server != null) {
                host = server.getHostName();
            }
        }

        int port = getRequestingPort();
        String realm = getRequestingPrompt();
        AuthScope2 authScope = new AuthScope2(host, port, realm);

        PasswordAuthentication auth = credentials.get(authScope);

        return auth;
    }

}
