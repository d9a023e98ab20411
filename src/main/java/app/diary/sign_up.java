/*
 * A registration screen that checks the form on the UI thread and then sends a ksoap2 RegisterUser
 * call to Funcs.URL on a background thread. The worker stores the outcome in ErrorCode and
 * ErrorMessage and posts an empty message to handler_. On the main thread, handler_ either shows
 * an alert or saves the login and password and closes the activity. onCreate must run first, since
 * it binds the EditText fields and PrefEditor that the click methods and handler_ read. onPause
 * and onResume hand the app's password lock to Funcs.
 */
package app.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressLint("HandlerLeak")
public class sign_up extends Activity {
	/**
	 * Same "PRIVATEDIARYCONST" private preferences file that timealarm reads; PrefEditor, opened
	 * in onCreate, is where handler_ writes the credentials.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor PrefEditor;
	/**
	 * Default preferences, read once in onCreate only to choose the button drawables.
	 */
	private static SharedPreferences MenuSettings;
	private EditText SetLogin, SetPasswd1, SetPasswd2, SetMail;
	
	/**
	 * Written by the worker thread and read by handler_; ErrorCode -1 means failure, and any other
	 * value counts as success.
	 */
	private String ErrorMessage="Error";
	private int ErrorCode=-1;
	private Boolean isFinish=false;

