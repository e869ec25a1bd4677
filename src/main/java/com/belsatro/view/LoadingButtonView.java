/*
 * A button with a built-in spinner. It inflates a Button and a ProgressBar into a frame and reads
 * optional text, background and text size from the LoadingButtonView attributes. Text, background,
 * clickability and the click listener all go to the inner Button. startLoading blanks the text,
 * disables the button and shows the spinner, and stopLoading restores the stored text. Both post
 * to the main looper, so callers on any thread are served in the order they posted.
 */
package com.belsatro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.engiollc.belsatro.R;

public class LoadingButtonView extends FrameLayout {

    /**
     * stopLoading restores this text. setText keeps it current, so a label changed during loading
     * comes back afterwards.
     */
    public String buttonText;
    public ProgressBar progressBar;
    public Button button;

    public LoadingButtonView(Context context) {
        this(context, null);
    }

    public LoadingButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LoadingButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater.from(context).inflate(R.layout.loading_button_view, this, true);
        // No default style is applied. Each attribute is optional.
        final TypedArray a = context.obtainStyledAttributes(attrs, com.belsatro.R.styleable.LoadingButtonView, 0, 0);

        buttonText = a.getString(com.belsatro.R.styleable.LoadingButtonView_buttonText);
        button = findViewById(R.id.loading_button);

        // -1 marks an absent attribute for both background and text size, so only values set in
        // XML override the inflated layout.
        int background = a.getResourceId(com.belsatro.R.styleable.LoadingButtonView_buttonBackground, -1);
        if (background != -1) {
            button.setBackgroundResource(background);
        }

        int textSize = a.getDimensionPixelSize(com.belsatro.R.styleable.LoadingButtonView_buttonTextSize, -1);
        if (textSize != -1) {
            // getDimensionPixelSize already returns pixels, so the size is applied in px units to
            // avoid scaling it a second time.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        progressBar = findViewById(R.id.loading_button_progress);
        // The TypedArray is released only after all three attributes have been read.
        a.recycle();

        // Because this is posted, the initial text and the hidden spinner take effect on the next
        // main-loop pass, after construction.
        stopLoading();
    }

    public void setText(String text) {
        buttonText = text;
        button.setText(text);
    }

    public void setTextColor(int color) {
        button.setTextColor(color);
        // The spinner takes the same color list as the text.
        progressBar.setIndeterminateTintList(button.getTextColors());
    }

    /**
     * The inner Button gets the background instead of the frame.
     */
    @Override
    public void setBackgroundResource(int backgroundResID) {
        button.setBackgroundResource(backgroundResID);
    }

    @Override
    public void setBackgroundColor(int color) {
        try {
            // Only recolors when the background is a StateListDrawable whose first child is a
            // GradientDrawable. Any other shape leaves the color unchanged. Mutated first, so
            // buttons sharing the drawable resource keep their own color.
            StateListDrawable stateList = (StateListDrawable) button.getBackground().mutate();

            DrawableContainer.DrawableContainerState drawableCont = (DrawableContainer.DrawableContainerState) stateList.getConstantState();

            Drawable[] drawableChildren = drawableCont.getChildren();

            GradientDrawable shape = (GradientDrawable) drawableChildren[0];
            shape.setColor(color);
        } catch (Exception ex) {
            // if anything goes wrong, just don't change the background color
        }
    }

    /**
     * The frame and the inner Button change together, so neither takes clicks when disabled.
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        button.setClickable(clickable);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // The listener goes on the inner Button, which receives the touches.
        button.setOnClickListener(l);
    }

    public void startLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                button.setText("");
                // While loading, the disabled button takes no further clicks until stopLoading
                // re-enables it.
                button.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void stopLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                button.setText(buttonText);
                button.setEnabled(true);
                progressBar.setVisibility(GONE);
            }
        });
    }
}
