/*
 * FrameLayout that DragContainer treats as a drop target. When the finger is over it, the
 * container calls dispatchDragOver or dispatchDrop, and these forward to optional listeners. As a
 * direct child of the RecyclerView with id scroll_start_recycler_view, it also forces a 4:3 size.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.branetra.news.R;

public class DragDropLayout extends FrameLayout {
  private static final String TAG = "DragDropLayout";

  public interface DropListener {
    /**
     * The argument is this DragDropLayout, the target, not the view being dragged.
     */
    void onDrop(View dragged);
  }

  public interface DragOverListener {
    void onDragOver(View dragged);
  }

  private DropListener dropListener = null;
  private DragOverListener dragOverListener = null;

  public DragDropLayout(Context context) {
    super(context);
  }

  public DragDropLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DragDropLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setDropListener(DropListener listener) {
    this.dropListener = listener;
  }

  public void setDragOverListener(DragOverListener listener) {
    this.dragOverListener = listener;
  }

  /**
   * Dispatches Drop events to this DragDropLayout.
   */
  public void dispatchDrop() {
    // With no listener the drop is ignored, yet DragContainer has already counted it as a hit.
    if (this.dropListener != null) {
      this.dropListener.onDrop(this);
    }
  }

  /**
   * Dispatches DragOver events to this DragDropLayout.
   */
  public void dispatchDragOver() {
    if (this.dragOverListener != null) {
      this.dragOverListener.onDragOver(this);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    ViewParent parent = getParent();
    if (parent instanceof RecyclerView &&
        ((RecyclerView) parent).getId() == R.id.scroll_start_recycler_view) {
      // Width comes from the incoming spec and height is three quarters of it, both EXACTLY
      // whatever the original modes. For example, 400px wide gives 300px tall.
      int width = MeasureSpec.getSize(widthMeasureSpec);
      super.onMeasure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec((int)(width * 3.f / 4.f), MeasureSpec.EXACTLY));
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
