/*
 * Asks a yes-or-no question with a title, an optional icon and a message, and records the answer
 * in the public isApply flag, which callers read after dismissal. Both buttons share one click
 * handler that sets the flag according to which button was pressed and then closes the dialog. If
 * the dialog is dismissed any other way, such as with the back key, isApply keeps its initial
 * false.
 */
package app.diary.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.diary.R;

public class yes_no_dialog extends Dialog implements View.OnClickListener {

    /**
     * A boxed Boolean initialised to false, so it is never null when read.
     */
    public Boolean isApply = false;
    private Button buttonApply;
    private Button buttonCancel;
    private TextView textViewTitle;

    private static SharedPreferences MenuSettings;

    public yes_no_dialog(Context Fcontext, String title, String msg, int iconAlert)
    {
        super(Fcontext);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.yes_no_dialog);

        buttonApply = (Button) findViewById(R.id.buttonApply);
        buttonApply.setOnClickListener(this);

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(Fcontext);
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)){
            buttonApply.setBackgroundResource(R.drawable.button_states_tr);
            buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
        } else {
            buttonApply.setBackgroundResource(R.drawable.button_states);
            buttonCancel.setBackgroundResource(R.drawable.button_states);
        }

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);
        // An icon id of 0 leaves the title without a drawable.
        textViewTitle.setCompoundDrawablesWithIntrinsicBounds(iconAlert, 0, 0, 0);


        TextView textViewWarning = (TextView) findViewById(R.id.textViewWarning);
        textViewWarning.setText(msg);
    }

    @Override
    public void onClick(View v) {
        // Reference comparison works because both buttons are kept as fields; anything other than
        // Apply counts as a refusal.
        if (v == buttonApply) {
            isApply = true;
        } else {
            isApply = false;
        }
        dismiss();
    }
}
