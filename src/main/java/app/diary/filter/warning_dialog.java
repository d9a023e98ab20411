/*
 * Shows a one-button message box: a title with an optional icon on its left, a message body, and a
 * single button that closes it. The button background switches between the transparent and the
 * normal drawable according to the CheckBoxTransporantButton preference, which is read each time a
 * dialog is built.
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

public class warning_dialog extends Dialog implements View.OnClickListener {

    private static SharedPreferences MenuSettings;
    private TextView textViewTitle;

    public warning_dialog(Context Fcontext, String title, String msg, int iconAlert)
    {
        super(Fcontext);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.warning_dialog);

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(Fcontext);
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)){
            buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
        } else {
            buttonCancel.setBackgroundResource(R.drawable.button_states);
        }

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);
        // iconAlert is a drawable resource id placed to the left of the title; passing 0 shows no
        // icon.
        textViewTitle.setCompoundDrawablesWithIntrinsicBounds(iconAlert, 0, 0, 0);


        TextView textViewWarning = (TextView) findViewById(R.id.textViewWarning);
        textViewWarning.setText(msg);
    }

    @Override
    public void onClick(View v) {
        // Only the Cancel button registers this listener, so any click simply closes the dialog.
        dismiss();
    }
}
