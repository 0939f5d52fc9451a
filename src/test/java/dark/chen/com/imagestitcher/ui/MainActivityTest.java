/*
 * Drives MainActivity through its buttons under Robolectric. A content provider registered for
 * media.test answers the picker's uris from a static map. pick clicks add and feeds back the
 * picker result as clip data. settle idles the main looper, then measures and lays out the list so
 * view holders exist for the given positions. Stitch tests build overlapping screenshots with
 * Pictures.cut and wait on the status text with idleUntil.
 */
package dark.chen.com.imagestitcher.ui;

import static dark.chen.com.imagestitcher.Pictures.cut;
import static dark.chen.com.imagestitcher.Pictures.idleUntil;
import static dark.chen.com.imagestitcher.Pictures.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;

import dark.chen.com.imagestitcher.R;
import dark.chen.com.imagestitcher.constant.RequestCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.entity.Photo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private RecyclerView list;

    /** Stands in for the host's media store: one row per content://media.test/<id>. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows keyed by photo id as text; static so pick can fill it while Robolectric creates the
         * provider instance.
         */
        static final Map<String, Photo> ROWS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds one row in the caller's column order: _ID gives id, DATA gives path, and any
            // other column gives addTime, which matches the projection MainActivity asks for.
            Photo p = ROWS.get(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object> row = new ArrayList<>();
            for (String column : projection) {
                row.add(column.equals(MediaStore.Images.Media._ID) ? p.id
                        : column.equals(MediaStore.Images.Media.DATA) ? p.path : p.addTime);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.list);
    }

    /** The add action and the picker's answer with the given photos, as content uris. */
    private void pick(List<Photo> photos) {
        // Checks that the add button starts a GET_CONTENT request for images before answering it.
        activity.findViewById(R.id.add).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The first photo creates the clip and later ones are appended, so the activity takes its
        // clip-data branch even for a single photo.
        ClipData clip = null;
        for (Photo p : photos) {
            MediaProvider.ROWS.put("" + p.id, p);
            ClipData.Item item = new ClipData.Item(Uri.parse("content://media.test/" + p.id));
            if (clip == null) clip = new ClipData("photos", new String[]{"image/*"}, item);
            else clip.addItem(item);
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // Delivers what the result posted and binds holders for the new rows.
        settle();
    }

    /**
     * Photo i+1 gets the path /sdcard/p<i+1>.png and the given add time, so paths() reads p1.png,
     * p2.png… in list order.
     */
    private List<Photo> photos(long... addTimes) {
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < addTimes.length; i++) {
            photos.add(new Photo(i + 1, "/sdcard/p" + (i + 1) + ".png", addTimes[i]));
        }
        return photos;
    }

    private String paths() {
        StringBuilder s = new StringBuilder();
        // Keeps only file names, joined by spaces.
        for (Photo p : activity.adapter.photos) s.append(p.path.replaceAll(".*/", "")).append(' ');
        return s.toString().trim();
    }

    /**
     * Measuring and laying out at 1080x1920 makes the RecyclerView create and bind holders, which
     * holder() looks up by adapter position.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
    }

    private MainAdapter.MyViewHolder holder(int position) {
        return (MainAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void startsWithAnEmptyListModesAndActions() {
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(((RadioButton) activity.findViewById(R.id.stitch_normal)).isChecked());
        for (int id : new int[]{R.id.stitch_fast, R.id.stitch_great, R.id.add, R.id.order_time_up,
                R.id.order_time_down, R.id.clear, R.id.undo, R.id.stitch, R.id.cancel}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void addSortAndClear() {
        // The add times 20, 10, 30 sort ascending to p2, p1, p3 and descending to p3, p1, p2.
        pick(photos(20, 10, 30));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("p1.png p2.png p3.png", paths());
        // The position shown in each row counts from 1.
        assertEquals("1", holder(0).position.getText().toString());

        click(R.id.order_time_up);
        assertEquals("p2.png p1.png p3.png", paths());
        click(R.id.order_time_down);
        assertEquals("p3.png p1.png p2.png", paths());

        click(R.id.clear);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void swipeRightRemovesUntilUndoneAndUnlocksALockedItem() {
        pick(photos(1, 2, 3));
        // A right swipe on the second row removes it once the slide animation ends; undo puts it
        // back in the same place.
        SwipeResultAction action = activity.adapter.onSwipeItem(holder(1), 1, SwipeableItemConstants.RESULT_SWIPED_RIGHT);
        action.performAction();
        action.slideAnimationEnd();
        settle();
        assertEquals("p1.png p3.png", paths());

        click(R.id.undo);
        assertEquals("p1.png p2.png p3.png", paths());

        // On a locked photo, performAction on a right swipe leaves the list as it is and clears
        // the lock instead.
        activity.adapter.photos.get(0).isLock = true;
        action = activity.adapter.onSwipeItem(holder(0), 0, SwipeableItemConstants.RESULT_SWIPED_RIGHT);
        action.performAction();
        settle();
        assertEquals("p1.png p2.png p3.png", paths());
        assertFalse(activity.adapter.photos.get(0).isLock);
    }

    @Test
    public void longPressTogglesTheLock() {
        pick(photos(1, 2));
        MainAdapter.MyViewHolder holder = holder(1);
        holder.mContainer.performLongClick();
        assertTrue(activity.adapter.photos.get(1).isLock);
        // The lock icon follows the state: ic_lock after the first press, ic_unlock after the
        // second.
        assertEquals(R.mipmap.ic_lock, shadowOf(holder.mLock.getDrawable()).getCreatedFromResId());
        holder.mContainer.performLongClick();
        assertFalse(activity.adapter.photos.get(1).isLock);
        assertEquals(R.mipmap.ic_unlock, shadowOf(holder.mLock.getDrawable()).getCreatedFromResId());

        // A holder rebound to another photo toggles that photo.
        click(R.id.clear);
        pick(photos(3, 4));
        holder(1).mContainer.performLongClick();
        assertTrue(activity.adapter.photos.get(1).isLock);
    }

    @Test
    public void moveReordersTheListAndItsPositions() {
        pick(photos(1, 2, 3));
        // The drag manager moves the item on drop, then refreshes its wrapper.
        activity.adapter.onMoveItem(0, 2);
        list.getAdapter().notifyDataSetChanged();
        settle();
        assertEquals("p2.png p3.png p1.png", paths());
        // The holder at position 2 now carries the moved photo's id and shows position 3.
        assertEquals(activity.adapter.photos.get(2).id, holder(2).getItemId());
        assertEquals("3", holder(2).position.getText().toString());
    }

    @Test
    public void stitchSavesTheChosenModesPictureOrOffersToJoinDirectly() throws Exception {
        // Shots starting at 0, 200 and 400 cover rows 0 to 800 of one texture, so the fast mode
        // should save about 800 rows, within 3.
        pick(cut(tmp.getRoot(), 0, 200, 400));
        ((RadioButton) activity.findViewById(R.id.stitch_fast)).setChecked(true);
        click(R.id.stitch);
        // Waits for the status to begin with the fixed prefix, then takes the text after the
        // prefix and a space as the saved file's path.
        idleUntil(() -> status().startsWith("已保存到"));
        String path = status().substring("已保存到 ".length());
        assertEquals(800, rows(path), 3);

        click(R.id.clear);
        // Shots at 400 and 0 share no rows, so the run fails with the no-overlap code and opens
        // the dialog.
        pick(cut(tmp.getRoot(), 400, 0));
        click(R.id.stitch);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_no_same), status());
        // The positive button joins the two pictures directly: 400 + 400 gives exactly 800 rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> status().startsWith("已保存到"));
        assertEquals(800, rows(status().substring("已保存到 ".length())));
    }

    @Test
    public void cancelStopsTheStitch() throws Exception {
        pick(cut(tmp.getRoot(), 0, 200));
        // No idling between the two clicks, so the result cannot arrive before the cancel;
        // a progress posted before it may still show first.
        activity.findViewById(R.id.stitch).performClick();
        click(R.id.cancel);
        // Waits past an empty status and any progress text for the final message, which must be
        // the cancel one.
        idleUntil(() -> !status().isEmpty() && !status().startsWith("拼接中"));
        assertEquals(activity.getString(R.string.error_cancel), status());
    }
}
