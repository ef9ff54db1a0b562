/*
 * Checks five reusable classes one at a time. Each is built directly, in a bare Robolectric
 * activity or on its own, with no app screen around it. Where a result depends on layout or on
 * delayed messages, the test idles the main looper by hand, to a fixed time where a delay matters,
 * because nothing queued runs until the looper is driven.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.databinding.ViewDataBinding;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.mivorio.dev127586.app689033.databinding.MainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reusable classes that no screen uses yet, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class ReusableClassesTest {

    /**
     * The qualifier gives a 470 by 320 dp landscape screen. Its short side, 320, is the width that
     * the two upright columns share.
     */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void columnGridLayoutManagerSizesItsColumnsLikeTheUprightScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(columns);
        activity.setContentView(recycler);
        // Idling lets the pending layout pass run before the column count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Upright, two columns are 160 wide; 470 across holds three of about that width.
        assertEquals(3, columns.getSpanCount());

        // Attached again, it still works from the upright two columns.
        activity.setContentView(new FrameLayout(activity));
        // Putting the recycler back after the FrameLayout attaches it again. The count must stay 3
        // rather than change with each attach.
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, columns.getSpanCount());
    }

    @Test
    public void slideInPresenterAddsItsViewAndSlidesItOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // A minimal presenter that is always enabled, inflates the main layout and returns true
        // from onViewInflated.
        SlideInPresenter presenter = new SlideInPresenter() {
            @Override
            protected boolean onViewInflated(Activity activity, View view) {
                return true;
            }

            @Override
            protected boolean isEnabled() {
                return true;
            }

            @Override
            protected int getLayoutRes() {
                return R.layout.main;
            }
        };
        // show returns true and adds the inflated view as the root's first child.
        assertTrue(presenter.show(activity, root, Overlay.Position.BOTTOM));
        View overlay = root.getChildAt(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The view is still visible at 19 s and gone by 21 s, so the slide-out ends between those
        // two points.
        shadowOf(Looper.getMainLooper()).idleFor(19, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void thePoolHandsBackClearedArraysOfItsCapacity() {
        StoreItem first = new StoreItem() { };
        StoreItem second = new StoreItem() { };
        // Capacity 3 allows indices 0 to 2, so the item set at index 3 below is not stored.
        ItemSparseArrayPool pool = new ItemSparseArrayPool(3);
        ItemSparseArray array = (ItemSparseArray) pool.acquire();
        array.setItem(1, first);
        array.setItem(3, second);
        assertSame(first, array.getItem(1));
        assertNull(array.getItem(3));

        // Releasing clears the array's items. The next acquire hands back the same array, and one
        // more acquire, with the pool empty again, gives a new one.
        pool.release(array);
        assertNull(array.getItem(1));
        assertSame(array, pool.acquire());
        assertNotSame(array, pool.acquire());

        // Equal arrays compare and hash equal whatever their capacity.
        ItemSparseArray small = new ItemSparseArray(2);
        ItemSparseArray large = new ItemSparseArray(8);
        small.setItem(1, first);
        large.setItem(1, first);
        // Equality and hash follow the stored items only. Capacities 2 and 8 holding the same item
        // at index 1 match, and adding an item at index 0 to one of them breaks the match.
        assertEquals(small, large);
        assertEquals(small.hashCode(), large.hashCode());
        assertEquals(new ItemSparseArray(2), new ItemSparseArray(5));
        large.setItem(0, second);
        assertNotEquals(small, large);
    }

    @Test
    public void clearingTargetKeepsItsRequestAndRefusesToMeasure() {
        List<Request> held = new ArrayList<>();
        // The holder keeps every request it is given, newest first, and reports the newest.
        RequestHolder holder = new RequestHolder() {
            @Override
            public void setRequest(Request request) {
                held.add(0, request);
            }

            @Override
            public Request getRequest() {
                return held.isEmpty() ? null : held.get(0);
            }
        };
        ClearingTarget<Object> target = new ClearingTarget<>(holder);
        // A dynamic proxy that answers every call with null gives a Request with no real load
        // behind it.
        Request request = (Request) Proxy.newProxyInstance(Request.class.getClassLoader(),
                new Class<?>[]{Request.class}, (proxy, method, arguments) -> null);
        target.setRequest(request);
        assertSame(request, target.getRequest());
        int[] size = new int[2];
        SizeReadyCallback callback = (width, height) -> {
            size[0] = width;
            size[1] = height;
        };
        // getSize throws, yet the callback was called before the throw with Integer.MIN_VALUE as
        // the width, as size[0] shows.
        assertThrows(IllegalArgumentException.class, () -> target.getSize(callback));
        assertEquals(Integer.MIN_VALUE, size[0]);
    }

    @Test
    public void bindingViewResolverGivesTheMainBindingsViews() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MainBinding binding = MainBinding.inflate(activity.getLayoutInflater(), null, false);
        BindingViewResolver resolver = new BindingViewResolver();
        // Each of the five getters returns the MainBinding view with the matching id.
        assertEquals(R.id.primary_view, resolver.getPrimaryView(binding).getId());
        assertEquals(R.id.secondary_view, resolver.getSecondaryView(binding).getId());
        assertEquals(R.id.tertiary_view, resolver.getTertiaryView(binding).getId());
        assertEquals(R.id.quaternary_view, resolver.getQuaternaryView(binding).getId());
        assertEquals(R.id.quinary_view, resolver.getQuinaryView(binding).getId());
        // A binding that is not a MainBinding gives null instead of a view.
        assertNull(resolver.getPrimaryView(new ViewDataBinding() { }));
    }
}
