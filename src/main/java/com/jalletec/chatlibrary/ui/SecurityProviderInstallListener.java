/*
 * Receives the result of the security-provider update that ChatBasicActivity starts after an SSL
 * activation error. Success calls activateCustomerCare on the same activity again; failure shows
 * the Play services error dialog.
 */
package com.jalletec.chatlibrary.ui;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import timber.log.Timber;

/**
 * Listener carrying out the action after updating the security provider.
 *
 * @see ProviderInstaller.ProviderInstallListener
 */
class SecurityProviderInstallListener implements ProviderInstaller.ProviderInstallListener {
    final ChatBasicActivity activity;

    SecurityProviderInstallListener(ChatBasicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProviderInstalled() {
        Timber.d("Updated security provider installed. Activating service");
        // Activation runs again from the start.
        this.activity.activateCustomerCare();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        Timber.w("Failed to update security provider");
        // The activity's request code routes the dialog's result to its onActivityResult, which
        // opens the store page.
        GoogleApiAvailability.getInstance().
                showErrorDialogFragment(activity, errorCode,
                        ChatBasicActivity.REQUEST_CODE_SHOW_GOOGLE_PLAY_SERVICE);
    }
}
