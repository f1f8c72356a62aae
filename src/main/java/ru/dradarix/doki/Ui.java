package ru.dradarix.doki;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Small builders for the views that the screens make in code. */
final class Ui {
    private Ui() {}

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, ThemePalette palette, String value, int sizeSp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(palette.text);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** A primary button is white on blue, another is text-coloured on surfaceAlt; both darken while pressed. */
    static Button button(Context context, ThemePalette palette, String value, boolean primary) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(value);
        button.setTextSize(14);
        button.setTextColor(primary ? 0xFFFFFFFF : palette.text);
        button.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 10));
        background.setColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
            new int[]{primary ? palette.blueDark : palette.pressed, primary ? palette.blue : palette.surfaceAlt}));
        button.setBackground(background);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        return button;
    }

    static EditText input(Context context, ThemePalette palette, String hint) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextColor(palette.text);
        input.setHintTextColor(palette.muted);
        return input;
    }

    /**
     * Pads top below the status bar and bottom above the navigation bar and the keyboard,
     * keeping their own padding.
     */
    static void applySystemInsets(Activity activity, ThemePalette palette, View root, View top, View bottom) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.getWindow().setStatusBarColor(palette.blueDark);
        activity.getWindow().setNavigationBarColor(palette.surface);
        int topPadding = top.getPaddingTop();
        int bottomPadding = bottom.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int above;
            int below;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                above = bars.top;
                below = Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
            } else {
                above = insets.getSystemWindowInsetTop();
                below = insets.getSystemWindowInsetBottom();
            }
            top.setPadding(top.getPaddingLeft(), topPadding + above, top.getPaddingRight(), top.getPaddingBottom());
            bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight(), bottomPadding + below);
            return insets;
        });
        root.requestApplyInsets();
    }
}
