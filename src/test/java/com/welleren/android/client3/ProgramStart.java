/*
 * Starts the local BackendServer, builds SplashActivity under Robolectric and prints the first
 * screen as text. describe walks the view tree depth first, printing one line per visible field,
 * check box, button, text or image and skipping hidden subtrees.
 */
package com.welleren.android.client3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.android.client3.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start (not part of the test run): starts the backend stand-in, points the app at it with the
 * tvservice.baseUrl setting, then runs the program in Robolectric as Android would (the Application App, then the
 * launcher SplashActivity) and prints what the first screen shows. Run:
 *   mvn -B -q test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {

    @org.junit.BeforeClass
    public static void startBackend() {
        // Prints the base URL that start() placed in tvservice.baseUrl.
        System.out.println("Backend stand-in at " + Backend.start().baseUrl() + " (tvservice.baseUrl)");
    }

    @Test
    public void start() {
        Class<?> app = RuntimeEnvironment.getApplication().getClass();
        System.out.println("Application: " + app.getSimpleName() + " (extends " + app.getSuperclass().getSimpleName() + ")");
        // setup() takes the activity through its lifecycle up to resumed, so its views are laid
        // out and shown.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("First screen: " + activity.getClass().getSimpleName());
        System.out.print(describe(activity.getWindow().getDecorView(), "  "));
    }

    /** The visible texts and controls under a view, one a line. */
    public static String describe(View view, String indent) {
        // isShown also checks ancestors, so once a view is hidden nothing below it is printed.
        if (!view.isShown()) return "";
        StringBuilder out = new StringBuilder();
        // Views with no positive id get an empty name, and getResourceEntryName is never called
        // for them.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Subclasses are tested before their parents: EditText and CompoundButton extend TextView,
        // and CompoundButton extends Button. Reordering the branches would print them as plain
        // text or buttons.
        if (view instanceof EditText) {
            out.append(indent).append("[field ").append(id).append("] ").append(((EditText) view).getText())
                    .append(" (hint: ").append(((EditText) view).getHint()).append(")\n");
        } else if (view instanceof CompoundButton) {
            out.append(indent).append(((CompoundButton) view).isChecked() ? "(x) " : "( ) ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof Button) {
            out.append(indent).append("[button] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView) {
            out.append(indent).append(view.isClickable() ? "[image button " : "[image ")
                    .append(view.getContentDescription() != null ? view.getContentDescription() : id).append("]\n");
        }
        // Children keep the same indent, so the output is a flat list in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i), indent));
            }
        }
        return out.toString();
    }
}
