/*
 * Records a new unlock pattern by having it drawn on two grids in turn and makes pattern the
 * active lock type. The first grid's listener checks the drawing's length and, when the drawing is
 * accepted, keeps it in correctPattern and swaps to the confirm grid. The confirm listener
 * compares against that value. It either saves PATTERN_PWD and LOCK_TYPE and closes, or sends the
 * user back to the first grid.
 */
package com.galnevia.applock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.amnix.materiallockview.MaterialLockView;
import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;

import java.util.List;

public class SetPatternLockActivity extends AppCompatActivity{

    private MaterialLockView materialLockView, materialLockViewConfirm;
    /**
     * correctPattern is the state shared between the two listeners; empty start values keep the
     * equals() call off null.
     */
    private String correctPattern, correctPatternConfirm;
    private View patternLayout, patternConfirmLayout;
    private SetPatternLockActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern_lock);
        activity = this;
        correctPattern = new String();
        correctPatternConfirm = new String();

        patternLayout = findViewById(R.id.pattern_layout);
        patternConfirmLayout = findViewById(R.id.pattern_confirm_layout);
        materialLockView = (MaterialLockView) findViewById(R.id.pattern);
        materialLockViewConfirm = (MaterialLockView) findViewById(R.id.pattern_confirm);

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
                // Length 0 and lengths 1 to 3 are refused with different messages and the grid is
                // cleared; e.g. a drawing whose string has length 4 is accepted, cleared from this
                // grid, and the confirm grid is shown.
                correctPattern = SimplePattern;
                if (correctPattern.length() == 0){
                    Toast.makeText(SetPatternLockActivity.this.activity, SetPatternLockActivity.this.getString(R.string.please_draw_pattern), Toast.LENGTH_SHORT).show();
                    materialLockView.clearPattern();
                }else if (correctPattern.length() < 3 || correctPattern.length() == 3){
                    Toast.makeText(SetPatternLockActivity.this.activity, SetPatternLockActivity.this.getString(R.string.failed_to_draw_pattern_please_try_again), Toast.LENGTH_LONG).show();
                    materialLockView.clearPattern();
                }else if (correctPattern.length() > 3){
                    materialLockView.clearPattern();
                    patternLayout.setVisibility(View.GONE);
                    patternConfirmLayout.setVisibility(View.VISIBLE);
                }

                super.onPatternDetected(pattern, SimplePattern);
            }
        });
        materialLockViewConfirm.setOnPatternListener(new MaterialLockView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String SimplePattern1) {
                correctPatternConfirm = SimplePattern1;
                // Only an exact string match saves; on a mismatch the confirm grid is cleared and
                // the first grid returns, and the next first drawing replaces correctPattern.
                if (correctPatternConfirm.equals(correctPattern)){
                    SharedPreferencesStorage.setStringValue(activity, "PATTERN_PWD", correctPatternConfirm);
                    // 1 = pattern lock
                    SharedPreferencesStorage.setIntValue(activity, "LOCK_TYPE", 1);
                    killActivity();
                }else{
                    Toast.makeText(SetPatternLockActivity.this.activity, SetPatternLockActivity.this.getString(R.string.pattern_not_match_please_try_again), Toast.LENGTH_SHORT).show();
                    materialLockViewConfirm.clearPattern();
                    patternConfirmLayout.setVisibility(View.GONE);
                    patternLayout.setVisibility(View.VISIBLE);
                }
                // Passes the event on to the library's base handler after the local handling.
                super.onPatternDetected(pattern, SimplePattern1);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes without saving, with the same fade exit.
        killActivity();
    }

    /**
     * Called from back press and a successful save; finish() precedes overridePendingTransition so
     * the fade applies to this exit.
     */
    private void killActivity() {
        this.finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
