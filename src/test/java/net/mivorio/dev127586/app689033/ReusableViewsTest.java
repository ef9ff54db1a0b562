/*
 * Checks the reusable views, ViewUtils and the app's Glide setup, each on plain views built in the
 * test rather than inside an app screen. The scrim test draws each layout into a bitmap and reads
 * single pixels. The ViewUtils test compares the padding against the text's own font metrics. The
 * Glide test reads the private decodeFormat field of the Glide singleton by reflection.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Insets;
import android.support.constraint.ConstraintLayout;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The reusable views and the Glide module, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class ReusableViewsTest {
    /**
     * The application context serves every view here that does not need an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Native graphics makes drawing into a Bitmap produce real pixels that can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutsPaintTheirScrimOverTheInsetsOnly() {
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(context, scrimAttributes()),
                new ScrimInsetsLinearLayout(context, scrimAttributes()),
                new ScrimInsetsRelativeLayout(context, scrimAttributes())};
        for (ViewGroup layout : layouts) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            // Before any insets arrive the layout skips drawing. Applying insets turns drawing on.
            assertTrue(layout.willNotDraw());
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            assertFalse(layout.willNotDraw());
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // The top inset is 10 and the bottom inset 20 on a 100 px height. So y 5 lies in the
            // top band, y 85 in the bottom band from 80 to 100, and y 50 between them stays clear.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 85));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }

    private android.util.AttributeSet scrimAttributes() {
        // #ffff0000 is opaque red, the same value as Color.RED, which the pixel checks compare
        // against.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void viewUtilsSetsTheChildRatioAndTheBaselinePadding() {
        ConstraintLayout layout = new ConstraintLayout(context);
        View child = new View(context);
        child.setId(View.generateViewId());
        layout.addView(child, new ConstraintLayout.LayoutParams(0, 0));
        // The ratio string is stored as given on the child's ConstraintLayout params.
        ViewUtils.setConstraintDimension(child, "16:9");
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) child.getLayoutParams()).dimensionRatio);

        TextView text = new TextView(context);
        Paint.FontMetricsInt metrics = text.getPaint().getFontMetricsInt();
        // 49.8 dp are 99.6 px at two pixels a dp.
        ViewUtils.setBaselinePaddingDp(text, 49.8f);
        assertFalse(text.getIncludeFontPadding());
        // 99.6 px rounds to 100. The padding is 100 less the font descent, but never below the
        // font's bottom metric.
        assertEquals(Math.max(100 - metrics.descent, metrics.bottom), text.getPaddingBottom());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout content = activity.findViewById(android.R.id.content);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding and then removing the view attaches and detaches it, and the detach alone must
        // clear the adapter.
        content.addView(recycler);
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void customCheckboxPreferenceLetsItsTitleSpanLines() {
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        // The row copies a preference layout: a single-line TextView under android.R.id.title.
        // Binding must lift its line limit to Integer.MAX_VALUE.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideConfigurationFromTheManifestDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton from the module configuration declared in the manifest,
        // which must select ARGB_8888.
        Glide glide = Glide.get(context);
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
