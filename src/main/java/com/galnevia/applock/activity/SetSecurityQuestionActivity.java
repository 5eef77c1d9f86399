/*
 * Walks the user through first-time setup. A modal dialog collects a security question and answer,
 * then an on-screen keypad collects a PIN twice before it is saved. onCreate builds the question
 * list, wires the keypad and then shows the dialog from chooseSecurityQuestion. The dialog's
 * spinner is backed by QuestionAdapter, which reads the same questionJsonArray, writes the chosen
 * text into selectedQuestion and toggles the custom-question field. onClick treats firstPassword
 * as the stage marker: empty means first entry, non-empty means confirmation. Values are written
 * through SharedPreferencesStorage under SECURITY_QUESTION, SECURITY_ANSWER, PASSWORD and
 * LOCK_TYPE, and a confirmed PIN leads to MainActivity in a cleared task.
 */
package com.galnevia.applock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.util.TouchVibrateManager;

import org.json.JSONArray;
import org.json.JSONException;

public class SetSecurityQuestionActivity extends AppCompatActivity implements View.OnClickListener {

    private SetSecurityQuestionActivity activity;

    private EditText password;
    private TextView passwordTxt;
    private Button btnNo1;
    private Button btnNo2;
    private Button btnNo3;
    private Button btnNo4;
    private Button btnNo5;
    private Button btnNo6;
    private Button btnNo7;
    private Button btnNo8;
    private Button btnNo9;
    private Button btnNo0;
    private ImageView btnCancel;
    private ImageView btnConfirm;
    /**
     * Holds the trimmed first PIN entry; it is empty during the first stage, is set once a first
     * entry is accepted, and is cleared only by onBackPressed.
     */
    private String firstPassword;
    /**
     * Text of the spinner's current choice, filled by QuestionAdapter.onItemSelected; it is saved
     * as the question unless the custom question field is showing.
     */
    private String selectedQuestion;
    private QuestionAdapter questionAdapter;
    /**
     * Question texts in spinner order, ending with the "other" entry that reveals the custom
     * question field; both adapter views cast entries to String, so only strings belong here.
     */
    private JSONArray questionJsonArray;
    /**
     * Container for the custom question input, visible only while "other" is selected; its
     * visibility is read again at save time to decide which question text is stored.
     */
    private View otherQuestionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_security_question);

        activity = this;
        // Starting empty puts onClick in the first-entry stage and lets onItemSelected test the
        // length before any selection.
        firstPassword = new String();
        selectedQuestion = new String();
        questionJsonArray = new JSONArray();
        questionJsonArray.put(getString(R.string.what_was_your_childhood_nickname));
        questionJsonArray.put(getString(R.string.what_is_the_name_of_your_favourite_pet));
        questionJsonArray.put(getString(R.string.name_of_primary_school_did_you_attend));
        questionJsonArray.put(getString(R.string.in_what_city_was_your_first_full_time_job));
        questionJsonArray.put(getString(R.string.what_is_your_favourite_movie));
        questionJsonArray.put(getString(R.string.who_is_your_favourite_actor_musician_or_artist));
        questionJsonArray.put(getString(R.string.other));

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

        // Called last so every field the dialog and adapter read is already set; the
        // non-cancelable dialog sits over the keypad until OK passes its checks or Cancel is
        // pressed.
        chooseSecurityQuestion();
    }


    @Override
    public void onBackPressed() {
        // The prompt label tells the stage here. In the confirmation stage Back returns to first
        // entry by clearing firstPassword and restoring the prompt, so a second Back is needed to
        // leave; digits already typed stay in the field.
        if(passwordTxt.getText().toString().equalsIgnoreCase(getString(R.string.please_enter_your_pin_again_to_confirm_it))){
            firstPassword = "";
            passwordTxt.setText(getString(R.string.please_enter_your_password));

        }else{
            finish();
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        }

    }

    /**
     * Runs after a PIN is saved; NEW_TASK with CLEAR_TASK starts MainActivity as the root of a
     * fresh task, so Back from there cannot return to this setup screen.
     */
    public void killActivity() {
        finish();
        Intent mainIntent = new Intent(activity, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }


    @Override
    public void onClick(View v) {
        // Each digit key appends its character to the field and passes the activity and 100 to
        // TouchVibrateManager.touchVibrate; for example, keys 4 then 2 on an empty field give
        // "42".
        if (v == btnNo1) {
            password.setText(password.getText() + "1");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo2) {
            password.setText(password.getText() + "2");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo3) {
            password.setText(password.getText() + "3");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo4) {
            password.setText(password.getText() + "4");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo5) {
            password.setText(password.getText() + "5");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo6) {
            password.setText(password.getText() + "6");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo7) {
            password.setText(password.getText() + "7");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo8) {
            password.setText(password.getText() + "8");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo9) {
            password.setText(password.getText() + "9");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnNo0) {
            password.setText(password.getText() + "0");
            TouchVibrateManager.touchVibrate(activity, 100);
        } else if (v == btnCancel) {
            // Cancel acts as backspace, removing only the last character, and does nothing when
            // the field is empty.
            int passwordLength = password.getText().length();
            if (passwordLength > 0) {
                password.getText().delete(passwordLength - 1, passwordLength);
            }
        } else if (v == btnConfirm) {
            // A blank or whitespace-only field only shows a toast; the stage and firstPassword are
            // left unchanged.
            if (password.getText().toString().trim().length() == 0) {
                Toast.makeText(activity, getString(R.string.please_insert_the_password), Toast.LENGTH_LONG).show();

            } else {
                if (password.getText().toString().trim().length() > 0) {
                    // First stage: an accepted entry is stored trimmed in firstPassword, the
                    // prompt switches to the confirmation text and the field is cleared for the
                    // second entry; a rejected entry only clears the field.
                    if (firstPassword.length() == 0) {
                        if(password.getText().toString().trim().length()<5){
                            Toast.makeText(activity, getString(R.string.pin_must_at_least_six_digits_please_insert_again), Toast.LENGTH_SHORT).show();
                            password.setText("");

                        }else {
                            firstPassword = password.getText().toString().trim();
                            passwordTxt.setText(getString(R.string.please_enter_your_pin_again_to_confirm_it));
                            password.setText("");
                        }
                    } else {
                        // Second stage: a match saves the PIN and moves on, while a mismatch
                        // clears the field but keeps firstPassword, so the user stays in
                        // confirmation; e.g. first 123456 then 123465 shows the mismatch toast,
                        // and typing 123456 again saves it.
                        if (firstPassword.equals(password.getText().toString())) {
                            SharedPreferencesStorage.setStringValue(activity, "PASSWORD", password.getText().toString());
                            Toast.makeText(activity, getString(R.string.password_successfully_set), Toast.LENGTH_SHORT).show();
                            // LOCK_TYPE is written as 0 alongside the PIN, before leaving for
                            // MainActivity.
                            SharedPreferencesStorage.setIntValue(activity, "LOCK_TYPE", 0);
                            killActivity();
                        } else {
                            password.setText("");
                            Toast.makeText(activity, getString(R.string.pin_not_match_please_try_again), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

    }

    private void chooseSecurityQuestion() {
        // setCancelable(false) stops Back or an outside tap from dismissing the dialog, so it
        // closes only through the OK checks or through Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        builder.setTitle(activity.getString(R.string.set_security_question));
        builder.setMessage(activity.getString(R.string.use_for_reset_password_when_you_are_forgot_password));
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.security_question_dialog, null);
        builder.setView(view);
        Spinner questionSpinner = (Spinner) view.findViewById(R.id.spinner_question);
        // One adapter instance both supplies the spinner rows and receives its selection events.
        questionAdapter = new QuestionAdapter();
        questionSpinner.setAdapter(questionAdapter);
        questionSpinner.setOnItemSelectedListener(questionAdapter);
        otherQuestionView = view.findViewById(R.id.other_question_layout);
        final EditText questionTxt = (EditText) view.findViewById(R.id.security_question);
        final EditText answerTxt = (EditText) view.findViewById(R.id.security_answer);

        // Real handling is attached after show() so the dialog stays open on invalid input
        builder.setPositiveButton(
                activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel abandons setup entirely: it closes the dialog, finishes this activity and
                // opens the device home screen in a new cleared task, so no question, answer or
                // PIN is saved.
                dialog.cancel();
                SetSecurityQuestionActivity.this.finish();
                Intent startHomeScreen = new Intent(Intent.ACTION_MAIN);
                startHomeScreen.addCategory(Intent.CATEGORY_HOME);
                startHomeScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SetSecurityQuestionActivity.this.startActivity(startHomeScreen);
                SetSecurityQuestionActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The custom question is required only while the "other" field is visible, and the answer
        // is always required; either failure shows a toast and leaves the dialog open.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if EditText is empty, if not dismiss dialog
                if (otherQuestionView.getVisibility() == View.VISIBLE && questionTxt.getText().toString().trim().length() == 0) {
                    Toast.makeText(activity, getString(R.string.please_fill_in_the_security_question), Toast.LENGTH_SHORT).show();

                } else if (answerTxt.getText().toString().trim().length() == 0) {
                    Toast.makeText(activity, getString(R.string.please_fill_in_the_security_answer), Toast.LENGTH_SHORT).show();
                } else {
                    // With the custom field visible the trimmed typed question is saved, otherwise
                    // the spinner text in selectedQuestion; e.g. choosing "other" and typing "
                    // First car? " stores "First car?". The answer is always saved trimmed.
                    if (otherQuestionView.getVisibility() == View.VISIBLE && questionTxt.getText().toString() != null && questionTxt.getText().toString().trim().length() > 0) {
                        SharedPreferencesStorage.setStringValue(activity, "SECURITY_QUESTION", questionTxt.getText().toString().trim());
                    }else {
                        SharedPreferencesStorage.setStringValue(activity, "SECURITY_QUESTION", selectedQuestion);
                    }
                    SharedPreferencesStorage.setStringValue(activity, "SECURITY_ANSWER", answerTxt.getText().toString().trim());
                    // The dialog closes only after both values are written, leaving the keypad for
                    // the PIN stage.
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Serves the question list to the spinner and reacts to selection by writing selectedQuestion
     * and toggling otherQuestionView of the enclosing activity, so it must be created after those
     * fields are set.
     */
    public class QuestionAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private LayoutInflater mLayoutInflater;

        public QuestionAdapter() {
            mLayoutInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return questionJsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, after printing the stack trace, if the index lookup throws a
            // JSONException.
            Object obj = null;
            try {
                obj = questionJsonArray.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;

        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates question_item only otherwise;
            // this is the view shown in the collapsed spinner.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.question_item, null);
            }
            try {
                TextView securityView = (TextView) convertView.findViewById(R.id.security_question);
                String securityQuestion  = (String) questionJsonArray.get(position);
                securityView.setText(securityQuestion);

            } catch (JSONException e) {
            e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Rows of the opened drop-down list use question_item_drop instead, with the same
            // reuse rule as getView.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.question_item_drop, null);
            }

            try {
                TextView securityView = (TextView) convertView.findViewById(R.id.security_question);
                String securityQuestion  = (String) questionJsonArray.get(position);
                securityView.setText(securityQuestion);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            try {
                if(selectedQuestion.length()==0) {
                    selectedQuestion = (String) questionJsonArray.get(0);
                }
                // The spinner also reports its initial position 0 here once laid out, which fills
                // selectedQuestion before the user makes any choice.
                selectedQuestion = (String) questionJsonArray.get(position);
                // Matching the "other" string, ignoring case, shows the custom question field; any
                // other choice hides it, which also makes the save step use selectedQuestion.
                if (selectedQuestion.equalsIgnoreCase(getString(R.string.other))) {
                    otherQuestionView.setVisibility(View.VISIBLE);
                } else {
                    otherQuestionView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

}
