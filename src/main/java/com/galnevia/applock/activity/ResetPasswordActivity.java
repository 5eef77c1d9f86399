/*
 * Lets the user replace the stored unlock secret after answering the saved security question. It
 * uses either the PIN keypad or the two-step pattern grids, depending on the stored lock type.
 * onCreate picks the visible layout from LOCK_TYPE, then opens a non-cancelable question dialog
 * over it; Cancel finishes the activity, and only a matching answer dismisses the dialog. PIN
 * entry goes through onClick, which builds the digits in one field and needs a second matching
 * entry, while patterns go through two listeners that share correctPattern between the first
 * drawing and its confirmation. A successful entry writes the new secret and LOCK_TYPE to
 * SharedPreferencesStorage and closes through killActivity.
 */
package com.galnevia.applock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amnix.materiallockview.MaterialLockView;
import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.util.TouchVibrateManager;

import java.util.List;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView passwordTxt;
    private View passwordLayout, patternLayout, patternConfirmLayout;
    private EditText password;
    /**
     * firstPassword holds the first accepted PIN entry; empty means the user is still on the first
     * step, and non-empty means the next confirm is compared against it.
     */
    private String firstPassword;
    private Button btnNo0, btnNo1, btnNo2, btnNo3, btnNo4,btnNo5, btnNo6, btnNo7, btnNo8, btnNo9;
    private ImageView btnCancel, btnConfirm;
    /**
     * Self-reference so the anonymous listeners can pass this activity as a Context.
     */
    private ResetPasswordActivity activity;
    private MaterialLockView materialLockView, materialLockViewConfirm;
    /**
     * correctPattern keeps the first drawing between the first grid's listener and the confirm
     * grid's listener; correctPatternConfirm holds the latest confirm drawing.
     */
    private String correctPattern, correctPatternConfirm;
    private View otherQuestionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        activity = this;
        // Empty strings start both flows at their first step and keep the length() and equals()
        // calls below from meeting null.
        firstPassword = new String();
        correctPattern = new String();
        correctPatternConfirm = new String();
        passwordLayout = findViewById(R.id.password_layout);
        patternLayout = findViewById(R.id.pattern_layout);
        patternConfirmLayout = findViewById(R.id.pattern_confirm_layout);
        materialLockView = (MaterialLockView) findViewById(R.id.pattern);
        materialLockViewConfirm = (MaterialLockView) findViewById(R.id.pattern_confirm);
        passwordTxt = (TextView) findViewById(R.id.password_txt);
        password = (EditText) findViewById(R.id.password);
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

        // Shows the keypad or the first pattern grid according to the stored lock type, so the
        // reset keeps the same kind of lock; any other value leaves visibility as the layout file
        // sets it.
        switch (SharedPreferencesStorage.getIntValue(ResetPasswordActivity.this.activity, "LOCK_TYPE")) {
            case 0: // PIN code
                passwordLayout.setVisibility(View.VISIBLE);
                patternLayout.setVisibility(View.GONE);
                patternConfirmLayout.setVisibility(View.GONE);
                break;
            case 1: // pattern lock
                passwordLayout.setVisibility(View.GONE);
                patternLayout.setVisibility(View.VISIBLE);
                patternConfirmLayout.setVisibility(View.GONE);
                break;
        }

        // setCancelable(false) in chooseSecurityQuestion means back does not close the dialog, so
        // the user must answer or cancel before reaching the layout underneath.
        chooseSecurityQuestion();

        // Pattern listeners are attached only when a pattern layout is visible, for example after
        // the switch picks LOCK_TYPE 1; in PIN mode the grids stay unwired.
        if(patternLayout.getVisibility() == View.VISIBLE || patternConfirmLayout.getVisibility() == View.VISIBLE){
            // Both grids follow the same stored STEALTH_MODE flag.
            if (SharedPreferencesStorage.getBooleanValue(activity, "STEALTH_MODE")) {
                materialLockView.setInStealthMode(true);
                materialLockViewConfirm.setInStealthMode(true);
            }else{
                materialLockView.setInStealthMode(false);
                materialLockViewConfirm.setInStealthMode(false);
            }
            materialLockView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
                @Override
                public void onPatternDetected(List<MaterialLockView.Cell> pattern, String SimplePattern) {
                    // Drawings of length 0 and of length 1 to 3 get different messages, but both
                    // are cleared for redrawing; only a string longer than 3 advances, e.g. length
                    // 4 hides this grid and shows the confirm grid while correctPattern keeps that
                    // drawing.
                    correctPattern = SimplePattern;
                    if (correctPattern.length() == 0){
                        Toast.makeText(activity, getString(R.string.please_draw_pattern), Toast.LENGTH_SHORT).show();
                        materialLockView.clearPattern();
                    }else if (correctPattern.length() < 3 || correctPattern.length() == 3){
                        Toast.makeText(activity, getString(R.string.failed_to_draw_pattern_please_try_again), Toast.LENGTH_LONG).show();
                        materialLockView.clearPattern();
                    }else if (correctPattern.length() > 3){
                        materialLockView.clearPattern();
                        patternLayout.setVisibility(View.GONE);
                        patternConfirmLayout.setVisibility(View.VISIBLE);
                    }

                    // Passes the event on to the library's base handler after the local handling.
                    super.onPatternDetected(pattern, SimplePattern);
                }
            });
            materialLockViewConfirm.setOnPatternListener(new MaterialLockView.OnPatternListener() {
                @Override
                public void onPatternDetected(List<MaterialLockView.Cell> pattern, String SimplePattern1) {
                    correctPatternConfirm = SimplePattern1;
                    // A match saves the pattern and switches LOCK_TYPE to 1 before closing; a
                    // mismatch clears the confirm grid and returns to the first grid, where the
                    // next drawing overwrites correctPattern.
                    if (correctPatternConfirm.equals(correctPattern)){
                        SharedPreferencesStorage.setStringValue(activity, "PATTERN_PWD", correctPatternConfirm);
                        SharedPreferencesStorage.setIntValue(activity, "LOCK_TYPE", 1);
                        killActivity();
                    }else{
                        Toast.makeText(activity, getString(R.string.pattern_not_match_please_try_again), Toast.LENGTH_SHORT).show();
                        materialLockViewConfirm.clearPattern();
                        patternConfirmLayout.setVisibility(View.GONE);
                        patternLayout.setVisibility(View.VISIBLE);
                    }
                    super.onPatternDetected(pattern, SimplePattern1);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        killActivity();
    }

    /**
     * finish() is called first so that overridePendingTransition applies the fade animations to
     * this closing transition; back press, dialog cancel and both successful saves go through
     * here.
     */
    public void killActivity() {
        this.finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        // Each digit button appends its digit to the field and passes 100 to TouchVibrateManager
        // for touch feedback.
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
            // Backspace removes the last character by editing the field's Editable in place; an
            // empty field is left untouched, so repeated presses never index below zero.
            int passwordLength = password.getText().length();
            if (passwordLength>0){
                password.getText().delete(passwordLength-1, passwordLength);
            }
        }else if(v==btnConfirm){
            // Trimmed length decides the step: 0 only warns. On the first step an entry shorter
            // than 5 characters is cleared, e.g. 1234 is refused, while 12345 is stored as
            // firstPassword and the prompt changes to ask for confirmation.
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
                    // On the second step the field must equal firstPassword; a match saves it as
                    // PASSWORD, sets LOCK_TYPE to 0 and closes, while a mismatch clears only the
                    // field, so firstPassword stays and the user retries the confirmation.
                    if (firstPassword.equals(password.getText().toString())){
                        SharedPreferencesStorage.setStringValue(activity, "PASSWORD", password.getText().toString());
                        Toast.makeText(activity, getString(R.string.password_successfully_changed), Toast.LENGTH_SHORT).show();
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

    /**
     * Builds and shows the security-question gate for onCreate; the activity stays behind it until
     * the answer matches or Cancel finishes the activity.
     */
    private void chooseSecurityQuestion() {
        // Security question dialog shown before the password can be reset
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        builder.setTitle(activity.getString(R.string.reset_password));
        builder.setCancelable(false);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Passing null as parent inflates the dialog layout unattached, since the builder attaches
        // it itself through setView.
        final View dialogView = inflater.inflate(R.layout.reset_security_question_dialog, null);
        builder.setView(dialogView);

        //Set security question
        final EditText questionTxt = (EditText) dialogView.findViewById(R.id.security_question);
        questionTxt.setText(SharedPreferencesStorage.getStringValue(activity, "SECURITY_QUESTION"));

        // Set up the input
        final EditText answerTxt = (EditText) dialogView.findViewById(R.id.security_answer);

        // Set up the buttons
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog and then the activity, leaving the stored secret
                // unchanged.
                dialog.dismiss();
                ResetPasswordActivity.this.killActivity();
            }
        });

        // An empty listener is still registered so the positive button exists; after show() its
        // View.OnClickListener is replaced below, which bypasses the dialog's automatic dismiss so
        // a wrong answer keeps it open.
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton is called only after show(), since the dialog's buttons are created when it is
        // shown.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is trimmed and compared case-insensitively, so " Paris " typed for a
                // stored "paris" passes.
                if(answerTxt.getText().toString().trim().equalsIgnoreCase(SharedPreferencesStorage.getStringValue(activity, "SECURITY_ANSWER"))){
                    dialog.dismiss();
                }else{
                    Toast.makeText(activity, getString(R.string.your_security_answer_not_match_please_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
