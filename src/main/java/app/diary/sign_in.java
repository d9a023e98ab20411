/*
 * Full-screen dialog-style activity that edits a stored login and password. onCreate sizes the
 * panel, prefills the fields from the "PRIVATEDIARYCONST" preferences and styles the buttons from
 * the default preferences. The save handler writes the trimmed values back before closing, cancel
 * closes without saving, and the register handler switches to sign_up. onPause and onResume pass
 * the activity to the Funcs pass locker.
 */
package app.diary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class sign_in extends Activity {
	private EditText SetLogin, SetPasswd;
	private SharedPreferences settings;
	private static SharedPreferences MenuSettings;
	private SharedPreferences.Editor PrefEditor;
	private Boolean isFinish = false;
	
	/**
	 * Layout click handler; stored values stay unchanged.
	 */
	public	void buttonPreferenceCancelOnclick( View v ){ 
		finish();
	 } 
	
	/**
	 * Both values are trimmed before storing, and commit writes them synchronously before finish.
	 */
	public	void buttonPreferenceSignInSave( View v ){
	  	PrefEditor.putString("PD_SignInLogin", SetLogin.getText().toString().trim());
	  	PrefEditor.putString("PD_SignInPasswd", SetPasswd.getText().toString().trim());
	  	PrefEditor.commit();
	  	
	  	finish();
	 } 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.sign_in);			

  		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();	
  		int width = display.getWidth();  // deprecated
  		int height = display.getHeight();  // deprecated
  		
  		// The panel width is 90% of the shorter screen side; for example 720x1280 gives 720 / 100
  		// * 90 = 648 px.
  		if (width < height) {
  			width = (int) (((float)width/100.0f)*90.0f);
		}else{
			width = (int) (((float)height/100.0f)*90.0f);
		}
  		LinearLayout lL = (LinearLayout) findViewById(R.id.LLSignIn);
		lL.getLayoutParams().width = width;

	  	settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE);
  		PrefEditor = settings.edit();

  		SetLogin = (EditText) findViewById(R.id.editTextPreferenceSetLogin);
		SetPasswd = (EditText) findViewById(R.id.editTextPreferenceSetPasswd);
        		
		// Fields are prefilled only when both login and password are stored; one value alone
		// leaves both fields empty.
		if (settings.getString("PD_SignInLogin", "").length() > 0 && settings.getString("PD_SignInPasswd", "").length() > 0) {
			SetLogin.setText(settings.getString("PD_SignInLogin", ""));
			SetPasswd.setText(settings.getString("PD_SignInPasswd", ""));
		}

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        	
		// This preference picks the transparent button drawable; otherwise the normal one is used.
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
			Button ButtonSave = (Button) findViewById(R.id.buttonSave);
			Button ButtonCancel = (Button) findViewById(R.id.buttonCancel);
			
	        ButtonSave.setBackgroundResource(R.drawable.button_states_tr);
	        ButtonCancel.setBackgroundResource(R.drawable.button_states_tr);
		}else{
			Button ButtonSave = (Button) findViewById(R.id.buttonSave);
			Button ButtonCancel = (Button) findViewById(R.id.buttonCancel);
				
	        ButtonSave.setBackgroundResource(R.drawable.button_states);
	        ButtonCancel.setBackgroundResource(R.drawable.button_states);
		}
		
		 lL.setBackgroundResource(Funcs.BorderResId);
	        			
	}

	/**
	 * Opens sign_up and finishes this screen, so back does not return here.
	 */
	public void RegisterClick(View v){
  		Intent intent = new Intent();
		intent.setClass(getBaseContext(), sign_up.class);
  		startActivity(intent);
		finish();
  	}
		
		@Override
	  protected void onPause() {
			super.onPause();
			Funcs.PassLockerOnPause();
			}

			@Override
	  protected void onResume() {
			super.onResume();
			Funcs.PassLockerOnResume(this);
			}
		
		@Override
	    public void onStop() {
	        super.onStop();
	}
	
	
}
