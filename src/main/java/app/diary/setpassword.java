/*
 * Lets the user choose a passcode, type it twice, pick a secret question and give an answer, then
 * saves all three encrypted in the "PRIVATEDIARYCONST" preferences. onCreate sizes the layout,
 * fills the question spinner and opens the preference editor that the set button later commits
 * through. A valid entry clears IsLogin, arms the shared timer and passcode flag in Funcs, and
 * closes the screen. Any failed check shows a warning and empties both passcode fields. onPause
 * and onResume hand the lock state to Funcs.
 */
package app.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.diary.crypto.StringEncrypter;
import app.diary.filter.warning_dialog;

public class setpassword extends Activity {

	
	private EditText SetPasswd1;
	private EditText SetPasswd2;
	private EditText SetSecretAnswer;
	private Spinner  spinnerQuestions;
	private SharedPreferences settings;
	private Editor PrefEditor;
	private Boolean isFinish = false;
	/**
	 * Static and reassigned on every onCreate; it is read only to choose the button style.
	 */
	private static SharedPreferences MenuSettings;
	// The same passphrase as login's, which decrypts these values.
	private static String vector_ = "CHANGE_ME_VECTOR";

	public void buttonPreferenceCancelOnclick(View view) {

		finish();
	}

	public void buttonPreferenceSetPasswdOnclick(View view) {
		try
		{
			// Both entries are trimmed before comparing, so " 1234" and "1234 " both become "1234"
			// and count as a match.
			String passwd1 = SetPasswd1.getText().toString().trim();
			String passwd2 = SetPasswd2.getText().toString().trim();
			String SecQuestion = spinnerQuestions.getSelectedItem().toString();
			String SecretAnswer = SetSecretAnswer.getText().toString().trim();

			// An empty question can only reach this check if the spinner's string array holds an
			// empty item.
			if (passwd1.equals(passwd2) && passwd1.length() > 0
					&& passwd2.length() > 0 && SecretAnswer.length()>0
					&& SecQuestion.length()>0) {
				// Stored encrypted, in the form login compares and decrypts.
				StringEncrypter stringEncrypter = new StringEncrypter(vector_);
				// PrefEditor comes from onCreate, which Android runs before any click handler can
				// fire.
				PrefEditor.putString("PasswdText", stringEncrypter.encrypt(passwd1));
				PrefEditor.putString("SecretQuestion", stringEncrypter.encrypt(SecQuestion));
				PrefEditor.putString("SecretAnswer", stringEncrypter.encrypt(SecretAnswer));
				// Written in the same commit as the new secrets, so the flag and the secrets reach
				// storage together.
				PrefEditor.putBoolean("IsLogin",false);
				PrefEditor.commit();
				
				// Replaces the shared timer and raises the passcode flag before finish(), so
				// activities opened later see that a passcode is now required, as this one's
				// onCreate does for FLAG_SECURE.
				Funcs.mTimer= new PassCodeTimer(2000L, 100);
				Funcs.isNeededPassCode=true;
				finish();
			} else {
				// The same warning covers every failed check, including an empty answer, not only
				// a mismatch.
				warning_dialog wr = new warning_dialog(setpassword.this,
						setpassword.this.getResources().getString(
								R.string.Warning),
						setpassword.this.getResources().getString(
								R.string.RepeatPassword), R.drawable.alert);
				wr.setOwnerActivity(setpassword.this);
				// Uses the same border resource as the layout, so the dialog matches this screen.
				wr.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
				wr.show();
				// Only the passcode fields are cleared; the answer and the chosen question stay as
				// typed.
				SetPasswd1.setText("");
				SetPasswd2.setText("");
			}		
		}
		catch (Exception e)
	    {
			e.printStackTrace();
	    }
	}	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove the title bar and go full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window changes come before setContentView; Android rejects requestWindowFeature
		// once content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Block screenshots while a passcode is required
		if (Funcs.isNeededPassCode) 
		{
			// FLAG_SECURE is applied only on Honeycomb and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.setpassword);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight(); // deprecated
		// Keeps the smaller side so the layout fits in either orientation.
		if (width>height)
			width = height;

		LinearLayout llsetpassword = (LinearLayout)findViewById(R.id.LLSetPasword);
		ViewGroup.LayoutParams params=llsetpassword.getLayoutParams();
		// 80 percent of that side: on 720x1280 or 1280x720 the width becomes 720, so the layout
		// gets 576 pixels.
		params.width=(int)(width/100.0f*80);

		// A private file kept apart from the default preferences read below.
		settings = getSharedPreferences("PRIVATEDIARYCONST",MODE_PRIVATE);
		PrefEditor = settings.edit();

		spinnerQuestions = (Spinner) findViewById(R.id.spinnerSecretQuestionsList);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.SecretQuestion,  android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinnerQuestions.setAdapter(adapter);
		
		SetPasswd1 = (EditText)findViewById(R.id.editTextPreferenceSetPasswd1);
		SetPasswd2 = (EditText)findViewById(R.id.editTextPreferenceSetPasswd2);
		SetSecretAnswer = (EditText) findViewById(R.id.editTextSecretAnswer);
		
		MenuSettings =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Picks the transparent button style when that menu option is on; a missing key counts as
		// false and gives the normal style.
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
			Button btnsetpasswd = (Button)findViewById(R.id.buttonPreferenceSetPasswd);
			btnsetpasswd.setBackgroundResource(R.drawable.button_states_tr);
			Button btncancel = (Button)findViewById(R.id.buttonPreferenceCancel);
			btncancel.setBackgroundResource(R.drawable.button_states_tr);
		}
		else
		{
			Button btnsetpasswd = (Button)findViewById(R.id.buttonPreferenceSetPasswd);
			btnsetpasswd.setBackgroundResource(R.drawable.button_states);
			Button btncancel = (Button)findViewById(R.id.buttonPreferenceCancel);
			btncancel.setBackgroundResource(R.drawable.button_states);
		}

		LinearLayout ll = (LinearLayout)findViewById(R.id.LLSetPasword);
		ll.setBackgroundResource(Funcs.BorderResId);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Funcs.PassLockerOnPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Funcs.PassLockerOnResume(this);
	}

	
	@Override
	public void onStop() {
		super.onStop();
	}
	
}
