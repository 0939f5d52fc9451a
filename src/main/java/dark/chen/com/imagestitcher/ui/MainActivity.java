/*
 * Hosts the photo list and links its buttons to MainAdapter and the stitcher. onAction dispatches
 * the clicks. onActivityResult turns the picker's answer into Photo rows through the content
 * resolver. The three StitchCallBack methods write progress, the saved path or an error into the
 * status line. The activity keeps the inner, unwrapped MainAdapter so it can call the adapter's
 * list operations directly. The stitch mode is read from the radio group at each stitch click and
 * given to Stitcher before ImageMaker starts on adapter.photos.
 */
package dark.chen.com.imagestitcher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;

import dark.chen.com.imagestitcher.R;
import dark.chen.com.imagestitcher.constant.RequestCode;
import dark.chen.com.imagestitcher.util.ImageMaker;
import dark.chen.com.imagestitcher.util.Stitcher;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.entity.Photo;

/**
 * Picture list (add, drag to reorder, swipe away with undo, long press to lock, sort, clear) and
 * the stitch actions.
 */
public class MainActivity extends Activity implements ImageMaker.StitchCallBack {

    /**
     * Unwrapped adapter behind the drag and swipe wrappers; its photos list is exactly what a
     * stitch click sends to ImageMaker.
     */
    MainAdapter adapter;
    private RadioGroup modeGroup;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        modeGroup = findViewById(R.id.mode);
        status = findViewById(R.id.status);

        // Wrapped as advrecyclerview expects: drag-and-drop inside, swipe outside.
        RecyclerViewTouchActionGuardManager guardManager = new RecyclerViewTouchActionGuardManager();
        guardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        guardManager.setEnabled(true);
        RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
        RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();

        // Built with null as its second argument; rows appear only after addPhotos runs on a
        // picker result.
        adapter = new MainAdapter(this, null);
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(swipeManager.createWrappedAdapter(dragDropManager.createWrappedAdapter(adapter)));

        // The guard goes first, then swipe, then drag.
        guardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragDropManager.attachRecyclerView(recyclerView);
    }

    /**
     * Click handler of every action button in activity_main.
     */
    public void onAction(View v) {
        switch (v.getId()) {
            // Asks any content app for images with multiple selection allowed; the answer returns
            // in onActivityResult under FETCH_IMAGE.
            case R.id.add:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, RequestCode.FETCH_IMAGE);
                break;
            // The sort calls are followed by a full refresh here, while clear and undo get no
            // refresh from this method.
            case R.id.order_time_up:
                adapter.orderTimeUp();
                adapter.notifyDataSetChanged();
                break;
            case R.id.order_time_down:
                adapter.orderTimeDown();
                adapter.notifyDataSetChanged();
                break;
            case R.id.clear:
                adapter.clearAllPhotos();
                break;
            case R.id.undo:
                adapter.undo();
                break;
            // The mode is set on Stitcher at every stitch click, so a radio change between runs
            // applies to the next run; this activity receives progress and the result.
            case R.id.stitch:
                Stitcher.initMode(modeGroup.getCheckedRadioButtonId());
                ImageMaker.getInstance().stitchImages(adapter.photos, false, this);
                break;
            case R.id.cancel:
                ImageMaker.getInstance().stopStitch();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and an answer without data are ignored.
        if (requestCode != RequestCode.FETCH_IMAGE || resultCode != RESULT_OK || data == null) return;

        // Several pictures come back as clip data, a single one as the data uri.
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        // Column order matters: the cursor is read by index 0, 1, 2 as id, file path and date
        // added, which is the Photo constructor's order.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED};
        List<Photo> photos = new ArrayList<>();
        for (Uri uri : uris) {
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            // A uri the resolver cannot query is skipped; a cursor with no row adds nothing but is
            // still closed.
            if (cursor == null) continue;
            if (cursor.moveToFirst()) {
                photos.add(new Photo(cursor.getInt(0), cursor.getString(1), cursor.getLong(2)));
            }
            cursor.close();
        }
        // All picked photos are added in one call, in the order the picker listed them.
        adapter.addPhotos(photos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void success(int curr, int total) {
        // Reported once per picture as the run advances, as curr of total.
        status.setText(getString(R.string.progress, curr, total));
    }

    @Override
    public void finished(String path) {
        status.setText(getString(R.string.saved, path));
    }

    @Override
    public void failed(String error) {
        // Maps each error code to a status message; a code not listed here leaves the status as it
        // was.
        switch (error) {
            // When neighbouring pictures share no rows, the user is offered stitchDir on the
            // positive button; in the activity test, two 400-row pictures with no overlap come
            // back as one picture of 800 rows.
            case ImageMaker.ERROR_NO_SAME:
                status.setText(R.string.error_no_same);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.error_no_same)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImageMaker.getInstance().stitchDir();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                break;
            case ImageMaker.ERROR_CANCELLED:
                status.setText(R.string.error_cancel);
                break;
            case ImageMaker.ERROR_PHOTO_NULL:
                status.setText(R.string.error_photo_null);
                break;
            case ImageMaker.ERROR_PIC_DAMAGE:
                status.setText(R.string.error_pic_damage);
                break;
            case ImageMaker.ERROR_TASK_CANCELLING:
                status.setText(R.string.error_task_cancelling);
                break;
            // A failed save and a missing parameter show the same param-null message.
            case ImageMaker.ERROR_SAVE_FAILED:
            case ImageMaker.ERROR_PARAM_NULL:
                status.setText(R.string.error_param_null);
                break;
        }
    }
}
