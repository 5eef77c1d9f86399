/*
 * A button-like layout built from custom XML attributes. Each constructor first inflates
 * custom_button_view into itself as child 0. It then reads padding, colours, border, corner
 * radius, text and flags, draws a rounded, stroked GradientDrawable as its background, and pushes
 * padding and text into the inner main_view and text_view. setEnabled runs last, since it needs
 * those views and the background. While enabled, it forwards clicks on main_view to a listener of
 * the nested OnClickListener type and passes this button rather than the inner view.
 */
package com.galnevia.applock.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnevia.applock.R;

public class CustomButtonView extends RelativeLayout{
    private Context context;
    /**
     * The inflated main_view. It gets the padding and the real click handler, so its padded area
     * is what responds to taps.
     */
    private View clickableView;
    private TextView textView;
    /**
     * Sizes come from getDimensionPixelSize, so they are pixels. Colours are packed ARGB ints.
     */
    private int paddingLeft,paddingTop,paddingRight,paddingBottom,padding,backgroundColor,borderColor,borderSize,cornerRadius,textSize;
    /**
     * Kept so the anonymous click handler can hand the outer button to the listener, because
     * inside that handler "this" is the handler itself.
     */
    private CustomButtonView customButtonView=this;
    /**
     * Read only when a click happens, so setting it before or after enabling both work.
     */
    private CustomButtonView.OnClickListener onclickListener;
    /**
     * Only the values read at construction; later setEnabled calls do not update this field, so
     * isEnabled() gives the current state.
     */
    private boolean enabled,textAllCaps;
    public CustomButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        // Must come before the attribute handling, because the steps below reach main_view and
        // text_view through getChildAt(0).
        initView();
        TypedArray styledAttributes = this.context.obtainStyledAttributes(attrs, R.styleable.CustomButtonView);
        String text=styledAttributes.getString(R.styleable.CustomButtonView_textViewText);
        paddingLeft=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingLeft,0);
        paddingTop=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingTop,0);
        paddingRight=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingRight,0);
        paddingBottom=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingBottom,0);
        padding=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPadding, 0);
        // As with android:padding, a general padding applies to every side.
        if(padding>0){
            // Overrides rather than adds. For example, viewPaddingLeft 4px with viewPadding 8px
            // gives 8px on all four sides, while a missing or zero viewPadding keeps the per-side
            // values.
            paddingLeft=paddingTop=paddingRight=paddingBottom=padding;
        }
        backgroundColor=styledAttributes.getColor(R.styleable.CustomButtonView_backgroundColor, Color.WHITE);
        borderColor=styledAttributes.getColor(R.styleable.CustomButtonView_borderColor, Color.WHITE);
        borderSize=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_borderSize,0);
        cornerRadius=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_cornerRadius,0);
        textSize=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_textSize,0);
        enabled=styledAttributes.getBoolean(R.styleable.CustomButtonView_enabled,true);
        textAllCaps=styledAttributes.getBoolean(R.styleable.CustomButtonView_textAllCaps,false);
        // All attribute reads must finish before this, since a recycled TypedArray must not be
        // used again.
        styledAttributes.recycle();
        // To make Background
        GradientDrawable bg=new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(cornerRadius);
        bg.setStroke(borderSize, borderColor);
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bg);
        }else{
            setBackgroundDrawable(bg);
        }
        //To make padding
        clickableView =  getChildAt(0).findViewById(R.id.main_view);
        clickableView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // To make Text
        textView=(TextView)getChildAt(0).findViewById(R.id.text_view);
        textView.setText(text);
        textView.setAllCaps(textAllCaps);
        // A missing textSize reads as 0 and keeps the layout's own size. The value is already
        // pixels, so COMPLEX_UNIT_PX stops it from being scaled again.
        if(textSize>0){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // Enabled
        setEnabled(enabled);
    }
    /**
     * Same steps as the three-argument constructor, without a default style passed to the
     * superclass.
     */
    public CustomButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initView();
        TypedArray styledAttributes = this.context.obtainStyledAttributes(attrs, R.styleable.CustomButtonView);
        String text=styledAttributes.getString(R.styleable.CustomButtonView_textViewText);
        paddingLeft=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingLeft,0);
        paddingTop=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingTop,0);
        paddingRight=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingRight,0);
        paddingBottom=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPaddingBottom,0);
        padding=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_viewPadding, 0);
        // As with android:padding, a general padding applies to every side.
        if(padding>0){
            paddingLeft=paddingTop=paddingRight=paddingBottom=padding;
        }
        backgroundColor=styledAttributes.getColor(R.styleable.CustomButtonView_backgroundColor, Color.WHITE);
        borderColor=styledAttributes.getColor(R.styleable.CustomButtonView_borderColor, Color.WHITE);
        borderSize=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_borderSize,0);
        cornerRadius=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_cornerRadius,0);
        textSize=styledAttributes.getDimensionPixelSize(R.styleable.CustomButtonView_textSize,0);
        enabled=styledAttributes.getBoolean(R.styleable.CustomButtonView_enabled,true);
        textAllCaps=styledAttributes.getBoolean(R.styleable.CustomButtonView_textAllCaps,false);
        styledAttributes.recycle();
        // To make Background
        GradientDrawable bg=new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(cornerRadius);
        bg.setStroke(borderSize, borderColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bg);
        }else{
            setBackgroundDrawable(bg);
        }
        //To make padding
        clickableView =  getChildAt(0).findViewById(R.id.main_view);
        clickableView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // To make Text
        textView=(TextView)getChildAt(0).findViewById(R.id.text_view);
        textView.setText(text);
        textView.setAllCaps(textAllCaps);
        if(textSize>0){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // Enabled
        setEnabled(enabled);
    }
    /**
     * A button made in code gets the same defaults as one inflated without attributes.
     */
    public CustomButtonView(Context context) {
        this(context, null);
    }

    /**
     * Inflated with no parent, so the layout root's layout_ attributes are dropped and addView
     * gives it default params. It becomes child 0, which the constructors rely on.
     */
    private void initView() {
        View rootView=inflate(context, R.layout.custom_button_view, null);
        this.addView(rootView);

    }

    /**
     * Only stores the listener; it fires from main_view's handler while enabled. This overload
     * takes the nested interface, so a View.OnClickListener argument goes to the inherited View
     * method instead.
     */
    public void setOnClickListener(CustomButtonView.OnClickListener onclickListener) {
        this.onclickListener=onclickListener;
    }
    public interface OnClickListener{
        void onClick(View view);
    }
    public void setText(String text){
        this.textView.setText(text);
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(isEnabled()){
            this.textView.setTextColor(Color.WHITE);
            this.getBackground().setAlpha(255);
            // Each enabled call installs a fresh handler that replaces the previous one.
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The null check lets the button be enabled before any listener is set.
                    if (onclickListener!= null) onclickListener.onClick(customButtonView);
                }
            });
        }else{
            this.textView.setTextColor(0xFFF6F6F6);
            this.getBackground().setAlpha(200);
            clickableView.setOnClickListener(null);
        }
    }
}
