/*
 * Inflates every one of the app's own layouts under the app theme, with fragment tags replaced by
 * empty FrameLayouts. It then checks the parts of a few layouts that app code reaches by child
 * index, parent type or id. A second test checks that formatted strings take the arguments the
 * code passes them.
 */
package com.welleren.android.client3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.JWPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    /**
     * Wrapping the application in AppTheme lets theme attributes used in the layouts resolve
     * during inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Inflates a layout; a <fragment> tag becomes an empty FrameLayout with its id, so the layout's own views are what is checked. */
    private View inflate(int layout) {
        // The factory is installed on a clone, so the inflater obtained from the context is left
        // as it was.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                // Returning null for every other tag lets the inflater create those views itself.
                return name.equals("fragment") ? new FrameLayout(c, attrs) : null;
            }
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                return onCreateView(null, name, c, attrs);
            }
        });
        // Inflating against a FrameLayout root without attaching gives the top view FrameLayout
        // layout params, and the returned view is the layout's own root.
        return inflater.inflate(layout, new FrameLayout(context), false);
    }

    @Test
    public void everyLayoutInflatesWithTheStructureItsCodeWalks() throws Exception {
        int inflated = 0;
        for (java.lang.reflect.Field f : R.layout.class.getFields()) {
            // Only layouts that have a file under src/main/res/layout, and no androidsdk_ prefix,
            // count. The file check resolves against the working directory.
            if (!f.getName().startsWith("androidsdk_") && new java.io.File("src/main/res/layout/" + f.getName() + ".xml").exists()) {
                assertNotNull(f.getName(), inflate(f.getInt(null)));
                inflated++;
            }
        }
        // A floor of 41 fails the test if the file filter ends up matching few or no layouts.
        assertTrue(inflated >= 41);
        View home = inflate(R.layout.activity_home_v2);
        // The JWPlayerView's parent must be a FrameLayout whose fourth child is a RelativeLayout
        // starting with a TextView, a position-based structure that the assert checks.
        FrameLayout player = (FrameLayout) ((JWPlayerView) home.findViewById(R.id.jwplayer)).getParent();
        assertTrue(((RelativeLayout) player.getChildAt(3)).getChildAt(0) instanceof TextView);
        LinearLayout homeLayout = (LinearLayout) home.findViewById(R.id.layout_home);
        assertEquals(homeLayout, home.findViewById(R.id.current_show_panel).getParent());
        assertTrue(((LinearLayout.LayoutParams) home.findViewById(R.id.coming_up_home).getLayoutParams()).weight > 0);
        assertTrue(home.findViewById(R.id.clockTicksNumber).getParent() instanceof LinearLayout);
        assertNotNull(home.findViewById(R.id.coming_up));

        // Both spinner item layouts are a bare TextView with id text1; ContactUsTest reads the
        // selected country through that id.
        assertEquals(android.R.id.text1, ((TextView) inflate(R.layout.setting_spinner_item)).getId());
        assertEquals(android.R.id.text1, ((TextView) inflate(R.layout.setting_spinner_item_dropdown)).getId());
        assertNotNull((TextView) inflate(R.layout.fragment_settings_list).findViewById(R.id.cancel_subscription));
        assertTrue(inflate(R.layout.item_epg_channel_list).findViewById(R.id.channel_image).getParent() instanceof LinearLayout);
        assertTrue(((ViewGroup) inflate(R.layout.item_setting)).isClickable());
    }

    @Test
    public void formattedMessagesTakeTheirArguments() {
        assertEquals("Must be 6 to 20 characters long.", String.format(context.getString(R.string.wrong_argument_length), 6, 20));
        assertEquals("Must be exactly 5 characters long.", String.format(context.getString(R.string.wrong_length_equal), 5));
        String password = context.getString(R.string.password_length_wrong);
        // Formatting with 6 and 20 returns the text unchanged, so this message has no
        // placeholders.
        assertEquals(password, String.format(password, 6, 20));
        assertTrue(context.getString(R.string.login_terms_and_conditions).contains("<a href="));
    }
}
