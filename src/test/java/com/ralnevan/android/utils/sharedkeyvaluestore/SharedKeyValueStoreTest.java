/*
 * A single test takes the shared key-value store through put, get, fetch from a sibling app's
 * service, and remove, all in one Robolectric application. The stored Value is rebuilt from a
 * Parcel written by a Token, the same way a value crosses a Binder. The sibling is reached by
 * mapping its component name to a locally created SharedKeyValueStoreService. The fetch answers
 * through a callback that runs once the main looper is idled.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import com.ralnevan.android.utils.apptoappsso.Token;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The remember-me token is kept, read back, and fetched from a sibling app's store service. */
@RunWith(RobolectricTestRunner.class)
public class SharedKeyValueStoreTest {

    @Test
    public void putGetAndFetchFromSibling() {
        Application app = RuntimeEnvironment.getApplication();
        SharedKeyValueStore store = new SharedKeyValueStore(app);

        // As it arrives through the Binder: a plain Value whose Token fields follow in the parcel.
        Parcel parcel = Parcel.obtain();
        // A Token writes its fields into the parcel, and they are read back below as a plain
        // Value.
        new Token("tok-1", "jp.sibling").writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, reading would begin at the end of what
        // was just written.
        parcel.setDataPosition(0);
        store.put("remember_me_token", Value.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // Token.fromValue turns the plain Value back into a Token, so its string and origin can be
        // compared with what was written.
        Token kept = Token.fromValue(store.get("remember_me_token"));
        assertEquals("tok-1 jp.sibling", kept.getTokenString() + " " + kept.getOrigin());

        // The sibling app's service answers from its store.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("jp.sibling", SharedKeyValueStoreService.class.getName()),
                Robolectric.buildService(SharedKeyValueStoreService.class).create().get().onBind(new Intent()));
        // Holds whatever the callback delivers, so the test thread can read it after the looper
        // runs.
        final AtomicReference<Value> fetched = new AtomicReference<Value>();
        store.fetchFromSources("remember_me_token", Arrays.asList("jp.sibling"), new SharedKeyValueStore.FetchCallback() {
            @Override
            public void onFetched(Value value) {
                fetched.set(value);
            }
        });
        // The bind and the callback only run once the main looper is idled, so fetched is empty
        // until this call.
        ShadowLooper.idleMainLooper();
        assertEquals("tok-1", Token.fromValue(fetched.get()).getTokenString());

        store.remove("remember_me_token");
        // After remove, the key still yields a Value, but an invalid one. A key that was never set
        // yields null, and the test keeps these two outcomes apart.
        assertEquals(false, store.get("remember_me_token").isValid());
        assertNull(store.get("other_key"));
    }
}
