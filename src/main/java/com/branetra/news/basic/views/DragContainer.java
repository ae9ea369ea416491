/*
 * LinearLayout that runs its own drag and drop. startDrag snapshots a descendant into a bitmap,
 * and dispatchDraw paints it over the children at the finger. While the bitmap is non-null, which
 * is the only drag state, this container takes over touch events. Each event hit-tests the view
 * tree for the DragDropLayout under the finger and reports drag-over to it. After one second, a
 * finger in the top or bottom 24dp band goes first to the edge listener. Lifting or cancelling
 * ends the drag with a drop on the DragDropLayout under the finger. If there is none, the
 * drop-miss listener is called instead.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.branetra.news.R;

import se.emilsjolander.flipview.FlipView;

public class DragContainer extends LinearLayout {

  /**
   * Simple listener to listener to be notified when a
   * drag operation is dropped on empty space on the screen.
   */
  public interface DropMissListener {
    void onDropMiss(View source);
  }

  /**
   * Listener to be notified when a drag operation has the finger over the top or
   * bottom edge of the DragContainer.
   */
  public interface DragOverEdgeListener {
    int EDGE_TOP = 1;
    int EDGE_BOTTOM = 3;

    /**
     * Called when a drag operation has the finger over the top or bottom edge of the
     * DragContainer.
     *
     * @param source DragContainer that the drag operation is over.
     * @param edge EDGE_TOP or EDGE_BOTTOM.
     * @return Return true to skip dispatching the drag-over to the children.
     */
    boolean onDragOverEdge(View source, int edge);
  }

  // Last known finger position, updated from the touch events.
  private PointF pos = new PointF();

  /**
   * Vector from the finger to the dragged view's top-left corner at drag start, so the snapshot
   * keeps its grab point. A view at (100,200) grabbed at (130,250) gives an offset of (-30,-50).
   */
  private PointF offset = new PointF();
  private Bitmap bitmap;
  private Paint paint;
  /**
   * 24dp converted to pixels in init; this is the height of each edge band.
   */
  private float twentyFourDp;

  /**
   * Both bands are in this container's own coordinates, matching touch event coordinates, and are
   * rebuilt in onLayout.
   */
  private RectF topEdge = new RectF();
  private RectF bottomEdge = new RectF();

  private DropMissListener dropMissListener = null;
  private DragOverEdgeListener dragOverEdgeListener = null;

  private long dragStartTime;

  public DragContainer(Context context) {
    super(context);
    init();
  }

  public DragContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DragContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    paint = new Paint();
    paint.setColor(0x7fff0000);
    twentyFourDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The snapshot is drawn after the children so it floats on top of them.
    super.dispatchDraw(canvas);

    if (bitmap != null) {
      canvas.drawBitmap(bitmap, pos.x + offset.x, pos.y + offset.y, null);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // l, t, r and b are relative to the parent, so r-l and b-t give the width and height. At 800px
    // tall with 24dp = 72px, the bottom band covers 728 to 800.
    topEdge.set(0, 0, r-l, twentyFourDp);
    bottomEdge.set(0, b-t-twentyFourDp, r-l, b-t);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Save position for dispatchDrag.
    pos.set(event.getX(), event.getY());
    // pos is saved even when no drag is active because startDrag reads it to compute offset;
    // without this, offset would use a stale finger position.
    if (bitmap == null) return false;
    dispatchDrag();
    // Returning true for MOVE, UP or CANCEL intercepts the gesture, so the following events go to
    // onTouchEvent instead of the children.
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        stopDrag();
        return true;
      case MotionEvent.ACTION_MOVE:
        invalidate();
        return true;
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // With no drag active the touch is not consumed.
    if (bitmap == null) return false;
    // Save position for dispatchDrag.
    pos.set(event.getX(), event.getY());
    dispatchDrag();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        stopDrag();
        return true;
      case MotionEvent.ACTION_MOVE:
        invalidate();
        return true;
    }
    // During a drag every event is consumed, including DOWN and other actions.
    return true;
  }

  /**
   * Adds up left/top offsets up the parent chain until ancestor, giving view's position in
   * ancestor's coordinates. A child at (10,20) inside a group at (5,100) inside this gives
   * (15,120). A view equal to ancestor or without a parent gives (0,0).
   */
  private static Point getAbsPos(ViewGroup ancestor, View view) {
    Point result = new Point(0, 0);
    if (view == ancestor) return result;
    ViewParent parent = view.getParent();
    if (parent == null) return result;
    result.offset(view.getLeft(), view.getTop());
    if (parent != ancestor) {
      Point offs = getAbsPos(ancestor, (View) parent);
      result.offset(offs.x, offs.y);
    }
    return result;
  }

  public void startDrag(View drag) {
    // Expects drag to be laid out; a zero width or height makes createBitmap throw
    // IllegalArgumentException.
    bitmap = Bitmap.createBitmap(drag.getWidth(), drag.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas dragCanvas = new Canvas(bitmap);
    drag.draw(dragCanvas);
    Point absLoc = getAbsPos(this, drag);
    // Uses the finger position saved by the last touch event.
    offset.set(absLoc.x - pos.x, absLoc.y - pos.y);
    dragStartTime = System.currentTimeMillis();
    // Reports drag-over at the starting spot right away rather than waiting for the first move.
    dispatchDrag();
    invalidate();
  }

  /**
   * Depth-first hit test with pos in view's coordinates. Children are checked in index order, and
   * the first DragDropLayout whose bounds contain the point gets the drop and ends the search.
   * Other hit children are searched with the point translated into their coordinates.
   */
  private boolean dispatchDrop(View view, Point pos) {
    if (view instanceof ViewGroup) {
      ViewGroup vp = (ViewGroup) view;
      final int N = vp.getChildCount();
      for (int i = 0; i < N; i++) {
        View child = vp.getChildAt(i);
        Rect shifted = new Rect(child.getLeft(), child.getTop(), child.getRight(),
            child.getBottom());
        if (!shifted.contains(pos.x, pos.y)) {
          continue;
        }
        Point relpos = new Point(pos.x - child.getLeft(), pos.y - child.getTop());
        if (child instanceof DragDropLayout) {
          final DragDropLayout droplayout = (DragDropLayout) child;
          droplayout.dispatchDrop();
          return true;
        } else if (view instanceof FlipView) {
          // Inside a FlipView, only descend into the page tagged as current.
          Object tag = child.getTag(R.id.currentFlipView);
          // The tag must equal Boolean true, so untagged or false-tagged pages sharing the same
          // bounds are skipped.
          if (tag == null || !tag.equals(true)) {
            continue;
          }
        }
        boolean result = dispatchDrop(child, relpos);
        if (result) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same traversal as dispatchDrop, but it notifies drag-over instead.
   */
  private boolean dispatchDragOver(View view, Point pos) {
    if (view instanceof ViewGroup) {
      ViewGroup vp = (ViewGroup) view;
      final int N = vp.getChildCount();
      for (int i = 0; i < N; i++) {
        View child = vp.getChildAt(i);
        Rect shifted = new Rect(child.getLeft(), child.getTop(), child.getRight(),
            child.getBottom());
        if (!shifted.contains(pos.x, pos.y)) {
          continue;
        }
        Point relpos = new Point(pos.x - child.getLeft(), pos.y - child.getTop());
        if (child instanceof DragDropLayout) {
          final DragDropLayout droplayout = (DragDropLayout) child;
          droplayout.dispatchDragOver();
          return true;
        } else if (view instanceof FlipView) {
          // Inside a FlipView, only descend into the page tagged as current.
          Object tag = child.getTag(R.id.currentFlipView);
          if (tag == null || !tag.equals(true)) {
            continue;
          }
        }
        boolean result = dispatchDragOver(child, relpos);
        if (result) {
          return true;
        }
      }
    }
    return false;
  }

  public void dispatchDrag() {
    long now = System.currentTimeMillis();
    boolean stopped = false;
    // Edges are ignored for the first 1000 ms after startDrag, so a drag started near an edge does
    // not fire at once. The top band is checked before the bottom band.
    if (dragOverEdgeListener != null && now - dragStartTime > 1000) {
      if (topEdge.contains(pos.x, pos.y)) {
        stopped = dragOverEdgeListener.onDragOverEdge(this, DragOverEdgeListener.EDGE_TOP);
      } else if (bottomEdge.contains(pos.x, pos.y)) {
        stopped = dragOverEdgeListener.onDragOverEdge(this, DragOverEdgeListener.EDGE_BOTTOM);
      }
    }
    // When the edge listener returned true, children get no drag-over for this event.
    if (!stopped) {
      dispatchDragOver(this, new Point((int) pos.x, (int) pos.y));
    }
  }

  public void stopDrag() {
    // Must only be called during a drag: with no bitmap, recycle throws NullPointerException.
    // Clearing the bitmap first ends the drag state before any listener runs.
    bitmap.recycle();
    bitmap = null;
    boolean dropped = dispatchDrop(this, new Point((int) pos.x, (int) pos.y));
    // A DragDropLayout counts as a hit even without a DropListener, so the miss callback is
    // skipped in that case.
    if (!dropped && dropMissListener != null) {
      dropMissListener.onDropMiss(this);
    }
    invalidate();
  }

  public void setDropMissListener(DropMissListener listener) {
    this.dropMissListener = listener;
  }

  public void setDragOverEdgeListener(DragOverEdgeListener listener) {
    this.dragOverEdgeListener = listener;
  }
}
