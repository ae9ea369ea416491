/*
 * Connects three inputs to one clear button and one listener. The text watcher and the focus
 * callback both work out whether the button sits in the right compound drawable slot. The touch
 * handler reads that slot to decide whether a tap clears the text. The editor action and pre-IME
 * key hooks report done or canceled.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An EditText with a clear button at its end. The button shows while the field has focus and
 * text; tapping it empties the field. The listener hears when the user confirms the input with the
 * keyboard's action key (done) and when the user leaves the field with Back (canceled, telling
 * whether the field was empty).
 */
public abstract class BaseClearableEditText extends EditText {

    public interface OnActionListener {
        void done();

        void canceled(boolean empty);
    }

    private OnActionListener mOnActionListener;
    private Drawable mClearButton;

    public BaseClearableEditText(Context context) {
        super(context);
        init();
    }

    public BaseClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * @return the image of the clear button
     */
    protected abstract Drawable createClearButton();

    /**
     * Runs from every constructor, before a subclass's own field initializers, so
     * createClearButton may rely only on the context.
     */
    private void init() {
        mClearButton = createClearButton();
        // setCompoundDrawables draws at the drawable's own bounds, so they are set once to the
        // intrinsic size; the touch test uses the same width.
        mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
        setClearButtonVisible(false);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus is checked too, since text can change from code while another view has
                // focus. Tapping the button sets empty text, which hides it again here.
                setClearButtonVisible(isFocused() && !TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A key event counts only on its down action, so the up event of the same Enter
                // press does not fire done a second time.
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_GO || enterKey) {
                    hideKeyboard();
                    if (mOnActionListener != null) {
                        mOnActionListener.done();
                    }
                    return true;
                }
                // Other actions, such as next, are not consumed and get the default handling.
                return false;
            }
        });
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    public void setClearButtonVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // The slots are left, top, right and bottom. Only the right one changes, and onTouchEvent
        // reads a null right slot as hidden.
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearButton : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearButtonVisible(focused && !TextUtils.isEmpty(getText()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean clearButtonShown = getCompoundDrawables()[2] != null;
        // Example: with width 400, right padding 16 and a 48 px image, an ACTION_UP at x >= 336
        // clears the text. Down and move events still go to super.
        if (clearButtonShown && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - mClearButton.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // This runs before the input method sees Back, and the event is not consumed, so it still
        // reaches the input method.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnActionListener != null) {
            mOnActionListener.canceled(TextUtils.isEmpty(getText()));
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
