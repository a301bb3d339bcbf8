/*
 * Runs a game activity on the Ralnevan platform SDK, forwarding lifecycle hooks to it and
 * installing a platform listener when the game is ready. The listener acts only once the splash
 * screen has finished and the login state is known. A required login shows the login dialog. A
 * completed login sets up the hidden game view, optionally plays a loading animation, logs in
 * through uiCallbacks, then shows nickname registration before loadGame. The fields animateOnLoad
 * and completing are shared by the activity and the listener: the first selects the full
 * session-login path, and the second blocks re-entry.
 */
package jp.obdelor.webqroom.v1;

import android.view.View;
import android.view.animation.Animation;

import com.ralnevan.android.Ralnevan;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.CrashReporter;
import jp.obdelor.webqroom.Callback;
import jp.obdelor.webqroom.auth.Session;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.v1.sdk.ModelConverter;

public class V1WebqroomActivity extends BaseGameActivity {

    private static final String TAG = V1WebqroomActivity.class.getSimpleName();

    /**
     * The listener starts in IDLE; advanceFlow acts only on REQUIRED and COMPLETE, and the
     * listener never assigns CANCELED.
     */
    private enum LoginState { IDLE, REQUIRED, COMPLETE, CANCELED };

    /**
     * Built only when null, so a restart re-registers the same listener with its login state and
     * splash flag.
     */
    private Ralnevan.PlatformListener platformListener;
    /**
     * When true, the next completed login plays the loading animation and runs uiCallbacks.login.
     * It is cleared on that login and set again by onGameReady and onGameViewHidden.
     */
    private boolean animateOnLoad;
    /**
     * Guards enterApp so one completion runs at a time; each path clears it when done.
     */
    private boolean completing;

    @Override
    protected void initGame() {
        Ralnevan.registerResources(appConfig.getSplashResId(), appConfig.getCloseButtonResId(),
                appConfig.getCoinBlueResId(), appConfig.getCoinWhiteResId());
        Ralnevan.initialize(
                ModelConverter.toRegion(gameConfig.getRegion()),
                ModelConverter.toServerMode(gameConfig.getEnvironment()),
                gameConfig.getConsumerKey(), gameConfig.getConsumerSecret(),
                gameConfig.getAppId(), this);
        Ralnevan.registerTick();
    }

    @Override
    protected void onGameReady() {
        Ralnevan.onCreate(this);
        // Clearing it makes releaseViews build a fresh listener, with state IDLE and splashDone
        // false, each time the game becomes ready.
        platformListener = null;
        releaseViews();

        Ralnevan.checkLoginStatus();
        animateOnLoad = true;
        completing = false;
    }

    private void releaseViews() {
        if (platformListener == null) {
            platformListener = new Ralnevan.PlatformListener() {

                private LoginState state = LoginState.IDLE;
                boolean splashDone = false;

                @Override
                public void onLoginRequired() {
                    state = LoginState.REQUIRED;
                    advanceFlow();
                }

                @Override
                public void onLoginCancel() {
                    finish();
                }

                @Override
                public void onLoginComplete(String userId) {
                    CrashReporter.setUsername(userId);

                    state = LoginState.COMPLETE;
                    // The user id is stored in the inherited pendingUrl field before onCustomEvent
                    // runs.
                    pendingUrl = userId;
                    V1WebqroomActivity.this.onCustomEvent();
                    advanceFlow();
                }

                @Override
                public void onLoginError(com.ralnevan.android.Error error) {
                    // The SDK error is converted and passed to the activity's own handler, after
                    // which the cookie error dialog is shown.
                    V1WebqroomActivity.this.onLoginError(ModelConverter.toError(error));
                    showCookieErrorDialog();
                }

                // Proceeds once the splash screen is gone and the login state is known
                private void advanceFlow() {
                    // Both branches need splashDone, so whichever of onSplashComplete and the
                    // login callback arrives last moves the flow on. Example: if login completes
                    // before the splash, this returns; onSplashComplete then sets splashDone and
                    // the COMPLETE branch runs.
                    if (state == LoginState.REQUIRED && splashDone) {
                        // The inherited finishing flag is cleared here and set again in
                        // promptNickname.
                        finishing = false;
                        uiCallbacks.perform(new Callback() {
                            @Override
                            public void run() {
                                Ralnevan.showLoginDialog();
                            }
                        });
                    }
                    if (state == LoginState.COMPLETE && splashDone) {
                        setupGameViews();
                        // The game view is built but kept invisible until loadGame runs after
                        // nickname registration.
                        gameView.setViewVisibility(View.INVISIBLE);
                        // With animation, enterApp waits for onAnimationEnd; otherwise it runs at
                        // once.
                        if (animateOnLoad) {
                            showLoading(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    enterApp();
                                }
                            });
                        } else {
                            enterApp();
                        }
                    }
                }

                @Override
                public void onSplashComplete() {
                    splashDone = true;
                    Ralnevan.hideSplashScreen();
                    advanceFlow();
                }

                private void enterApp() {
                    // A call made while completing is true is ignored, not queued.
                    if (!completing) {
                        completing = true;
                        // Only the first entry after animateOnLoad was set performs the session
                        // login. Later entries go straight to the nickname prompt, and completing
                        // is cleared on both success and error so a later attempt can proceed.
                        if (animateOnLoad) {
                            animateOnLoad = false;
                            uiCallbacks.login(new Session.SessionListener() {
                                @Override
                                public void onSuccess(String userId) {
                                    promptNickname();
                                    completing = false;
                                }

                                @Override
                                public void onError(SdkError error) {
                                    showCookieErrorDialog();
                                    completing = false;
                                }
                            });
                        } else {
                            promptNickname();
                            completing = false;
                        }
                    }
                }

                private void promptNickname() {
                    // Remote notifications start before the nickname dialog when the game config
                    // enables them.
                    if (gameConfig.isNotificationEnabled()) {
                        startRemoteNotifications();
                    }
                    finishing = true;
                    // loadGame runs only from this success callback.
                    Ralnevan.showNicknameRegistrationDialog("", new Ralnevan.OnNicknameRegistrationComplete() {
                        @Override
                        public void onSuccess(boolean newAccount) {
                            loadGame();
                        }
                    });
                }

            };
        }
        // Registration happens on every call, including restarts.
        Ralnevan.addPlatformListener(this, platformListener);
    }

    @Override
    protected void onGameStart() {
        Ralnevan.onStart(this);
        // The EULA flow starts on each start, and onEulaAccepted does nothing in this class.
        startEulaFlow();
    }

    @Override
    protected void onEulaAccepted() {
    }

    @Override
    protected void onGameViewHidden() {
        // After the game view is hidden, the next completed login replays the animation and
        // session login.
        animateOnLoad = true;
        Ralnevan.showLoginDialog();
    }

    @Override
    protected void onGamePause() {
        Ralnevan.onPause(this);
    }

    @Override
    protected void onGameResume() {
        Ralnevan.onResume(this);
    }

    @Override
    protected void onGameStop() {
        Ralnevan.onStop(this);
    }

    @Override
    protected void onGameDestroy() {
        Ralnevan.onDestroy(this);
    }

    @Override
    protected void onGameRestart() {
        Ralnevan.onRestart(this);
        releaseViews();
    }

    @Override
    public void handleGameEvent(Session.SessionListener handler) {
        // Game events are handled by starting a uiCallbacks login with the caller's listener.
        uiCallbacks.login(handler);
    }

}
