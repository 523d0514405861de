/*
 * Checks that CustomCheckboxPreference lets a long title wrap onto several lines, where the
 * support library's plain CheckBoxPreference keeps it to one. Both preferences go on one screen
 * and are bound through a PreferenceGroupAdapter into a RecyclerView. The list is laid out at a
 * fixed width, and the title views of the two rows are compared.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCheckboxPreferenceTest {
    private static final String LONG_TITLE =
            "Download tracks for offline play only while the device is connected to Wi-Fi";

    @Test
    public void longTitleWrapsWhereAPlainCheckboxStaysOnOneLine() {
        // The rows are inflated with attributes from this preference theme overlay, so the context
        // must carry it.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CheckBoxPreference custom = new CustomCheckboxPreference(context);
        CheckBoxPreference plain = new CheckBoxPreference(context);
        custom.setTitle(LONG_TITLE);
        plain.setTitle(LONG_TITLE);
        screen.addPreference(custom);
        screen.addPreference(plain);

        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new PreferenceGroupAdapter(screen));
        // An exact 480 by 2000 measure followed by layout makes the list create and bind both
        // rows. At 480 px the title does not fit on one line.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        // Children follow the order of addPreference: child 0 is the custom row and child 1 the
        // plain one.
        TextView customTitle = list.getChildAt(0).findViewById(android.R.id.title);
        TextView plainTitle = list.getChildAt(1).findViewById(android.R.id.title);
        assertEquals(1, plainTitle.getMaxLines());
        assertTrue(customTitle.getLineCount() > 1);
    }
}
