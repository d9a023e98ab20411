/*
 * Lock screen that opens the app with either a typed password or a fingerprint. buttonLoginOnclick
 * compares the typed text with the stored PasswdText, both as typed and after StringEncrypter
 * encryption, and on a match sets Funcs.mTimer.isWorking and finishes. On API 23 and later,
 * onResume runs InitFinger unless the user disabled it: generateKey creates an AES/CBC key in
 * AndroidKeyStore that needs user authentication, initCipher opens a cipher with that key, and
 * FingerprintHandler starts listening with the cipher, while onPause cancels it. The
 * forgot-password dialog decrypts the secret question and answer, falls back to stored plain text
 * when decryption fails, and on a correct answer shows the stored password.
 */
package app.diary;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.diary.crypto.StringEncrypter;
import app.diary.filter.forgot_password_dialog;
import app.diary.filter.warning_dialog;
import app.diary.fingerprint.FingerprintHandler;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class login extends Activity {

    /**
     * Alias of the keystore key; every call to generateKey creates a key under this alias again,
     * and initCipher reads it back by this name.
     */
    private static final String KEY_NAME = "private_diary_pro";
    private SharedPreferences settings;
    /**
     * Private preferences file holding PasswdText, SecretQuestion and SecretAnswer.
     */
    private static final String PREFS_NAME = "PRIVATEDIARYCONST";
    private static String vector_ = "CHANGE_ME_VECTOR";
    private StringEncrypter stringEncrypter_;
    /**
     * Starts true; set false once the secret question fails to decrypt, after which the answer and
     * password are also read as plain text for the rest of this instance.
     */
    private Boolean isEncrypted = true;
    private static final String TAG = "Login";
    private TextView textView;
    private ImageView vingerView;
    private FingerprintHandler fingerHelper;
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    private KeyguardManager keyguardManager;
    private FingerprintManagerCompat fingerprintManager;
    private SharedPreferences MenuSettings;
    private EditText passwordText;
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    @TargetApi(Build.VERSION_CODES.M)
    private class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }
    }

    /**
     * Runs the checks in order (sensor present, permission, enrolled fingerprints, secure lock
     * screen), and the first one that fails shows its toast and stops. The fingerprint icon
     * becomes visible only after authentication actually starts.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void InitFinger() {
        keyguardManager =
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager =
                FingerprintManagerCompat.from(getApplicationContext());
        if (fingerprintManager.isHardwareDetected()) {
            // Whether the device has a fingerprint sensor.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                // If your app doesn't have this permission, then display the following text.
                Toast.makeText(this, "Please enable the fingerprint permission",
                        Toast.LENGTH_LONG).show();
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                // This happens when no fingerprints are registered.
                Toast.makeText(this,
                        "No fingerprint configured. Please register at least one fingerprint in your device's Settings",
                        Toast.LENGTH_LONG).show();
            } else if (!keyguardManager.isKeyguardSecure()) {
                // Display a message that the user has not set up a lock screen.
                Toast.makeText(this, "Please enable lockscreen security in your device's Settings",
                        Toast.LENGTH_LONG).show();
            } else {
                // The methods of encryption and decryption below require an authentication by using the user's fingerprint.
                boolean IsOk = false;
                try {
                    // If the key cannot be made, IsOk stays false and no cipher or listener is set
                    // up.
                    generateKey();
                    IsOk = true;
                } catch (FingerprintException e) {
                    e.printStackTrace();
                }
                if (IsOk) {
                    if (initCipher()) {
                        try {
                            // Use the crypto object for authentication.
                            cryptoObject =
                                    new FingerprintManagerCompat.CryptoObject(cipher);

                            // Call a method to authenticate using the fingerprint.
                            fingerHelper = new FingerprintHandler(this);
                            // An exception from startAuth is only printed and leaves the icon
                            // hidden.
                            fingerHelper.startAuth(fingerprintManager, cryptoObject);
                            vingerView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void generateKey() throws FingerprintException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            //Initializing a null KeyStore.
            keyStore.load(null);
            //Initializing the KeyGenerator
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            Log.e("Login", "generateKey FingerprintException" + exc.getMessage());
            throw new FingerprintException(exc);
        }
    }


    public void buttonLoginOnclick(View W) {
        try {
            // A missing PasswdText reads as an empty string, and both stored and typed values are
            // trimmed.
            String PasswdText = settings.getString("PasswdText", "").trim();
            // With no stored password (length 0) any input unlocks; otherwise a raw match unlocks.
            // If neither holds, the typed text is encrypted and compared again.
            if (!PasswdText.equals(passwordText.getText().toString().trim()) && PasswdText.length() != 0) {
                if (!PasswdText.equals(stringEncrypter_.encrypt(passwordText.getText().toString().trim())) && PasswdText.length() != 0) {
                    showAlert(this.getResources().getString(R.string.RepeatPassword));
                    passwordText.setText("");
                } else {
                    // Sets the shared timer flag that onResume clears and cancels the next time
                    // this screen comes back.
                    Funcs.mTimer.isWorking = true;
                    finish();
                }
            } else {
                Funcs.mTimer.isWorking = true;
                finish();
            }
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Important message!")
                    .setMessage("An error has occurred! Please unlock and lock app again!")
                    .setCancelable(false)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            login.this.finish();
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            e.printStackTrace();
        }
    }

    public void clickToBuyFullVersion(View view) {
        Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }
        boolean IsOk = false;
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            IsOk = true;
        } catch (KeyPermanentlyInvalidatedException e) {
            e.printStackTrace();
            IsOk = false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            IsOk = false;
        }
        return IsOk;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two stores are used: the private PREFS_NAME file for credentials and the default
        // preferences for display options.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        stringEncrypter_ = new StringEncrypter(vector_);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        ((LinearLayout) findViewById(R.id.MainLoginLayout)).setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
        ((LinearLayout) findViewById(R.id.LLForgotpass)).setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
            ((Button) findViewById(R.id.buttonLogin))
                    .setBackgroundResource(R.drawable.button_states_tr);
        } else {
            ((Button) findViewById(R.id.buttonLogin))
                    .setBackgroundResource(R.drawable.button_states);
        }
        passwordText = (EditText) this.findViewById(R.id.editTextLoginPassword);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Hides the keyboard and cancels fingerprint listening, so nothing keeps running while the
        // screen is paused.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
        if (fingerHelper != null) {
            if (fingerHelper instanceof FingerprintHandler) {
                fingerHelper.cancelIdentify();
                Log.e(TAG, "fingerHelper.cancelIdentify()");
            }
        }
        super.onPause();
        Log.e("LOGIN", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The icon is hidden on every resume, so it only shows when InitFinger starts
        // authentication this time.
        vingerView = (ImageView) findViewById(R.id.finger_icon);
        vingerView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MenuSettings.getBoolean("CheckBoxDisableFingerPrint", false)) {
            InitFinger();
        }
        // The shared timer is created lazily here if no other screen has made it yet.
        if (Funcs.mTimer == null) {
            Funcs.mTimer = new PassCodeTimer(2000, 100);
        }
        // A running timer is stopped so this screen stays in control until the next successful
        // login.
        if (Funcs.mTimer.isWorking) {
            Funcs.mTimer.cancel();
            Funcs.mTimer.isWorking = false;
        }
        Log.e("LOGIN","onResume");
    }

    @Override
    public void onStop() {
        // Dropped here; InitFinger gets it again on the next resume.
        fingerprintManager = null;
        super.onStop();
        Log.e(TAG, "onStop");
    }

    /**
     * Shows a warning dialog with the app's border drawable; used both for a wrong password and
     * for the forgot-password result.
     */
    public void showAlert(String Message) {
        warning_dialog warning = new warning_dialog(this, this.getResources().getString(R.string.Warning), Message, R.drawable.alert);
        warning.setOwnerActivity(this);
        warning.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        warning.show();
    }

    public void textFrgotPasswordonClick(View view) {
        String SecretQuestion = null;
        try {
            // An exception or a null result from decrypt leaves SecretQuestion null, which selects
            // the plain-text path below.
            SecretQuestion = stringEncrypter_.decrypt(settings.getString("SecretQuestion", ""));
        } catch (Exception e) {

        }
        if (SecretQuestion == null) {
            isEncrypted = false;
            SecretQuestion = settings.getString("SecretQuestion", "");
        }
        final forgot_password_dialog forgotDialog = new forgot_password_dialog(
                this, SecretQuestion
        );
        forgotDialog.setOwnerActivity(this);
        forgotDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // An empty answer, such as a dialog closed without input, does nothing.
                if (forgotDialog.Answer.length() > 0) {
                    try {
                        // The comparison is case-insensitive under the default locale, and both
                        // sides are trimmed.
                        String Answer = forgotDialog.Answer
                                .trim()
                                .toLowerCase(Locale.getDefault());
                        String SecretAnswer;
                        String PasswdText;
                        if (isEncrypted) {
                            SecretAnswer = stringEncrypter_.decrypt(settings.getString("SecretAnswer", "")).trim();
                            PasswdText = stringEncrypter_.decrypt(settings.getString("PasswdText", ""));
                        } else {
                            SecretAnswer = settings.getString("SecretAnswer", "").trim();
                            PasswdText = settings.getString("PasswdText", "");
                        }
                        if (Answer
                                .equals(SecretAnswer.toLowerCase(Locale.getDefault()))) {
                            showAlert(login.this.getResources().getString(R.string.Password) + ": " + PasswdText);
                        } else {
                            showAlert(login.this.getResources().getString(R.string.AnswerIncorrect) + "!");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });
        forgotDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        forgotDialog.show();
    }
}
