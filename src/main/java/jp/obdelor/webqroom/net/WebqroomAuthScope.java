/*
 * Holds a host, port and realm as a value object. equals and hashCode compare all three, and two
 * null hosts or two null realms count as equal, so instances can serve as keys in hash maps and
 * sets. toString leaves out a null host or realm.
 */
package jp.obdelor.webqroom.net;

public class WebqroomAuthScope {

    private String host;
    private int port;
    private String realm;

    public WebqroomAuthScope(String host, int port, String realm) {
        this.host = host;
        this.port = port;
        this.realm = realm;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WebqroomAuthScope [");
        if (host != null) {
            builder.append("host=");
            builder.append(host);
            builder.append(", ");
        }
        builder.append("port=");
        builder.append(port);
        builder.append(", ");
        if (realm != null) {
            builder.append("realm=");
            builder.append(realm);
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field is folded in with multiplier 31, and a null field adds 0. For example, a null
        // host, port 80 and a null realm give 31, then 31*31+80 = 1041, then 31*1041 = 32271.
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + port;
        result = prime * result + ((realm == null) ? 0 : realm.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        WebqroomAuthScope other = (WebqroomAuthScope) obj;
        if (host == null) {
            if (other.host != null)
                return false;
        } else if (!host.equals(other.host))
            return false;
        if (port != other.port)
            return false;
        if (realm == null) {
            if (other.realm != null)
                return false;
        } else if (!realm.equals(other.realm))
            return false;
        return true;
    }

}
