/*
 * Covers a locked app with a fake "has stopped" dialog that names the app passed in the intent
 * extras. onCreate reads the package and app names, then a background thread waits 500 ms and
 * builds the dialog on the UI thread unless the activity is already finishing. A plain tap on OK,
 * like the back button, sends the user to the home screen and drops this task. A long press
 * instead closes this screen and opens LockScreenActivity in a fresh task, passing the package
 * name on.
 */
package com.galnevia.applock.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galnevia.applock.R;

public class FakeMessageActivity extends AppCompatActivity {
    /**
     * Package of the covered app, forwarded to LockScreenActivity only on a long press of OK. It
     * stays null when the intent has no PACKAGE_NAME extra.
     */
    private String packageName;
    /**
     * Name shown in the fake message. If the APP_NAME extra is missing it stays null, and string
     * concatenation prints it as "null".
     */
    private String appName;
    private FakeMessageActivity activity;
    private AlertDialog dialog;
    private View btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_message);

        this.activity = this;

        if (getIntent().hasExtra("PACKAGE_NAME")) {
            this.packageName = getIntent().getStringExtra("PACKAGE_NAME");
        }

        if (getIntent().hasExtra("APP_NAME")) {
            this.appName = getIntent().getStringExtra("APP_NAME");
        }

        // Waits 500 ms off the main thread, then builds the dialog on the UI thread, unless the
        // user has left meanwhile.
        Thread thread  = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the dialog if the user left during the delay, since showing a
                            // dialog on a finishing activity can fail.
                            if (!activity.isFinishing()) {
                                fakeMessageDialog();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupted sleep means the dialog is never shown, and the screen stays
                    // empty until the user presses back.
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    @Override
    public void onBackPressed() {
        this.killActivity();
    }

    /**
     * Launches the home screen first, then ends this activity. On Lollipop and later,
     * finishAndRemoveTask also removes the task from recents, so the fake screen can't be reopened
     * from there.
     */
    private void killActivity() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.finishAndRemoveTask();
        } else {
            FakeMessageActivity.this.finish();
        }
    }

    private void fakeMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.MyDialogTheme);
        // Back presses and touches outside the dialog don't close it, so the OK button is the only
        // way out.
        builder.setCancelable(false);
        View v = activity.getLayoutInflater().inflate(R.layout.fake_message_dialog, null);
        builder.setView(v);
        TextView txtFakeMessage = (TextView) v.findViewById(R.id.fake_message);
        // Builds the message as the two string resources with the app name between them, each part
        // separated by a single space.
        txtFakeMessage.setText(FakeMessageActivity.this.getString(R.string.unfortunately) + " " + FakeMessageActivity.this.appName  + " " + FakeMessageActivity.this.getString(R.string.has_stopped));
        this.btnOk = v.findViewById(R.id.btn_ok);

        this.dialog = builder.create();
        this.dialog.show();

        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("-----onC=========");
                FakeMessageActivity.this.dialog.dismiss();
                FakeMessageActivity.this.killActivity();
            }
        });

        // Returning true consumes the long press, so the plain click handler doesn't also run and
        // send the user home.
        this.btnOk.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                System.out.println("-----onLongC=========");
                FakeMessageActivity.this.dialog.dismiss();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FakeMessageActivity.this.finishAndRemoveTask();
                } else {
                    FakeMessageActivity.this.finish();
                }

                Intent intent = new Intent(FakeMessageActivity.this.getApplicationContext(), LockScreenActivity.class);
                intent.putExtra("PACKAGE_NAME",FakeMessageActivity.this.packageName);
                // NEW_TASK is needed because the intent starts from the application context, and
                // CLEAR_TASK gives the lock screen a fresh task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                FakeMessageActivity.this.startActivity(intent);

                overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );

                return true;
            }
        });
    }
}