	/**
	 * The no-argument Handler binds to the thread that builds the activity, so handleMessage runs
	 * on the main thread, where it can show dialogs and call finish.
	 */
	private Handler handler_=new Handler(){
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			if (ErrorCode==-1) {
				showAlert(ErrorMessage);
			} else {
				//Write passw to Prefs
				PrefEditor.putString("PD_SignInLogin", SetLogin.getText().toString().trim());
				// Saves the trimmed first password, the same string that was sent to the server.
				PrefEditor.putString("PD_SignInPasswd", SetPasswd1.getText().toString().trim());
				PrefEditor.commit(); 
				Toast.makeText(sign_up.this,  getResources().getString(R.string.RegistrationSuccessful),Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
	
	
	/** Отмена регистрации */
	public void buttonPreferenceCancelOnclick(View v) {
		// Closes the screen without saving anything.
		finish();
	}
	
	/** Регистрация на сервере */
	public void buttonPreferenceRegisterClick(View v) {
		final String login=SetLogin.getText().toString().trim();
		final String email=SetMail.getText().toString().trim();
		final String password1=SetPasswd1.getText().toString().trim();
		final String password2=SetPasswd2.getText().toString().trim();
		// All four fields must be non-empty, both passwords must be equal and at least six
		// characters long, and the email must match validateEmail. Otherwise the else branch
		// shows the first reason found.
		if (login.length()>0 && email.length()>0 && password1.length()>=6 && password2.length()>0 && password1.equals(password2) && validateEmail(email)){
			// Indeterminate and not cancelable, so the form stays blocked until the worker thread
			// dismisses it.
			final ProgressDialog progressDialog = ProgressDialog.show(this,"", "Registration...", true, false); // используем диалог-ожидания
			new Thread(){
				@Override
				public void run(){
				    // The property names must match the parameters of the server operation named
				    // by Funcs.METHOD_NAME_RegisterUser.
				    SoapObject request = new SoapObject(Funcs.NAMESPACE, Funcs.METHOD_NAME_RegisterUser);
				    request.addProperty("user_name",login);
				    request.addProperty("user_password",password1);
				    request.addProperty("user_mail",email);
				    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				    envelope.implicitTypes = true;
				    envelope.encodingStyle=SoapSerializationEnvelope.XSD;
				    // dotNet switches ksoap2 to the encoding that .NET web services expect.
				    envelope.dotNet = true;
				    envelope.setOutputSoapObject(request);
				    
				    HttpTransportSE httpTransport = new HttpTransportSE(Funcs.URL);

					// Done is cleared when the transport call throws, so getResponse is never read
					// after a network or HTTP failure.
					Boolean Done = true;
					try {
				    	httpTransport.call(Funcs.SOAP_ACTION_RegisterUser, envelope);
					} catch (Exception e) {
						Done = false;
						ErrorCode=-1;
						e.printStackTrace();
						ErrorMessage=e.getMessage();
					}
					// -1 exception
					// 1 or 0 OK
					SoapObject response = null;
					if (Done){
						try  {
							// getResponse throws SoapFault when the server answered with a fault;
							// the cast expects a complex result object.
							response = (SoapObject)envelope.getResponse();
						} catch (SoapFault e){
							ErrorCode=-1;
							ErrorMessage=e.getMessage();
							e.printStackTrace();
						}
					}
			      
					if (response!=null) {
						if (response.getPropertyCount()>0){
							// Resultcode is compared as text: "-1" takes the server's
							// Resultmessage as the error, and any other value, such as "0" or "1",
							// sets ErrorCode to 1.
							if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) { // An exception occurred as a result of registration
								ErrorMessage=String.valueOf(response.getProperty("Resultmessage"));
								ErrorCode=-1;
							} else {
								ErrorCode=1; // All right
							}
						}
					}
					// The handler runs later on the main thread and rereads the form fields there
					// to save them.
					handler_.sendEmptyMessage(0);
					progressDialog.dismiss();
				}
			}.start();
		} else {
			String message="Error";
			if (!validateEmail(email)) {
				message=getResources().getString(R.string.EnterCorrectUserEmail);
			} else if (login.length()==0) {
				message=getResources().getString(R.string.EnterUserName);
			} else if (email.length()==0) {
				message=getResources().getString(R.string.EnterUserEmail);
			} else if ((password1.length()==0) || (password2.length()==0) || (!password1.equals(password2))){
				message=getResources().getString(R.string.RepeatPassword);
			} else if (password1.length()<6){
				// Reached for example by "abc12" typed twice: the passwords match but have only
				// five characters.
				message=getResources().getString(R.string.Password6Characters);
			}
			showAlert(message);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.new_user);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
		// 90% of the smaller screen side
		if (width<height) {
			// 90% of the smaller side, e.g. 480x800 gives 480/100*90 = 432 pixels.
			width=(int) (width/100.0F*90.0F);
		} else {
			width=(int) (height/100.0F*90.0F);
		}
		
		
		LinearLayout signUpLayout=(LinearLayout) findViewById(R.id.LLSignUp);
        ViewGroup.LayoutParams Params= signUpLayout.getLayoutParams();
        // The width is written into the existing params object before the first layout pass, so
        // LLSignUp is laid out at that width.
        Params.width=width;
        
		settings = getSharedPreferences("PRIVATEDIARYCONST",Context.MODE_PRIVATE);
	    PrefEditor = settings.edit();

		SetLogin = (EditText) findViewById(R.id.editTextPreferenceSetLogin);
		SetMail = (EditText) findViewById(R.id.editTextPreferenceSetEmail);
		SetPasswd1 = (EditText) findViewById(R.id.editTextPreferenceSetPasswd1);
		SetPasswd2 = (EditText) findViewById(R.id.editTextPreferenceSetPasswd2);
		
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		//Set Background button
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
			// When CheckBoxTransporantButton is set, both buttons get the transparent state
			// drawable.
			Button button=(Button)findViewById(R.id.buttonRegister);
			button.setBackgroundResource(R.drawable.button_states_tr);
			button=(Button)findViewById(R.id.buttonCancel);
			button.setBackgroundResource(R.drawable.button_states_tr);
		} else {
			Button button=(Button)findViewById(R.id.buttonRegister);
			button.setBackgroundResource(R.drawable.button_states);
			button=(Button)findViewById(R.id.buttonCancel);
			button.setBackgroundResource(R.drawable.button_states);
		}
		LinearLayout linLayout=(LinearLayout)findViewById(R.id.LLSignUp);
		linLayout.setBackgroundResource(Funcs.BorderResId);

	}
	
	/** Вызывается при приостановлении активности */
	@Override
	protected void onPause() {
		super.onPause();
		// Password-lock handling lives in Funcs; on resume it receives this activity so it can act
		// on it.
		Funcs.PassLockerOnPause();
		
	}
	
	/** Вызывается при возобновлении текущего состояния приложения
	 * 	Проверка пароля при разблокировке приложения
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Funcs.PassLockerOnResume(this);
	}
	
	//Функция вывода сообщения
	public void showAlert(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getResources().getString(R.string.Warning));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    } });
        dialog.setMessage(message);
        dialog.show();	
    	// Both password fields are cleared after every alert, including server errors, so the user
    	// must type them again.
    	SetPasswd1.setText("");
    	SetPasswd2.setText("");
	}
	
	public boolean validateEmail(String email) {
		Boolean isValid=false;
        Pattern regex = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = regex.matcher(email);
		isValid = matcher.matches();
		return isValid;
	}	
}
