package com.ralnevan.android.social;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Environment;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import standin.State;

/**
 * Test support: the stand-in platform server, the SDK initialised against it (JP, a development mode) and a
 * user signed in with an access token the server issued.
 */
public final class StandInPlatform {
    public final StandInServer server;
    public final Activity activity;
    public final State.User user;

    public StandInPlatform() throws Exception {
        server = StandInServer.start();
        server.writeDebugConfig(Environment.getExternalStorageDirectory());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.RESERVED0, "ckey", "csecret", "11000023", activity, false);
        ShadowLooper.idleMainLooper();
        user = server.state().createUser();
        String[] token = server.state().issueAccessToken(user.id);
        UserManager.getInstance().setUserId(user.id);
        UserManager.getInstance().setAuthToken(token[0], token[1]);
    }

    public void stop() {
        server.stop();
    }

    /** Records the first call made on the callback it stands for. */
    public static final class Reply implements InvocationHandler {
        public volatile String method;
        public volatile Object[] args;

        public <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? hashCode() : "Reply";
            }
            if (method == null) {
                args = a;
                method = m.getName();
            }
            return null;
        }

        /** Waits for the answer (network threads, then the main looper) and returns its first value. */
        public Object await(String expectedMethod) throws InterruptedException {
            for (int i = 0; i < 400 && method == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull("no callback", method);
            if (!expectedMethod.equals(method)) {
                throw new AssertionError(method + (args == null ? "()" : java.util.Arrays.toString(args)));
            }
            return args == null ? null : args[0];
        }
    }
}
