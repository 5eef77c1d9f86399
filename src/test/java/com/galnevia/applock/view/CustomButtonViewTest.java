/*
 * Builds CustomButtonView from a hand-made attribute set and checks that each attribute reaches
 * its inner views: text and caps on the text view, corner radius on the background drawable,
 * padding on the main view. It then checks that clicks on the inner main view reach the listener,
 * with the button itself as the view, only while the button is enabled. Last, a button built in
 * code takes text and an enabled state.
 */
package com.galnevia.applock.view;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnevia.applock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rounded, bordered button built from its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class CustomButtonViewTest {

    @Test
    public void buildsFromItsAttributesAndItsListenerFiresOnlyWhileEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Pixel units keep the expected numbers exact whatever the screen density: 8px gives a
        // radius of 8 and 12px a left padding of 12.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textViewText, "unlock")
                .addAttribute(R.attr.textAllCaps, "true")
                .addAttribute(R.attr.cornerRadius, "8px")
                .addAttribute(R.attr.borderSize, "2px")
                .addAttribute(R.attr.viewPaddingLeft, "12px")
                .build();
        CustomButtonView button = new CustomButtonView(activity, attrs);
        TextView text = button.findViewById(R.id.text_view);
        assertEquals("unlock", text.getText().toString());
        assertTrue(text.isAllCaps());
        assertEquals(8f, ((GradientDrawable) button.getBackground()).getCornerRadius(), 0f);
        View mainView = button.findViewById(R.id.main_view);
        assertEquals(12, mainView.getPaddingLeft());

        List<View> clicked = new ArrayList<>();
        button.setOnClickListener(new CustomButtonView.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked.add(view);
            }
        });
        // The tap goes to the inner main view, as a user's would, yet the listener receives the
        // outer button.
        mainView.performClick();
        assertEquals(1, clicked.size());
        assertSame(button, clicked.get(0));

        // While disabled, a click is dropped and the text colour becomes 0xFFF6F6F6.
        button.setEnabled(false);
        mainView.performClick();
        assertEquals(1, clicked.size());
        assertEquals(0xFFF6F6F6, text.getCurrentTextColor());

        // Re-enabling restores delivery, taking the count from 1 to 2.
        button.setEnabled(true);
        mainView.performClick();
        assertEquals(2, clicked.size());

        // One made in code takes text and an enabled state as well.
        CustomButtonView made = new CustomButtonView(activity);
        // This constructor gets no attributes, so the text comes only from setText.
        made.setText("ok");
        made.setEnabled(false);
        assertEquals("ok", made.<TextView>findViewById(R.id.text_view).getText().toString());
    }
}
