/*
 * Replacement for the dragsortadapter library's DragSortAdapter, written from its caller
 * (StartScrollAdapter): a RecyclerView adapter base whose items the user reorders by dragging.
 * A holder starts the drag (ViewHolder.startDrag, e.g. on a long press); while the dragged item
 * passes other items the subclass is asked to move it (move(from, to), where "from" is found
 * again through getPositionForId of the dragged item's id), and onDrop tells it the drag ended.
 * Items are identified by getItemId, so the adapter has stable ids.
 */
package com.makeramen.dragsortadapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final ItemTouchHelper mItemTouchHelper;

    /** Id of the item being dragged, NO_ID when there is no drag. */
    private long mDraggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        // Stable ids keep the holders, and with them a drag that has just started, across the
        // notifyDataSetChanged a subclass may call when the drag begins.
        setHasStableIds(true);
        mItemTouchHelper = new ItemTouchHelper(new DragCallback());
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Returns the current position of the item with this id.
     */
    public abstract int getPositionForId(long id);

    /**
     * Moves the item at fromPosition to toPosition; returns false if it may not go there.
     */
    public abstract boolean move(int fromPosition, int toPosition);

    /**
     * Called when a drag has ended.
     */
    public void onDrop() {
    }

    private void startDrag(ViewHolder holder) {
        // The layout position, since a notifyDataSetChanged just before leaves no adapter position.
        int position = holder.getLayoutPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        mDraggingId = getItemId(position);
        mItemTouchHelper.startDrag(holder);
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags are started by the holders.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            if (mDraggingId == RecyclerView.NO_ID) {
                return false;
            }
            int from = getPositionForId(mDraggingId);
            int to = target.getAdapterPosition();
            if (from == to || !move(from, to)) {
                return false;
            }
            notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (mDraggingId != RecyclerView.NO_ID) {
                mDraggingId = RecyclerView.NO_ID;
                onDrop();
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final DragSortAdapter<?> mAdapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            mAdapter = adapter;
        }

        /**
         * Starts dragging this holder's item; call it while the finger is down, e.g. on a long
         * press.
         */
        public void startDrag() {
            mAdapter.startDrag(this);
        }
    }
}
