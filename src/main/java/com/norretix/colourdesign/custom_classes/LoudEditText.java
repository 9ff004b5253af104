/*
 * Reports two events to mCallback: the back key arriving before the input method handles it,
 * treated as the keyboard being dismissed, and a non-empty string passed to hasItGotText.
 * mCallback must be set before either happens.
 */
package com.norretix.colourdesign.custom_classes;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class LoudEditText extends EditText{

    public LoudEditTextCallback mCallback;

    public LoudEditText(Context ct){
        super(ct);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mCallback.keyboardDismissed();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Tests the argument, not the view's own text, and notifies only when it is non-empty.
     */
    public boolean hasItGotText(String expectedString){
        boolean status = !expectedString.equals("");
        if (status)
            mCallback.textInput();
        return status;
    }

    public interface LoudEditTextCallback{
        void keyboardDismissed();
        void textInput();
    }
}
