/*
 * Lets the user choose to send an entry by Twitter or by mail, and reports the choice through the
 * public Action field once the dialog closes. The Cancel button's background follows the
 * transparent-button preference.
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

public class send_entry_dialog extends Dialog implements View.OnClickListener {


    /**
     * Stays empty when Cancel is tapped, so callers can tell a dismissal from a choice by checking
     * for "Twitter" or "Mail".
     */
    public String Action = "";

    private static SharedPreferences MenuSettings;

    public send_entry_dialog(Context Fcontext)
    {
        super(Fcontext);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.send_entry_dialog);

        TextView textViewTwitter = (TextView) findViewById(R.id.textViewTwitter);
        textViewTwitter.setOnClickListener(this);

        TextView textViewMail = (TextView) findViewById(R.id.textViewMail);
        textViewMail.setOnClickListener(this);

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(Fcontext);
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)){
            buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
        } else {
            buttonCancel.setBackgroundResource(R.drawable.button_states);
        }

    }

    @Override
    public void onClick(View view) {
        // Compares view ids because the two text views are not kept as fields; any other clicked
        // view, which here is Cancel, just dismisses without setting Action.
        if (view.getId() == R.id.textViewTwitter){
            Action = "Twitter";
        } else if (view.getId() == R.id.textViewMail){
            Action = "Mail";
        }
        dismiss();
    }
}
