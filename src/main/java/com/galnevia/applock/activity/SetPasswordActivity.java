/*
 * Sets a new PIN through an on-screen keypad and makes it the active lock. onCreate wires the ten
 * digit buttons, backspace and confirm to this activity's onClick, which builds the PIN in one
 * text field. Confirm runs two steps kept apart by firstPassword. The first accepted entry is held
 * there and the prompt changes. The second entry must equal it before PASSWORD and LOCK_TYPE are
 * written and killActivity closes the screen.
 */
package com.galnevia.applock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.util.TouchVibrateManager;

public class SetPasswordActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView passwordTxt;
    private EditText password;
    /**
     * Empty string means the first step is pending; after an accepted entry it holds the trimmed
     * PIN to confirm against.
     */
    private String firstPassword;
    private Button btnNo0, btnNo1, btnNo2, btnNo3, btnNo4,btnNo5, btnNo6, btnNo7, btnNo8, btnNo9;
    private ImageView btnCancel, btnConfirm;
    private SetPasswordActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        activity = this;

        // Starting empty makes the first confirm press take the first-step branch in onClick.
        firstPassword = new String();
        password = (EditText) findViewById(R.id.password);
        passwordTxt = (TextView) findViewById(R.id.password_txt);
        btnNo1 = (Button) findViewById(R.id.number_1);
        btnNo2 = (Button) findViewById(R.id.number_2);
        btnNo3 = (Button) findViewById(R.id.number_3);
        btnNo4 = (Button) findViewById(R.id.number_4);
        btnNo5 = (Button) findViewById(R.id.number_5);
        btnNo6 = (Button) findViewById(R.id.number_6);
        btnNo7 = (Button) findViewById(R.id.number_7);
        btnNo8 = (Button) findViewById(R.id.number_8);
        btnNo9 = (Button) findViewById(R.id.number_9);
        btnNo0 = (Button) findViewById(R.id.number_0);
        btnCancel = (ImageView) findViewById(R.id.btn_cancel);
        btnConfirm = (ImageView) findViewById(R.id.btn_confirm);

        btnNo1.setOnClickListener(this);
        btnNo2.setOnClickListener(this);
        btnNo3.setOnClickListener(this);
        btnNo4.setOnClickListener(this);
        btnNo5.setOnClickListener(this);
        btnNo6.setOnClickListener(this);
        btnNo7.setOnClickListener(this);
        btnNo8.setOnClickListener(this);
        btnNo9.setOnClickListener(this);
        btnNo0.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        // Back leaves without saving anything, using the same fade exit as a successful save.
        killActivity();
    }

    public void killActivity() {
        // finish() comes before overridePendingTransition so the fade animations apply to this
        // exit.
        this.finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        // Digit buttons append their digit to the field and pass 100 to TouchVibrateManager for
        // touch feedback.
        if(v == btnNo1){
            password.setText( password.getText() + "1");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v== btnNo2){
            password.setText( password.getText() + "2");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo3){
            password.setText( password.getText() + "3");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo4){
            password.setText( password.getText() + "4");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo5){
            password.setText( password.getText() + "5");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo6){
            password.setText( password.getText() + "6");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo7){
            password.setText( password.getText() + "7");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo8){
            password.setText( password.getText() + "8");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo9){
            password.setText( password.getText() + "9");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnNo0){
            password.setText( password.getText() + "0");
            TouchVibrateManager.touchVibrate(activity, 100);
        }else if(v==btnCancel){
            // Backspace deletes the last character in place and does nothing on an empty field.
            int passwordLength = password.getText().length();
            if (passwordLength>0){
                password.getText().delete(passwordLength-1, passwordLength);
            }
        }else if(v==btnConfirm){
            // Trimmed length 0 only warns; otherwise firstPassword decides the step. On the first
            // step, entries shorter than 5 characters are cleared, e.g. 1234 is refused while
            // 12345 becomes firstPassword and the prompt asks for it again.
            if (password.getText().toString().trim().length() == 0){
                Toast.makeText(activity, getString(R.string.please_insert_the_password), Toast.LENGTH_LONG).show();
            }else if (password.getText().toString().trim().length() > 0){
                if (firstPassword.length() == 0){
                    if (password.getText().toString().trim().length() < 5) {
                        Toast.makeText(activity, getString(R.string.pin_must_at_least_six_digits_please_insert_again), Toast.LENGTH_SHORT).show();
                        password.setText("");
                    }else{
                        firstPassword = password.getText().toString().trim();
                        passwordTxt.setText(getString(R.string.please_enter_your_pin_again_to_confirm_it));
                        password.setText("");
                    }
                }else{

                    // Second step: a match stores the entry as PASSWORD; a mismatch clears only
                    // the field and keeps firstPassword, so the user retries just the
                    // confirmation.
                    if (firstPassword.equals(password.getText().toString())){
                        SharedPreferencesStorage.setStringValue(activity, "PASSWORD", password.getText().toString());
                        Toast.makeText(activity, getString(R.string.password_successfully_set), Toast.LENGTH_SHORT).show();
                        // 0 = PIN code lock
                        SharedPreferencesStorage.setIntValue(activity, "LOCK_TYPE", 0);
                        killActivity();
                    }else{
                        password.setText("");
                        Toast.makeText(activity, getString(R.string.pin_not_match_please_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
