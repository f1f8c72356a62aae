package ru.dradarix.doki;

import android.content.Context;
import android.content.res.Configuration;

/** The app's colours, light or dark after the system's night mode. Text stays readable on each background. */
final class ThemePalette {
    final int bg;
    final int blue;
    final int blueDark;
    final int surface;
    final int surfaceAlt;
    final int pressed;
    final int text;
    final int muted;

    private ThemePalette(boolean dark) {
        bg = dark ? 0xFF101418 : 0xFFF1F4F9;
        blue = dark ? 0xFF2F6FD6 : 0xFF1F5FC8;
        blueDark = dark ? 0xFF153A78 : 0xFF123E86;
        surface = dark ? 0xFF1A2027 : 0xFFFFFFFF;
        surfaceAlt = dark ? 0xFF252D37 : 0xFFE3EAF5;
        pressed = dark ? 0xFF3A4656 : 0xFFC4D3EA;
        text = dark ? 0xFFE8EDF3 : 0xFF17202B;
        muted = dark ? 0xFF9AA7B6 : 0xFF5B6878;
    }

    static ThemePalette get(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new ThemePalette(night == Configuration.UI_MODE_NIGHT_YES);
    }
}
