/*
 * Implements ValueStore for the single key remember_me_token. The token string and origin are kept
 * as two entries in a private SharedPreferences file. Calls with any other key do nothing and get
 * returns null for them. copy turns a Value that was read from a parcel into a Token by reading
 * that same parcel again.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;
import com.ralnevan.android.utils.sharedkeyvaluestore.ValueStore;

public final class TokenStore implements ValueStore {

    private Context context;

    public TokenStore(Context context) {
        this.context = context;
    }

    @Override
    public final void put(String key, Value value) {
        // Null values and other keys are ignored without any log.
        if (value == null || !"remember_me_token".equals(key)) {
            return;
        }
        // A Value that is not a Token instance fails the cast and is logged and dropped.
        Token token = Token.fromValue(value);
        if (token == null) {
            Logger.error("TokenManager", (new StringBuilder()).append("Cannot store the value to local due to cast error:")
                    .append(value.getKey()).toString());
            return;
        } else {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("com.ralnevan.android.utils.apptoappsso.tokenkey", token.getTokenString());
            editor.putString("com.ralnevan.android.utils.apptoappsso.tokenoriginkey", token.getOrigin());
            // commit writes synchronously, so a get that follows sees both entries.
            editor.commit();
            return;
        }
    }

    @Override
    public final Value get(String key) {
        Token token = null;
        if ("remember_me_token".equals(key)) {
            // Missing entries default to empty strings, so with nothing stored the result is an
            // invalid Token rather than null.
            String tokenString = getPreferences().getString("com.ralnevan.android.utils.apptoappsso.tokenkey",
                    "");
            String origin = getPreferences().getString("com.ralnevan.android.utils.apptoappsso.tokenoriginkey",
                    "");
            token = new Token(tokenString, origin);
        }
        return token;
    }

    @Override
    public final void remove(String key) {
        if ("remember_me_token".equals(key)) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.remove("com.ralnevan.android.utils.apptoappsso.tokenkey");
            editor.remove("com.ralnevan.android.utils.apptoappsso.tokenoriginkey");
            editor.commit();
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.ralnevan.android.utils.apptoappsso", Context.MODE_PRIVATE);
    }

    @Override
    public final boolean handles(String key) {
        return "remember_me_token".equals(key);
    }

    // Rebuilds the value as a Token from the parcel it was read from.
    @Override
    public final Value copy(Value value) {
        // restoreParcel returns the captured bytes positioned where the Value began reading, so
        // the Token constructor reads key, token and origin again; the source's copy is then
        // cleared and the temporary parcel recycled.
        Parcel p = value.restoreParcel();
        value.captureParcel(null, 0);
        Token token = new Token(p);
        p.recycle();
        return token;
    }

}
