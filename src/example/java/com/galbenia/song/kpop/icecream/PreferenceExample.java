/*
 * Shows a preference screen holding one CustomCheckboxPreference with a long title inside a
 * FragmentActivity under Robolectric, then prints the title view's text, whether it is single line
 * and its maximum line count. Screen builds the one-item hierarchy when the fragment creates its
 * preferences. showTitle adds the fragment, runs the main looper so the list is laid out, and
 * reads the title from the list's first row.
 */
package com.galbenia.song.kpop.icecream;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of CustomCheckboxPreference on a preference screen, under Robolectric: its long title
 * shows over several lines.
 *
 *   mvn -q test -Dtest=PreferenceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExample {

    /**
     * Long, so the printed line shows whether the title view allows more than one line.
     */
    static final String TITLE = "Download new episodes over mobile data as well as over Wi-Fi, whenever one comes out";

    /**
     * Public and static with the implicit no-argument constructor, as the fragment framework needs
     * to create a fragment class.
     */
    public static class Screen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());

            preference.setKey("mobile_data");
            preference.setTitle(TITLE);
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    /**
     * The title view of the preference, on a screen that is shown and laid out.
     */
    static TextView showTitle() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Screen screen = new Screen();

        // commitNow runs the transaction at once; the idle after it runs posted work such as the
        // list's layout, without which getChildAt(0) can be null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowMainLooper().idle();

        // Row 0 is the only preference.
        return (TextView) screen.getListView().getChildAt(0).findViewById(android.R.id.title);
    }

    @Test
    public void run() {
        TextView title = showTitle();

        System.out.println("title \"" + title.getText() + "\": single line " + title.isSingleLine()
                           + ", at most " + title.getMaxLines() + " lines");
    }
}
