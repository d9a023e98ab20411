/*
 * A password gate screen. onCreate loads the private "PRIVATEDIARYCONST" store and the default
 * preferences, builds the encrypter and styles the layout. buttonLoginOnclick compares the typed
 * text with the stored "PasswdText", both as plain text and in encrypted form; on a match it marks
 * the shared Funcs.mTimer as working and finishes. onResume creates that timer if it is absent and
 * cancels it when it is marked working, so the flag links this screen with others through Funcs.
 * textFrgotPasswordonClick shows the stored secret question, checks the answer when its dialog is
 * dismissed, and shows the stored password on a match.
 */
package app.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.diary.crypto.StringEncrypter;
import app.diary.filter.forgot_password_dialog;
import app.diary.filter.warning_dialog;

import java.util.Locale;

public class login_old extends Activity {
	private SharedPreferences settings; 
	private static final String PREFS_NAME = "PRIVATEDIARYCONST";
	private EditText passwordText;
	/**
	 * Key handed to StringEncrypter in onCreate; the same instance both encrypts the typed
	 * password and decrypts the stored question, answer and password.
	 */
	private static String vector_ = "YOUR_ENCRYPTION_KEY";
	private StringEncrypter stringEncrypter_;	
	/**
	 * Starts true and is cleared only in textFrgotPasswordonClick when the question cannot be
	 * decrypted; it then makes the dismiss listener read the answer and password as plain text.
	 * Nothing sets it back to true.
	 */
	private Boolean isEncrypted = true;
	private SharedPreferences MenuSettings;
	private ImageView vingerView;
	
	public void buttonLoginOnclick(View v) {
		try
		{

			String savedpasswordutf8 = settings.getString("PasswdText", "");
			savedpasswordutf8 = savedpasswordutf8.trim();
			// Both sides are trimmed, so a stored " abc " matches typed "abc". An empty stored
			// password lets any input through.
			if (savedpasswordutf8.equals(passwordText.getText().toString().trim()) || savedpasswordutf8.length() == 0)
			{
				// Leaves the timer flagged as working; onResume reads this flag to decide whether
				// to cancel the timer. mTimer is not null here because onResume has already
				// created it.
				Funcs.mTimer.isWorking = true;
				finish();
			}
			// stored password may be saved encrypted
			else if (savedpasswordutf8.equals(stringEncrypter_.encrypt(passwordText.getText().toString().trim())) || savedpasswordutf8.length() == 0) {
				Funcs.mTimer.isWorking = true;
				finish();
			}
			else
			{
				// A wrong password shows a warning and clears the field so the next attempt starts
				// empty.
				showAlert(this.getResources().getString(R.string.RepeatPassword));
				passwordText .setText("");
			}
		}
		catch(Exception ex)
		{
			// Any exception, for example from the encrypter, leads here. The dialog cannot be
			// cancelled, and its only button finishes this screen without setting the timer flag.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Important message!")
				.setMessage("An error has occurred! Please unlock and lock app again!")
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						login_old.this.finish();
						dialog.cancel();
					}
				});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
			ex.printStackTrace();	
		}
	}
	
	/**
	 * Opens the store page for Funcs.buyURL through the market: scheme; startActivity throws
	 * ActivityNotFoundException when no app handles that scheme.
	 */
	public void clickToBuyFullVersion(View v) {
		   Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
		   startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stores and the encrypter must exist before any click handler runs, because every
        // handler reads them.
        settings= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        stringEncrypter_ = new StringEncrypter(vector_);
        // Android requires requestWindowFeature to be called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.login);
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.MainLoginLayout);
        ll.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
        ll = (LinearLayout) findViewById(R.id.LLForgotpass);
        ll.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
        
        // The transparent button style is used only when that preference is set; otherwise the
        // default style is used.
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))
        {
           findViewById(R.id.buttonLogin).setBackgroundResource(R.drawable.button_states_tr);
        }
        else
        {
        findViewById(R.id.buttonLogin).setBackgroundResource(R.drawable.button_states);
        }
        passwordText = ((EditText) findViewById(R.id.editTextLoginPassword));
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back moves the whole task to the background instead of closing this screen; the key event
      // is still passed on to the superclass.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        moveTaskToBack(true);
      }
      return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        // Hides the soft keyboard opened for the password field before the screen pauses.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
		super.onPause();
    	Log.e("LOGIN", "onPause");
	}
    
    @Override
    protected void onResume() {
    		super.onResume();

        vingerView = (ImageView) findViewById(R.id.finger_icon);
        vingerView.setVisibility(View.GONE);


        // Created with the arguments 2000 and 100 the first time this screen resumes and no timer
        // exists yet.
        if (Funcs.mTimer == null){Funcs.mTimer = new PassCodeTimer(2000L, 100L); } 
    	if (Funcs.mTimer.isWorking) {Funcs.mTimer.cancel(); Funcs.mTimer.isWorking = false; }
    	Log.e("LOGIN", "onResume");    
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    public void showAlert(String content)
    {	
		warning_dialog scd = new warning_dialog(this, this.getResources().getString(R.string.Warning), content, R.drawable.alert);
		scd.setOwnerActivity(this);
		scd.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		scd.show();
    } 
    
    public void textFrgotPasswordonClick(View v) {
    	String question = null;
    	try
        {
    		// A failure to decrypt is swallowed and leaves question null, which selects the
    		// plain-text fallback below.
    		question = stringEncrypter_.decrypt(settings.getString("SecretQuestion", ""));
        }
        catch (Exception e) {}
    	// fall back to the plain stored values when they cannot be decrypted
    	if (question == null){isEncrypted = false; question = settings.getString("SecretQuestion", "");}
    	
		final forgot_password_dialog forgotDialog = new forgot_password_dialog(this, question);
		forgotDialog.setOwnerActivity(this);
		forgotDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
		    	// An empty answer closes the dialog without any check.
		    	if (forgotDialog.Answer.length() > 0) { 
			    	// The answer and the stored answer are both trimmed and lower-cased with the
			    	// default locale, so "Blue " matches a stored "blue".
			    	String answer = forgotDialog.Answer.trim().toLowerCase(Locale.getDefault());
					try
					{
						String secretAnswer_ = "";
						String PasswdText = "";
						if (isEncrypted)
						{
							secretAnswer_ = stringEncrypter_.decrypt(settings.getString("SecretAnswer", "")).trim();
							PasswdText = stringEncrypter_.decrypt(settings.getString("PasswdText", ""));		
						}
						else
						{
							secretAnswer_ = settings.getString("SecretAnswer", "").trim();
							PasswdText = settings.getString("PasswdText", "");
						}
						
						if(answer.equals(secretAnswer_.toLowerCase(Locale.getDefault())))
						{
							showAlert(getResources().getString(R.string.Password) + ": " + PasswdText);
						}
						else{showAlert(getResources().getString(R.string.AnswerIncorrect) + "!");	}
					}
					catch(Exception ex)
					{
						// Decryption or lookup errors are only logged; the user sees no message.
						ex.printStackTrace();
					}	
				}
			}
		});
		forgotDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		forgotDialog.show();
    }
}
