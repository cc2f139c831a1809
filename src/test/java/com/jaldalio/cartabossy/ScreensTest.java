/*
 * Robolectric tests that open the legend, help, about and contact entries of MainActivity's
 * navigation drawer and check what each one shows or starts. For the legend, the tests build
 * finger events with touch() and feed them to the ImageView through matrixAfter(). matrixAfter()
 * then reads back the view's image matrix, so the tests can check the scale and translation limits
 * of zooming and dragging. The gestures run one after another on the same view with no reset
 * between them. The contact test registers a fake mail activity with Robolectric's package
 * manager, so the chooser intent can be caught and inspected.
 */
package com.jaldalio.cartabossy;

import static com.jaldalio.cartabossy.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Builds one pointer per (x, y) pair in xy, with pointer ids 0, 1, … in order. A trailing odd
     * value is dropped because count is xy.length / 2. For example, touch(ACTION_MOVE, 100, 100,
     * 1100, 100) gives pointer 0 at (100, 100) and pointer 1 at (1100, 100).
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The events go through dispatchTouchEvent, so the view's own touch handling runs as it would
     * on a device. The nine matrix values are read only after the last event.
     */
    private static float[] matrixAfter(ImageView legend, MotionEvent... events) {
        for (MotionEvent event : events) {
            legend.dispatchTouchEvent(event);
        }
        float[] values = new float[9];
        legend.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void legendDragAndZoomStayWithinLimits() {
        MainActivity activity = start().get();
        tapDrawerItem(activity, R.id.nav_legend);
        assertTrue(shownFragment(activity) instanceof FragLegend);
        assertEquals(activity.getString(R.string.map_legend), activity.getTitle().toString());
        ImageView legend = activity.findViewById(R.id.ivLegend);
        // This is the scale at which the drawable's width fills the view's width. For example, a
        // 1080 px view showing a 540 px drawable gives 2. Every expected value below is derived
        // from it.
        float fitScale = (float) legend.getWidth() / legend.getDrawable().getIntrinsicWidth();
        // This also fails when the view has not been laid out, since a width of 0 would give a
        // scale of 0.
        assertTrue(fitScale > 0);
        // Shifts pointer index 1 into the index bits so the event reports the second finger going
        // down. Without the shift, it would name pointer 0.
        int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        float[] m;

        //A pinch that spreads ten times stops at three times the fitted scale
        m = matrixAfter(legend, touch(MotionEvent.ACTION_DOWN, 100, 100), touch(pointer2Down, 100, 100, 200, 100),
                touch(MotionEvent.ACTION_MOVE, 100, 100, 1100, 100), touch(MotionEvent.ACTION_UP, 100, 100));
        // The fingers start 100 px apart (100 to 200) and move to 1000 px apart (100 to 1100), a
        // factor of 10. The cap, not the raw factor, decides the result, checked to 1e-4.
        assertEquals(3 * fitScale, m[Matrix.MSCALE_X], 1e-4);
        //A pinch that closes stops at the fitted scale
        m = matrixAfter(legend, touch(MotionEvent.ACTION_DOWN, 100, 100), touch(pointer2Down, 100, 100, 300, 100),
                touch(MotionEvent.ACTION_MOVE, 100, 100, 120, 100), touch(MotionEvent.ACTION_UP, 100, 100));
        // The spread goes from 200 px to 20 px, a factor of 0.1. Even from the 3× cap this would
        // give 0.3 × fitScale, which is below the floor.
        assertEquals(fitScale, m[Matrix.MSCALE_X], 1e-4);

        //A drag down keeps the image's top edge at the top
        m = matrixAfter(legend, touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_MOVE, 100, 600),
                touch(MotionEvent.ACTION_UP, 100, 600));
        // A 500 px downward drag would make the translation positive, so an expected 0 means the
        // top edge is clamped at the view's top.
        assertEquals(0, m[Matrix.MTRANS_Y], 1e-4);
        //A drag far up stops with the image's bottom edge above the bar's allowance
        m = matrixAfter(legend, touch(MotionEvent.ACTION_DOWN, 100, 600), touch(MotionEvent.ACTION_MOVE, 100, -5000),
                touch(MotionEvent.ACTION_UP, 100, -5000));
        // The lowest allowed translation is the screen height, minus 1.3 toolbar heights, minus
        // the scaled image height. For example, 800 − 56 × 1.3 − 1000 × 1 = −272.8, and the 5600
        // px upward drag overshoots this by far.
        float bottomLimit = activity.getResources().getDisplayMetrics().heightPixels
                - activity.findViewById(R.id.toolbar).getMeasuredHeight() * 1.3f
                - legend.getDrawable().getIntrinsicHeight() * fitScale;
        assertEquals(bottomLimit, m[Matrix.MTRANS_Y], 1e-3);
    }

    /**
     * Both screens open in the same activity one after the other. Each tap must replace the shown
     * fragment and the title.
     */
    @Test
    public void helpAndAboutOpenFromTheDrawer() {
        MainActivity activity = start().get();

        tapDrawerItem(activity, R.id.nav_help);
        assertTrue(shownFragment(activity) instanceof FragHelp);
        assertEquals(activity.getString(R.string.help), activity.getTitle().toString());
        // This reads the text from the first child of the fragment's root view. The cast fails if
        // the help layout puts anything other than the TextView at index 0.
        TextView help = (TextView) ((ViewGroup) shownFragment(activity).getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.help_text), help.getText().toString());

        tapDrawerItem(activity, R.id.nav_about);
        assertTrue(shownFragment(activity) instanceof FragAbout);
        assertEquals(activity.getString(R.string.about), activity.getTitle().toString());
        // The version label only has to contain VERSION_NAME, so other text around it is allowed.
        assertTrue(((TextView) activity.findViewById(R.id.tvVersion)).getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    /**
     * The first tap runs while no activity handles ACTION_SEND with text/plain, and it must start
     * nothing. The second tap, after a handler is registered, must start a chooser.
     */
    @Test
    public void contactUsOpensAnEmailChooserWhereAnAppHandlesIt() throws Exception {
        writeMapFile("cbfr2018std");
        MainActivity activity = start().get();
        tapDrawerItem(activity, R.id.nav_contactus);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packageManager.addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents passed to startActivity only resolve to filters that carry
        // CATEGORY_DEFAULT. Without this category, the second tap would also start nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packageManager.addIntentFilterForActivity(mailApp, filter);
        tapDrawerItem(activity, R.id.nav_contactus);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, so the mail fields are read from that
        // inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The recipient array must hold exactly one address, the one from resources.
        assertArrayEquals(new String[]{activity.getString(R.string.contact_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
