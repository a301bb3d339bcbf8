/*
 * A Value subclass that holds a remember-me token string and the name of its origin, always under
 * the key remember_me_token. It is parceled as the base Value data followed by the token string
 * and then the origin. It counts as valid only when both strings are non-empty.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

public class Token extends Value {

    private String tokenString;

    private String origin;

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {

        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    /**
     * Both strings start empty, so a new token is invalid until both are set.
     */
    public Token() {
        super();
        tokenString = "";
        origin = "";
        key = "remember_me_token";
    }

    protected Token(Parcel in) {
        // The base constructor reads the key and keeps a copy of the parcel, so the fields after
        // it must be read in the order writeToParcel wrote them.
        super(in);
        tokenString = in.readString();
        // the token itself is a secret and is masked in the log
        Logger.debug("Token", "create from parcel:" + (TextUtils.isEmpty(this.tokenString) ? "" : "****"));
        origin = in.readString();
        Logger.debug("Token", "create from parcel:" + this.origin);
    }

    public Token(String tokenString, String origin) {
        super();
        this.key = "remember_me_token";
        this.tokenString = tokenString;
        this.origin = origin;
    }

    public final void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }

    public final void setOrigin(String origin) {
        this.origin = origin;
    }

    public final String getTokenString() {
        return tokenString;
    }

    public final String getOrigin() {
        return origin;
    }

    /* The login controller names the origin after the package that saved the token. */
    public final void setPackageName(String packageName) {
        setOrigin(packageName);
    }

    public final String getPackageName() {
        return getOrigin();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // the token itself is a secret and is masked in the log
        Logger.debug("Token", "write to parcel:" + (TextUtils.isEmpty(tokenString) ? "" : "****"));
        out.writeString(tokenString);
        Logger.debug("Token", "write to parcel:" + origin);
        out.writeString(origin);
    }

    @Override
    public final boolean isValid() {
        // TextUtils.isEmpty treats null as empty, so a null field also makes the token invalid.
        return !TextUtils.isEmpty(tokenString) && !TextUtils.isEmpty(origin);
    }

    /**
     * Returns null when the cast fails, for example for a plain Value made by Value.CREATOR; a
     * null argument also gives null.
     */
    public static Token fromValue(Value value) {
        Token token = null;
        try {
            token = (Token) value;
        } catch (ClassCastException cce) {
            Logger.warn("Token", "Caannot downcast Value to Token.", cce);
        }
        return token;
    }
}
