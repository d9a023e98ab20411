/*
 * Runs a fingerprint scan through the support library's FingerprintManagerCompat and reacts to its
 * callbacks. Errors other than cancellation, help hints and failed matches are shown as long
 * toasts, while a successful match marks Funcs.mTimer as working and finishes the activity passed
 * in as context. startAuth has to run before cancelIdentify, because it creates the
 * CancellationSignal that cancelIdentify uses.
 */
package app.diary.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.Toast;

import app.diary.Funcs;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManagerCompat.AuthenticationCallback {

    private CancellationSignal cancellationSignal;

    private Context context;

    public FingerprintHandler(Context context) {
        this.context = context;
    }

    public void startAuth(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        // Without the USE_FINGERPRINT permission the scan is never started, so none of the
        // callbacks fire.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags 0 and a null Handler are passed, and this object receives all the results.
        manager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
    }

    public void cancelIdentify() {
        cancellationSignal.cancel();
        cancellationSignal = null;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // No toast for a cancellation
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            Toast.makeText(context, "Authentication error\n" + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // The context must be an Activity, because it is cast to one to close the screen after
        // success.
        Funcs.mTimer.isWorking = true;
        ((Activity) context).finish();
    }
}
