/*
 * Backs a reorderable, swipeable list of picked photos, where each row shows a 1-based index, a
 * lock icon and a thumbnail, and the photos list decides what every row shows. Drags arrive
 * through onMoveItem and reorder that list in place. Swipes go through onSwipeItem, which returns
 * a result action that either clears a photo's lock or removes the photo. Each removed photo is
 * pushed with its old index onto a trash stack that undo pops in reverse order, and adding or
 * clearing photos empties that stack. Adding and sorting change the list without notifying the
 * RecyclerView.
 */
package dark.chen.com.imagestitcher.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import dark.chen.com.imagestitcher.R;
import dark.chen.com.imagestitcher.compare.TimeDownComparator;
import dark.chen.com.imagestitcher.compare.TimeUpComparator;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.iwf.photopicker.entity.Photo;

class MainAdapter extends RecyclerView.Adapter<MainAdapter.MyViewHolder>
        implements DraggableItemAdapter<MainAdapter.MyViewHolder>,
                    SwipeableItemAdapter<MainAdapter.MyViewHolder> {
    private static final String TAG = "MyDSItemAdapter";

    /**
     * Public and mutable: swipe actions remove from this same list, so its order defines both row
     * positions and the indices kept in the trash.
     */
    public List<Photo> photos;
    private Context context;
    /**
     * Stack of (index at removal, photo) pairs with the newest last; null until the first swipe
     * removal, and reset to null when photos are added or cleared.
     */
    private List<AbstractMap.SimpleEntry<Integer, Photo>> trash;

    /**
     * Copies the given photos into a new list, so later changes to the caller's list do not reach
     * the adapter; null or empty input gives an empty list.
     */
    public MainAdapter(Context context, List<Photo> photos) {
        this.context = context;
        this.photos = new ArrayList<>();
        if (photos != null && photos.size() > 0) {
            this.photos.addAll(photos);
        }
        // Stable ids come from getItemId, so each photo's id is expected to differ from every
        // other's.
        setHasStableIds(true);
    }

    /**
     * Appends without notifying the RecyclerView and drops the trash, so undo returns -1 until the
     * next swipe removal.
     */
    public void addPhotos(List<Photo> data) {
        if (photos == null)
            photos = new ArrayList<>();
        trash = null;
        if (data != null && data.size() > 0) photos.addAll(data);
    }

    /**
     * Sorts in place and notifies nothing; lists with fewer than two photos are left untouched.
     */
    public void orderTimeUp() {
        if (photos != null && photos.size() >= 2)
            Collections.sort(photos, new TimeUpComparator());
    }

    /**
     * Same as orderTimeUp but with TimeDownComparator, and also without notifying.
     */
    public void orderTimeDown() {
        if (photos != null && photos.size() >= 2)
            Collections.sort(photos, new TimeDownComparator());
    }

    public int photosSize() {
        return photos == null ? 0 : photos.size();
    }

    /**
     * Only a non-empty list is cleared, has its trash dropped and triggers a full refresh, so
     * clearing an empty adapter notifies nothing.
     */
    public void clearAllPhotos() {
        if (photos != null && photos.size() > 0) {
            photos.clear();
            trash = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Pops the newest trash entry, reinserts it at its saved index and returns that index, or -1
     * when the trash is empty. Reverse order keeps indices valid: removing index 2 (A) and then
     * index 5 (B) stores (2,A),(5,B), so undo puts B back at 5 and then A at 2, which restores the
     * original order.
     */
    public int undo() {
        int position = -1;
        if (trash != null && trash.size() > 0) {
            AbstractMap.SimpleEntry<Integer, Photo> entry = trash.remove(trash.size() - 1);
            photos.add(entry.getKey(), entry.getValue());
            notifyDataSetChanged();
            position = entry.getKey();
        }
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The photo's own id serves as the stable id that setHasStableIds relies on to track rows
        // across moves.
        return photos.get(position).id;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached, because RecyclerView attaches it itself.
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_draggable_img, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Photo photo = photos.get(position);

        // Labels count from 1, so position 0 shows "1".
        holder.position.setText(""+(position+1));
        if (photo.isLock) {
            holder.mLock.setImageResource(R.mipmap.ic_lock);
        } else {
            holder.mLock.setImageResource(R.mipmap.ic_unlock);
        }
        // Glide decodes the file as a bitmap with a 300 by 300 target size and shows the
        // placeholder while it loads.
        Glide.with(context).load(photo.path).asBitmap()
                .placeholder(R.drawable.bg_placeholder).override(300, 300)
                .into(holder.mImage);

        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // Backgrounds and listeners are only reapplied when either the drag or the swipe state is
        // flagged as updated. The checks run from active drag to dragging, then active swipe, then
        // swiping, and the first match wins; otherwise the normal background is used.
        if (((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0) ||
                (((swipeState & Swipeable.STATE_FLAG_IS_UPDATED) != 0))) {
            int bgResId = R.drawable.bg_item_normal_state;

            if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_item_dragging_active_state;
                // An empty state array clears any state the container's foreground drawable holds
                // while the row is the actively dragged one.
                holder.mContainer.getForeground().setState(new int [] {});
            } else if ((dragState & Draggable.STATE_FLAG_DRAGGING) != 0) {
                bgResId = R.drawable.bg_item_dragging_state;
            } else if ((swipeState & Swipeable.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_item_swiping_active_state;
            } else if ((swipeState & Swipeable.STATE_FLAG_SWIPING) != 0) {
                bgResId = R.drawable.bg_item_swiping_state;
            }

            holder.mContainer.setBackgroundResource(bgResId);
            // Even though it is empty, this listener makes the container clickable.
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Long press toggles the lock of the photo the holder shows now, in place, and updates
            // the icon directly without rebinding.
            holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Photo photo = photos.get(holder.getAdapterPosition());
                    if (photo.isLock) {
                        holder.mLock.setImageResource(R.mipmap.ic_unlock);
                        photo.isLock = false;
                    } else {
                        holder.mLock.setImageResource(R.mipmap.ic_lock);
                        photo.isLock = true;
                    }

                    return true;
                }
            });
        }

        // set swiping properties; locked items slide out of the window to the left
        holder.setSwipeItemHorizontalSlideAmount(
                photo.isLock ? -65536.0f : 0);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // Equal positions return early, without touching the list or notifying.
        if (fromPosition == toPosition) {
            return;
        }

        // Remove and then insert shifts the items in between: moving 0 to 3 in [A,B,C,D,E] gives
        // [B,C,D,A,E].
        photos.add(toPosition, photos.remove(fromPosition));

        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Returns true only when the touch falls on the drag handle, bounds included.
     * onGetSwipeReactionType uses the same test to block swiping there.
     */
    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View containerView = holder.mContainer;
        final View dragHandleView = holder.mDragHandle;

        // Translations are added after a +0.5 and an int cast, and subtracting this offset turns x
        // and y into container coordinates. Example: container left 16, no translation, handle
        // spanning 0 to 48; a touch at x 40 becomes 24 and falls inside.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        int tx = (int) (ViewCompat.getTranslationX(dragHandleView) + 0.5f);
        int ty = (int) (ViewCompat.getTranslationY(dragHandleView) + 0.5f);

        int x1 = dragHandleView.getLeft() + tx;
        int x2 = dragHandleView.getRight() + tx;

        int y1 = dragHandleView.getTop() + ty;
        int y2 = dragHandleView.getBottom() + ty;

        x -= offsetX;
        y -= offsetY;

        return (x >= x1) && (x <= x2) && (y >= y1 ) && (y <= y2);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        return null;
    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        // A touch on the drag handle cannot start a horizontal swipe in either direction, while
        // any other point can.
        if (onCheckCanStartDrag(holder, position, x, y)) {
            return Swipeable.REACTION_CAN_NOT_SWIPE_BOTH_H;
        } else {
            return Swipeable.REACTION_CAN_SWIPE_BOTH_H;
        }
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        // The background is set on itemView, behind the sliding container; an unlisted type leaves
        // bgRes at 0, which removes the background.
        int bgRes = 0;
        switch (type) {
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_neutral;
                break;
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_left;
                break;
            case Swipeable.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgRes);
    }

    @Override
    public SwipeResultAction onSwipeItem(MyViewHolder holder, int position, int result) {
        Log.d(TAG, "onSwipeItem(position = " + position + ", result = " + result + ")");

        // Only a right swipe on an unlocked photo removes it. A right swipe on a locked photo, and
        // any other result at a valid position, yields an UnpinResultAction that clears a set
        // lock; NO_POSITION gives null.
        switch (result) {
            // swipe right
            case Swipeable.RESULT_SWIPED_RIGHT:
                if (photos.get(position).isLock) {
                    // pinned --- back to default position
                    return new UnpinResultAction(this, position);
                } else {
                    // not pinned --- remove
                    return new SwipeRightResultAction(this, position);
                }
                // other --- back to default position
            default:
                if (position != RecyclerView.NO_POSITION) {
                    return new UnpinResultAction(this, position);
                } else {
                    return null;
                }
        }
    }

    public static class MyViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        public FrameLayout mContainer;
        public View mDragHandle;
        public TextView position;
        public ImageView mImage, mLock;


        public MyViewHolder(View v) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mDragHandle = v.findViewById(R.id.drag_handle);
            mImage = v.findViewById(android.R.id.text1);
            mLock = v.findViewById(R.id.lock);
            position = v.findViewById(R.id.position);
        }

        /**
         * This container is the view that slides during a swipe, so itemView's swipe background
         * shows behind it.
         */
        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    /**
     * Leaves the row slid to the swiped side and locks its photo, notifying a change only if the
     * lock was not already set; mSetPinned records that the lock was set here.
     */
    private static class SwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private MainAdapter mAdapter;
        private final int mPosition;
        private boolean mSetPinned;

        SwipeLeftResultAction(MainAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            Photo item = mAdapter.photos.get(mPosition);
            if (!item.isLock) {
                item.isLock = true;
                mAdapter.notifyItemChanged(mPosition);

                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Lets the row return to its default position and clears the photo's lock, notifying a change
     * only when the lock was set.
     */
    private static class UnpinResultAction extends SwipeResultActionDefault {
        private MainAdapter mAdapter;
        private final int mPosition;

        UnpinResultAction(MainAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            Photo item = mAdapter.photos.get(mPosition);
            if (item.isLock) {
                item.isLock = false;
                mAdapter.notifyItemChanged(mPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Removes the photo at the position captured at swipe time, after first saving it with that
     * index in the trash so undo can reinsert it.
     */
    private static class SwipeRightResultAction extends SwipeResultActionRemoveItem {
        private MainAdapter mAdapter;
        private final int mPosition;

        SwipeRightResultAction(MainAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            if (mAdapter.trash == null) mAdapter.trash = new ArrayList<>();
            // The entry is stored before removal because remove shifts every later photo down by
            // one, and the trash list is created on first use.
            AbstractMap.SimpleEntry<Integer, Photo> entry = new AbstractMap.SimpleEntry<>(mPosition, mAdapter.photos.get(mPosition));
            mAdapter.trash.add(entry);
            mAdapter.photos.remove(mPosition);
            mAdapter.notifyItemRemoved(mPosition);
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * These private interfaces only bring the library's flag and result constants into scope under
     * short names.
     */
    private interface Draggable extends DraggableItemConstants {
    }

    private interface Swipeable extends SwipeableItemConstants {
    }
}
