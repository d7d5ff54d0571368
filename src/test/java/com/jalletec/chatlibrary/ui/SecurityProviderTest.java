/*
 * Drives ChatActivity under Robolectric with HTTPS sockets that reject every server certificate,
 * waits until a dialog is showing, and checks that the rendered screen has no snackbar line. It
 * then dismisses the dialog, puts back the default socket factory and calls onProviderInstalled,
 * expecting the typing box to appear within the timeout. The process-wide default SSL socket
 * factory is the shared state: it is captured when the test instance is built and restored both
 * mid-test and after each test.
 */
package com.jalletec.chatlibrary.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.jalletec.appmail.mail.activity.ChatActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.device.Screen;
import standin.server.SessionBackend;
import standin.server.StandIns;

/**
 * An SSL failure on activation (code -1) goes to the security provider update through Play
 * services: on this host it fails, and the Play services error dialog shows; once a provider is
 * installed, activation runs again.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityProviderTest {

    private static final long TIMEOUT = 15000;

    /**
     * Captured when the instance is built, before any test changes it, so the teardown can put it
     * back; JUnit builds a new instance for each test.
     */
    private final SSLSocketFactory mTrusting = HttpsURLConnection.getDefaultSSLSocketFactory();
    private ActivityController<ChatActivity> mController;

    @BeforeClass
    public static void startStandIns() {
        StandIns.startAll();
    }

    @After
    public void closeActivity() {
        // Restoring before anything else keeps a failed assertion from leaving later tests with
        // sockets that trust nothing.
        HttpsURLConnection.setDefaultSSLSocketFactory(mTrusting);
        // The controller stays null if setup threw, and the activity may already have been
        // destroyed.
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    /** Sockets that trust no certificate, as a device whose security provider is outdated. */
    private static SSLSocketFactory trustingNothing() throws Exception {
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from null gives an empty store with no trusted certificates, so every server
        // handshake fails certificate validation.
        empty.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(empty);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    @Test
    public void anSslFailureUpdatesTheSecurityProvider() throws Exception {
        SessionBackend.reset();
        // Swapped before setup so that the very first connections the activity makes already use
        // it.
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNothing());
        mController = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = mController.get();

        assertTrue(Screen.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        }, TIMEOUT));
        // The SSL failure must surface through the dialog alone, not as a snackbar message.
        assertFalse(Screen.render(activity).contains("snackbar:"));

        ShadowDialog.getLatestDialog().dismiss();
        // Put back before the listener runs, so that the repeated activation can connect.
        HttpsURLConnection.setDefaultSSLSocketFactory(mTrusting);
        new SecurityProviderInstallListener(activity).onProviderInstalled();
        assertTrue(Screen.runUntil(() -> Screen.render(activity).contains("typing box:"), TIMEOUT));
    }
}
