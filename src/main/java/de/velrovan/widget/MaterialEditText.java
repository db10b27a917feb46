package de.velrovan.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weltalor.umd.R;

/**
 * This widget simulates the material design behavior for an {@link android.widget.EditText} widget.
 * <p/>
 * It is a LinearLayout holding the EditText and a TextView as error indication view.
 * <p/>
 * If field is not valid, an error text appears below the EditText.
 */
public class MaterialEditText extends LinearLayout implements
        View.OnFocusChangeListener {
    private EditText mEditTextDataView;
    private String mErrorText;
    private TextView mErrorTextView;
    private OnFocusChangeListener mExternalFocusChangeListener;

    // we store the visibility as an logical state only.
    // that avoids that the user must not set visibility on his own.
    private int mOrgErrorFieldVisibility = View.VISIBLE;

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called after Widget was inflated. Processes the subviews.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // EditText extends TextView, so the EditText check must come first, or the input field
        // would be taken as the error view. If there are several children of one kind, the last
        // one wins. Both children are required, because the other methods use them without null
        // checks.
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            if (view instanceof EditText) {
                mEditTextDataView = (EditText) view;
                // simulate matrial design behavior
                // this will affect the bottom divider line only.
                mEditTextDataView.getBackground().setColorFilter(getResources().getColor(R.color.edittext_divider_color), PorterDuff.Mode.SRC_IN);
            } else if (view instanceof TextView) {
                // error text view below the edittext.
                // backup the visibility and store as "logical state"
                mErrorTextView = (TextView) view;
                mOrgErrorFieldVisibility = mErrorTextView.getVisibility();
            }
        }
    }

    /**
     * This is the forwarding of the error field and also set the text a visible
     * in the TextView.
     *
     * @param pErrorText error text, or null if the field is valid
     */
    public void setError(String pErrorText) {
        // store original error text. So we can restore the error when editText has focus again.
        mErrorText = pErrorText;

        // process the TextView subview
        this.processErrorTextView(pErrorText);

        // process the EditText sub view
        this.processEditDataView();
    }

    private void processErrorTextView(String error) {
        mErrorTextView.setText(error);
        // While the field is invalid, the error view is always shown. Once it is valid, the view
        // returns to its stored logical visibility.
        mErrorTextView.setVisibility(this.isFieldValid() ? mOrgErrorFieldVisibility : View.VISIBLE);
    }

    private void processEditDataView() {
        // Only the background drawable is tinted, matching the divider tint set in
        // onFinishInflate.
        if (!this.isFieldValid()) {
            mEditTextDataView.getBackground().setColorFilter(
                    this.getResources().getColor(R.color.edittext_error_color),
                    PorterDuff.Mode.SRC_IN);
        } else {
            mEditTextDataView.getBackground().setColorFilter(
                    this.getResources()
                            .getColor(R.color.edittext_divider_color),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The external listener runs first, before the error state is restored or hidden.
        if (mExternalFocusChangeListener != null) {
            mExternalFocusChangeListener.onFocusChange(view, hasFocus);
        }
        // Focus events reach this method only after setOnFocusChangeListener has registered this
        // object on the EditText.
        if (view != null && view.getId() == mEditTextDataView.getId()) {
            this.onFocusChangedEditTextDataView(hasFocus);
        }
    }

    /**
     * Restores the error behavior on focus and hides the error text when the focus is lost.
     */
    private void onFocusChangedEditTextDataView(boolean hasFocus) {

        if (hasFocus) {
            // if we have an error text set before, continue with error behavior
            if (mErrorText != null) {
                // Re-applying the stored text shows the error view again and restores the error
                // tint.
                this.setError(mErrorText);
            }

        } else {
            // Only the error view is reset. mErrorText and the error tint are kept, so
            // isFieldValid stays false and the error returns on the next focus.
            mErrorTextView.setText(null);
            // restore original TextView visibility state
            mErrorTextView.setVisibility(mOrgErrorFieldVisibility);
        }
    }

    @Override
    public boolean hasFocus() {
        return mEditTextDataView.hasFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is not called, so only the EditText changes. The layout itself keeps its own
        // state.
        mEditTextDataView.setEnabled(enabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        mEditTextDataView.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        mEditTextDataView.setFocusableInTouchMode(focusableInTouchMode);
    }

    /**
     * only enable/show error field if we have an error text before.
     */
    public boolean requestFieldFocus() {
        // Whitespace-only text does not force visibility, although it still counts as invalid.
        // VISIBLE persists after the error is cleared.
        if (mErrorText != null && !(mErrorText.trim().isEmpty())) {
            // only show the error field if we have an error message.
            // So it's for the field only, not for a global field error.
            mOrgErrorFieldVisibility = View.VISIBLE;
        }

        boolean result = mEditTextDataView.requestFocus();

        // move the cursor to the end of current text
        int pos = 0;
        Editable txt = mEditTextDataView.getText();
        if (txt != null) {
            pos = txt.length();
        }
        // An equal start and end give a plain cursor. For "abc" it is placed at 3.
        mEditTextDataView.setSelection(pos, pos);
        return result;
    }

    /**
     * this is the same as {@link EditText#setOnFocusChangeListener(OnFocusChangeListener)}
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        mExternalFocusChangeListener = onFocusChangeListener;
        // This replaces any listener set directly on the EditText.
        mEditTextDataView.setOnFocusChangeListener(this); // we forward the event, so we must be the listener.
    }

    /**
     * if an error is set, this field is assumed to be invalid.
     */
    public boolean isFieldValid() {
        // Only null counts as valid. An empty string still marks the field as invalid.
        return mErrorText == null;
    }

    public String getText() {
        return mEditTextDataView.getText().toString();
    }

    public void setText(String text) {
        mEditTextDataView.setText(text);
    }

    public void setTypeface(Typeface font) {
        mEditTextDataView.setTypeface(font);
    }

    public String getError() {
        return mErrorText;
    }

    @Override
    public boolean isEnabled() {
        return mEditTextDataView.isEnabled();
    }

    public EditText getEditTextDataView() {
        return mEditTextDataView;
    }


}
