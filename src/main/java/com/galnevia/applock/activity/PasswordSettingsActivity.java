/*
 * Shows and edits the app-lock settings. Each value is read from SharedPreferencesStorage under a
 * string key and written back as soon as its control changes. onCreate and onResume draw the
 * stored lock behaviour and lock type. The switches, the hint field and the lock-behaviour radio
 * buttons all feed the activity's shared onCheckedChanged and afterTextChanged handlers. Row
 * clicks go through onClick to three dialogs or to the wallpaper and fake-message screens. The
 * security-question dialog works with the inner QuestionAdapter, and the two share the question
 * list, the chosen question and the custom-question row through activity fields.
 */
package com.galnevia.applock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own listener for these interfaces. One onCheckedChanged serves every switch
 * and radio button, told apart by view id, and one onClick serves every settings row, told apart
 * by view identity.
 */
public class PasswordSettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,TextWatcher {

    /**
     * Alias of this, used as the Context in storage calls and inside anonymous listeners, where
     * this would mean the listener itself.
     */
    private PasswordSettingsActivity activity;
    private View patternSettingsLayout,pinSettingsLayout,changeWallpaperLayout,fakeMessageLayout;
    private TextView selectedLockType,selectedLockBehaviour;
    private ImageView imgLockType;
    private Switch stealthModeSwitch,fingerprintSwitch,vibrateSwitch;
    private EditText pwdHint;
    private FingerprintManager fingerprintManager;
    private View lockBehaviourLayout,lockTypeLayout,forgotPwdLayout,fingerprintLayout;
    private boolean userIsInteracting;
    /**
     * Question strings in display order. The last entry is the Other label, and selecting it
     * reveals the custom-question field.
     */
    private JSONArray questionJsonArray;
    private QuestionAdapter questionAdapter;
    /**
     * Custom-question row of the most recently opened security dialog. It is replaced each time
     * that dialog opens, and QuestionAdapter.onItemSelected shows or hides it.
     */
    private View otherQuestionView;
    /**
     * Text of the spinner's current choice, starting empty. It is stored as the question whenever
     * the custom row is hidden.
     */
    private String selectedQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_settings);
        // Keeps the keyboard closed on entry even though the hint field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        activity = PasswordSettingsActivity.this;
        userIsInteracting = false;
        selectedQuestion = new String();
        // Built here rather than in the adapter because chooseSecurityQuestion creates a new
        // adapter each time, while the list stays the same.
        questionJsonArray=new JSONArray();
        questionJsonArray.put(getString(R.string.what_was_your_childhood_nickname));
        questionJsonArray.put(getString(R.string.what_is_the_name_of_your_favourite_pet));
        questionJsonArray.put(getString(R.string.name_of_primary_school_did_you_attend));
        questionJsonArray.put(getString(R.string.in_what_city_was_your_first_full_time_job));
        questionJsonArray.put(getString(R.string.what_is_your_favourite_movie));
        questionJsonArray.put(getString(R.string.who_is_your_favourite_actor_musician_or_artist));
        questionJsonArray.put(getString(R.string.other));

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView toolbarTitleTv = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTv.setText(getString(R.string.lock_settings));

        lockBehaviourLayout = findViewById(R.id.lock_time_layout);
        lockBehaviourLayout.setOnClickListener(this);

        lockTypeLayout = findViewById(R.id.lock_type_selected_layout);
        lockTypeLayout.setOnClickListener(this);

        pinSettingsLayout = findViewById(R.id.pin_settings_layout);
        patternSettingsLayout = findViewById(R.id.pattern_settings_layout);

        forgotPwdLayout = findViewById(R.id.forgot_pwd_selected_layout);
        forgotPwdLayout.setOnClickListener(this);

        changeWallpaperLayout = findViewById(R.id.change_wallpaper_layout);
        changeWallpaperLayout.setOnClickListener(this);

        fingerprintLayout=findViewById(R.id.fingerprint_layout);

        fakeMessageLayout=findViewById(R.id.fake_message_layout);
        fakeMessageLayout.setOnClickListener(this);

        selectedLockBehaviour = (TextView)findViewById(R.id.selected_lock_behaviour);
        selectedLockType = (TextView)findViewById(R.id.selected_lock_type);
        imgLockType=(ImageView)findViewById(R.id.img_lock_type);
        pwdHint=(EditText)findViewById(R.id.pwd_hint);

        // The stored hint is loaded before the watcher is attached, so this setText does not write
        // the same value straight back to storage.
        pwdHint.setText(SharedPreferencesStorage.getStringValue(activity,"PASSWORD_HINT"));
        pwdHint.addTextChangedListener(this);

        stealthModeSwitch = (Switch)findViewById(R.id.switch_stealth_mode);
        stealthModeSwitch.setOnCheckedChangeListener(this);

        fingerprintSwitch = (Switch)findViewById(R.id.switch_fingerprint);

        vibrateSwitch = (Switch)findViewById(R.id.switch_vibrate);
        vibrateSwitch.setOnCheckedChangeListener(this);

        // The listeners are already attached, so these setChecked calls fire onCheckedChanged when
        // the stored value is true. That only rewrites the same value.
        stealthModeSwitch.setChecked(SharedPreferencesStorage.getBooleanValue(activity,"STEALTH_MODE"));
        vibrateSwitch.setChecked(SharedPreferencesStorage.getBooleanValue(activity,"TOUCH_VIBRATE"));

        // FingerprintManager needs API 23 (M). On older devices, or without a sensor, the row is
        // hidden and the switch never gets a listener, so FINGERPRINT_LOCK keeps whatever is
        // stored.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if(!fingerprintManager.isHardwareDetected()){
                fingerprintLayout.setVisibility(View.GONE);
            }else{
                fingerprintSwitch.setOnCheckedChangeListener(this);
                fingerprintSwitch.setChecked(SharedPreferencesStorage.getBooleanValue(activity,"FINGERPRINT_LOCK"));
            }

        }else{
            fingerprintLayout.setVisibility(View.GONE);
        }


        // Stored codes are 0 for main screen and screen off, 1 for main screen only, and 2 for
        // screen off only. The same codes are used in onCheckedChanged and the behaviour dialog;
        // any other value keeps the layout's default text.
        switch (SharedPreferencesStorage.getIntValue(activity,"LOCK_BEHAVIOUR")){
            case 0:
                selectedLockBehaviour.setText(getString(R.string.lock_when_at_main_screen_and_screen_off));
                break;
            case 1:
                selectedLockBehaviour.setText(getString(R.string.lock_when_at_main_screen));
                break;
            case 2:
                selectedLockBehaviour.setText(getString(R.string.lock_when_screen_off));
                break;
        }

        // 0 means PIN and 1 means pattern. The matching settings section is shown and the other is
        // hidden.
        switch (SharedPreferencesStorage.getIntValue(activity,"LOCK_TYPE")){
            case 0:
                selectedLockType.setText(getString(R.string.pin_lock));
                imgLockType.setImageResource(R.drawable.ic_pin_lock);
                pinSettingsLayout.setVisibility(View.VISIBLE);
                patternSettingsLayout.setVisibility(View.GONE);
                break;
            case 1:
                selectedLockType.setText(getString(R.string.pattern_lock));
                imgLockType.setImageResource(R.drawable.ic_pattern_lock);
                pinSettingsLayout.setVisibility(View.GONE);
                patternSettingsLayout.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    protected void onResume() {

        // Repeats the lock-type drawing from onCreate, so the label, icon and sections match the
        // stored value whenever this screen comes back to the front, such as after the PIN or
        // pattern setup screens opened by chooseLockTypeDialog.
        switch (SharedPreferencesStorage.getIntValue(activity,"LOCK_TYPE")){
            case 0:
                selectedLockType.setText(getString(R.string.pin_lock));
                imgLockType.setImageResource(R.drawable.ic_pin_lock);
                pinSettingsLayout.setVisibility(View.VISIBLE);
                patternSettingsLayout.setVisibility(View.GONE);
                break;
            case 1:
                selectedLockType.setText(getString(R.string.pattern_lock));
                imgLockType.setImageResource(R.drawable.ic_pattern_lock);
                pinSettingsLayout.setVisibility(View.GONE);
                patternSettingsLayout.setVisibility(View.VISIBLE);
                break;
        }

        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userIsInteracting = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is consumed. Every other item returns false and is left to
        // default handling.
        boolean valReturn = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                killActivity();
                valReturn = true;
                break;
        }
        return valReturn;
    }

    @Override
    public void onBackPressed() {
        killActivity();
    }

    /**
     * Shared by the up arrow and the back key, so both close with the same fade instead of the
     * default transition.
     */
    private void killActivity() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    /**
     * Uses this activity's input service but the window token of the activity passed in. The
     * security dialog passes this activity.
     */
    public void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);

    }
    /**
     * Writes each change straight to storage. Switches store both states. The three lock-behaviour
     * radio buttons act only when checked, storing their code and updating the row label. Their
     * group also fires this with false for the button it unchecks, which falls through here
     * without effect. The lock-type radio ids are not matched, so checking them writes nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            switch (buttonView.getId()){
                case R.id.switch_stealth_mode:
                    SharedPreferencesStorage.setBooleanValue(activity,"STEALTH_MODE",true);
                    break;
                case R.id.switch_fingerprint:
                    SharedPreferencesStorage.setBooleanValue(activity,"FINGERPRINT_LOCK",true);
                    break;
                case R.id.switch_vibrate:
                    SharedPreferencesStorage.setBooleanValue(activity,"TOUCH_VIBRATE",true);
                    break;
                case R.id.radio_main_screen_lock:
                    SharedPreferencesStorage.setIntValue(activity,"LOCK_BEHAVIOUR",1);
                    selectedLockBehaviour.setText(getString(R.string.lock_when_at_main_screen));
                    break;
                case R.id.radio_screen_off_lock:
                    SharedPreferencesStorage.setIntValue(activity,"LOCK_BEHAVIOUR",2);
                    selectedLockBehaviour.setText(getString(R.string.lock_when_screen_off));
                    break;
                case R.id.radio_main_and_screen:
                    SharedPreferencesStorage.setIntValue(activity,"LOCK_BEHAVIOUR",0);
                    selectedLockBehaviour.setText(getString(R.string.lock_when_at_main_screen_and_screen_off));
                    break;
            }
        }else if(!isChecked){
            switch (buttonView.getId()){
                case R.id.switch_stealth_mode:
                    SharedPreferencesStorage.setBooleanValue(activity,"STEALTH_MODE",false);
                    break;
                case R.id.switch_fingerprint:
                    SharedPreferencesStorage.setBooleanValue(activity,"FINGERPRINT_LOCK",false);
                    break;
                case R.id.switch_vibrate:
                    SharedPreferencesStorage.setBooleanValue(activity,"TOUCH_VIBRATE",false);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Compares against the stored row views by reference; a click from any other view does
        // nothing.
        if(v==lockBehaviourLayout){
            chooseLockBehaviourDialog();
        }else if(v==lockTypeLayout){
            chooseLockTypeDialog();
        }else if(v==forgotPwdLayout){
            chooseSecurityQuestion();
        }else if(v==changeWallpaperLayout){
            Intent chooseIntent=new Intent(activity,ChooseWallpaperActivity.class);
            startActivity(chooseIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }else if(v==fakeMessageLayout){
            Intent fakeLockIntent=new Intent(activity,FakeMessageSettingsActivity.class);
            startActivity(fakeLockIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
    /**
     * Opens the lock-behaviour picker. Because the radio buttons report to onCheckedChanged, every
     * check is saved and shown immediately. OK confirms the current choice, and Cancel restores
     * the choice that was stored when the dialog opened.
     */
    private void chooseLockBehaviourDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.MyDialogTheme);
        builder.setTitle(activity.getString(R.string.lock_behaviour));
        // Back presses and outside touches cannot close the dialog, so it ends only through OK or
        // Cancel.
        builder.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.lock_behaviour_dialog, null);
        builder.setView(view);

        final RadioButton radioMainAndScreenOff = (RadioButton)view.findViewById(R.id.radio_main_and_screen);
        radioMainAndScreenOff.setOnCheckedChangeListener(this);
        final RadioButton radioMain = (RadioButton)view.findViewById(R.id.radio_main_screen_lock);
        radioMain.setOnCheckedChangeListener(this);
        final RadioButton radioScreenOff = (RadioButton)view.findViewById(R.id.radio_screen_off_lock);
        radioScreenOff.setOnCheckedChangeListener(this);

        // Preselecting the stored code fires onCheckedChanged, which rewrites the same code and
        // label. A code outside 0 to 2 leaves nothing checked.
        switch (SharedPreferencesStorage.getIntValue(activity,"LOCK_BEHAVIOUR")){
            case 0:
                radioMainAndScreenOff.setChecked(true);
                break;
            case 1:
                radioMain.setChecked(true);
                break;
            case 2:
                radioScreenOff.setChecked(true);
                break;
        }
        // Each check saves its behaviour at once, so Cancel checks the stored one again.
        final int storedCheckedId = ((RadioGroup)view).getCheckedRadioButtonId();

        // An empty listener is needed so the builder creates the OK button. Its real handler is
        // attached after show().
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((RadioButton)view.findViewById(storedCheckedId)).setChecked(true);
                dialog.cancel();  // close the dialog
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Replacing the button's click listener after show() stops AlertDialog from dismissing
        // automatically on OK. The handler closes the dialog itself only when a choice is checked.
        final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // For example, with Screen off checked, the other two buttons are unchecked,
                // LOCK_BEHAVIOUR is set to 2 and the dialog closes. With nothing checked, OK
                // leaves the dialog open.
                if(radioMainAndScreenOff.isChecked()){
                    radioMain.setChecked(false);
                    radioScreenOff.setChecked(false);
                    SharedPreferencesStorage.setIntValue(activity,"LOCK_BEHAVIOUR",0);
                    dialog.cancel();
                }else if(radioMain.isChecked()){
                    radioMainAndScreenOff.setChecked(false);
                    radioScreenOff.setChecked(false);
                    SharedPreferencesStorage.setIntValue(activity,"LOCK_BEHAVIOUR",1);
                    dialog.cancel();
                }else if(radioScreenOff.isChecked()){
                    radioMainAndScreenOff.setChecked(false);
                    radioMain.setChecked(false);
                    SharedPreferencesStorage.setIntValue(activity,"LOCK_BEHAVIOUR",2);
                    dialog.cancel();
                }

            }
        });

    }
    /**
     * Preselects the stored lock type. On OK it closes and opens the setup screen for the checked
     * type; it never writes LOCK_TYPE itself, and Cancel just closes.
     */
    private void chooseLockTypeDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.MyDialogTheme);
        builder.setTitle(activity.getString(R.string.lock_type));
        builder.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.lock_type_dialog, null);
        builder.setView(view);

        final RadioButton radioPin = (RadioButton)view.findViewById(R.id.radio_pin);
        radioPin.setOnCheckedChangeListener(this);
        final RadioButton radioPattern = (RadioButton)view.findViewById(R.id.radio_pattern);
        radioPattern.setOnCheckedChangeListener(this);

        switch (SharedPreferencesStorage.getIntValue(activity,"LOCK_TYPE")){
            case 0:
                radioPin.setChecked(true);
                break;
            case 1:
                radioPattern.setChecked(true);
                break;
        }

        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();  // close the dialog
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Set after show(), as in the behaviour dialog, so OK stays open when neither type is
        // checked.
        final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if(radioPin.isChecked()){
                    dialog.cancel();
                    // Uses this activity's startActivity, so onResume runs again when the setup
                    // screen finishes and redraws the lock type.
                    Intent pwdIntent = new Intent(activity,SetPasswordActivity.class);
                    startActivity(pwdIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }else if(radioPattern.isChecked()){
                    dialog.cancel();
                    Intent patternIntent = new Intent(activity,SetPatternLockActivity.class);
                    startActivity(patternIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Saves the whole hint after every edit, so clearing the field stores an empty string.
     */
    @Override
    public void afterTextChanged(Editable s) {

        SharedPreferencesStorage.setStringValue(activity,"PASSWORD_HINT",pwdHint.getText().toString());
    }

    /**
     * Asks for a recovery question and answer. The spinner picks a preset question, or Other to
     * reveal a free-text question field. OK validates both fields before storing SECURITY_QUESTION
     * and SECURITY_ANSWER, then hides the keyboard and closes.
     */
    private void chooseSecurityQuestion() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.MyDialogTheme);
        builder.setTitle(activity.getString(R.string.reset_password));
        builder.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.security_question_dialog, null);
        builder.setView(view);

        Spinner questionSpinner = (Spinner)view.findViewById(R.id.spinner_question);
        // A fresh adapter per dialog, which is also the spinner's selection listener, so
        // selections update selectedQuestion and the custom row.
        questionAdapter=new QuestionAdapter();
        questionSpinner.setAdapter(questionAdapter);
        questionSpinner.setOnItemSelectedListener(questionAdapter);

        // Assigned before the dialog is shown, because the adapter's onItemSelected reads this
        // field when the spinner reports its selection.
        otherQuestionView=view.findViewById(R.id.other_question_layout);
        final EditText questionTxt=(EditText)view.findViewById(R.id.security_question);
        final EditText answerTxt=(EditText)view.findViewById(R.id.security_answer);

        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();  // close the dialog
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Attached after show() so a failed check leaves the dialog open with its text intact.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Checks run in order: a blank custom question while Other is shown, then a blank
                // answer. Whitespace-only input counts as blank. For example, choosing Other with
                // question "  " shows the question toast even if the answer is filled.
                if(otherQuestionView.getVisibility()==View.VISIBLE&&questionTxt.getText().toString().trim().length()==0){
                    Toast.makeText(activity, getString(R.string.please_fill_in_the_security_question), Toast.LENGTH_SHORT).show();
                }else if(answerTxt.getText().toString().trim().length()==0){
                    Toast.makeText(activity, getString(R.string.please_fill_in_the_security_answer), Toast.LENGTH_SHORT).show();
                }else{

                    // When the custom row is visible, the earlier check guarantees non-blank text,
                    // so the trimmed custom question is stored. Otherwise the preset text in
                    // selectedQuestion is stored. For example, a preset question with answer " Rex
                    // " stores that question and "Rex".
                    if(otherQuestionView.getVisibility()==View.VISIBLE&&(questionTxt.getText().toString()!=null&&questionTxt.getText().toString().trim().length()>0)){
                        SharedPreferencesStorage.setStringValue(activity,"SECURITY_QUESTION",questionTxt.getText().toString().trim());
                    }else{
                        SharedPreferencesStorage.setStringValue(activity,"SECURITY_QUESTION",selectedQuestion);
                    }

                    SharedPreferencesStorage.setStringValue(activity,"SECURITY_ANSWER",answerTxt.getText().toString().trim());
                    // Called before cancel() so the keyboard raised by the dialog's fields does
                    // not stay open over the settings screen.
                    hideKeyboard(activity);
                    dialog.cancel();
                }

            }
        });

    }

    /**
     * Spinner adapter over questionJsonArray. It draws the closed spinner and the dropdown with
     * separate layouts, and it also records the user's choice into the activity's
     * selectedQuestion.
     */
    public class QuestionAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

        private LayoutInflater mLayoutInflater;

        public QuestionAdapter() {
            // Inflates from the outer activity.
            mLayoutInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return questionJsonArray.length();
        }

        /**
         * Returns null when JSONArray.get throws, for example for a position past the end.
         */
        @Override
        public Object getItem(int position) {
            Object obj=null;

            try {
                obj=questionJsonArray.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so selections are tracked by position only.
            return 0;
        }

        /**
         * Reuses convertView when given one and only replaces its text. A missing entry leaves the
         * old text in place after logging the exception.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.question_item, null);
            }

            try {
                TextView securityView=(TextView)convertView.findViewById(R.id.security_question);
                String securityQuestion=(String)questionJsonArray.get(position);
                securityView.setText(securityQuestion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;

        }

        /**
         * Same binding as getView, but with the dropdown row layout.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.question_item_drop, null);
            }

            try{
                TextView securityView=(TextView)convertView.findViewById(R.id.security_question);
                String securityQuestion=(String)questionJsonArray.get(position);
                securityView.setText(securityQuestion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Stores the chosen text and shows the custom-question row only for the Other entry. For
         * example, choosing the last position sets selectedQuestion to the Other label and makes
         * the row visible; choosing position 0 hides it.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            try {
                if(selectedQuestion.length()==0){
                    selectedQuestion=(String)questionJsonArray.get(0);
                }

                selectedQuestion=(String)questionJsonArray.get(position);
                // Matched by text against the Other string, ignoring case, not by position.
                if(selectedQuestion.equalsIgnoreCase(getString(R.string.other))){
                    otherQuestionView.setVisibility(View.VISIBLE);
                }else{
                    otherQuestionView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
