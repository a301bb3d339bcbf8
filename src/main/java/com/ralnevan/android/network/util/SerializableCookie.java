/*
 * Makes an HttpClient Cookie storable with Java serialization by writing its fields by hand,
 * because both cookie fields are transient and the default mechanism writes neither. A
 * deserialized instance has no original cookie, so getCookie returns the BasicClientCookie rebuilt
 * by readObject; a freshly wrapped instance returns the cookie it was given.
 */
package com.ralnevan.android.network.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A serializable cookie class to help serialize cookie values.
 */

public class SerializableCookie implements Serializable {

    private static final long serialVersionUID = 6374381828722046732L;

    private final transient Cookie cookie;
    private transient BasicClientCookie clientCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * clientCookie is set only by readObject, so it wins whenever this instance came from a
     * stream.
     */
    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    /**
     * Fields are written in a fixed order, and readObject must read them back in exactly the same
     * order and types.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Cookie current = getCookie();
        out.writeObject(current.getName());
        out.writeObject(current.getValue());
        out.writeObject(current.getComment());
        out.writeObject(current.getDomain());
        out.writeObject(current.getExpiryDate());
        out.writeObject(current.getPath());
        out.writeInt(current.getVersion());
        out.writeBoolean(current.isSecure());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        clientCookie = new BasicClientCookie(name, value);
        clientCookie.setComment((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setExpiryDate((Date) in.readObject());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
    }
}
