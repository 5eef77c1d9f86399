/*
 * Shows a full-screen translucent overlay holding an instruction picture, and removes it when the
 * user touches outside its popup area. onCreate inflates the layout, picks the picture by locale
 * and adds the view through WindowManager. The touch listener and the static removeView share the
 * static window manager, view and isShow flag, so other code can dismiss the overlay without a
 * reference to the service.
 */
package com.galnevia.applock.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnevia.applock.R;

import java.util.Locale;

public class FloatingWindowService extends Service {

    /**
     * Static so that the static removeView can reach the manager and view set by the latest
     * onCreate.
     */
    private static WindowManager windowManager;
    private static View view;
    /**
     * True from onCreate until the first removeView, so the same view is never removed twice.
     */
    private static boolean isShow = false;

    private LinearLayout linearLayout;

    public FloatingWindowService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the overlay lives only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        linearLayout = new LinearLayout(this);
        isShow = true;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setBackgroundColor(Color.argb(66, 255, 0, 0));
        linearLayout.setLayoutParams(layoutParams);
        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.settings_popup_window, null);

        ImageView imgSettingInstruction = (ImageView) view.findViewById(R.id.img_settings_instruction);
        // A default locale language of "zh" picks the Chinese sample picture, and every other
        // language gets the English one.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            imgSettingInstruction.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.settings_sample_zh));
        } else {
            imgSettingInstruction.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.settings_sample_en));
        }

        final View popupWindowView = view.findViewById(R.id.popup_window);
        view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch whose point lies outside the popup's visible rectangle dismisses the
                // overlay and stops the service, while touches inside leave it up. Returning false
                // leaves the event unconsumed.
                int x = (int)event.getX();
                int y = (int)event.getY();
                Rect rect = new Rect();
                popupWindowView.getGlobalVisibleRect(rect);
                if (!rect.contains(x, y)) {
                    removeView();
                    stopSelf();
                }
                return false;
            }
        });

        // TYPE_PHONE floats the view above other apps, and FLAG_NOT_FOCUSABLE keeps key input
        // going to the window beneath.
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        parameters.x = 0;
        parameters.y = 0;
        parameters.gravity = Gravity.CENTER;

        windowManager.addView(view, parameters);
    }

    public static void removeView() {
        if(isShow && view != null) {
            windowManager.removeView(view);
            isShow = false;
        }
    }
}
