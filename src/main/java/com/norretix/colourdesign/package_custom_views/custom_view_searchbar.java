/*
 * A search field with a clear button and a segment control, built from an inflated layout, that
 * reports text changes to one optional listener. Typing calls searchBarUpdated. When the text
 * becomes empty, searchBarCleared is called and the clear button is hidden. Non-empty text shows
 * the clear button only when showX is true. Pressing Enter drops focus and hides the soft keyboard
 * through the navigation activity held by DataStore. The public view fields are filled in init,
 * which both constructors call.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;

public class custom_view_searchbar extends RelativeLayout {


    /**
     * Callbacks for text edits: preSearchBarCleared gets the old text before the clear button
     * empties the field, and searchBarCleared follows afterwards.
     */
    public interface search_bar_listener{
        void searchBarUpdated(String newText);
        void preSearchBarCleared(String previousText);
        void searchBarCleared();
    }

    public search_bar_listener mListener;
    public EditText mSearchBar;
    public custom_view_infinite_segment_control mSegment;
    public View mRoot;
    /**
     * Controls whether the clear button appears while text is present; it is read on each text
     * change, so a new value takes effect only after the next edit.
     */
    public boolean showX = true;


    public custom_view_searchbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public custom_view_searchbar(Context context){
        super(context);
        init();
    }

    /**
     * True while the field holds at least one character.
     */
    public boolean isFiltering() {
        return mSearchBar.getText().length() != 0;
    }

    public String getSearchString()
    {
        return mSearchBar.getText().toString();
    }

    private void init() {
        mRoot = LayoutInflater.from(getContext()).inflate(R.layout.inflate_searchbar, null);
        addView(mRoot);

        mSearchBar = (EditText) mRoot.findViewById(R.id.search_bar);
        mSearchBar.setMaxLines(1);

        mSearchBar.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key action is not checked, so this runs for any Enter event; returning false
                // leaves the key to the field's own handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mSearchBar.clearFocus();
                    // The keyboard is hidden only when the navigation activity has a focused view,
                    // because the input manager needs that view's window token.
                    if (DataStore.get().mNavCenter.getCurrentFocus() != null)
                        ((InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                    Log.e("[ Key Press ]", "Enter");
                }
                return false;
            }
        });

        mSegment = (custom_view_infinite_segment_control) mRoot.findViewById(R.id.search_segment);
        mRoot.findViewById(R.id.clear_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.preSearchBarCleared(mSearchBar.getText().toString());
                }
                // Emptying the text also fires onTextChanged below, which calls searchBarCleared
                // and hides the clear button before the explicit call that follows.
                mSearchBar.setText("");

                // A field disabled elsewhere is re-enabled so the user can type again after
                // clearing.
                if (!mSearchBar.isEnabled()) {
                    mSearchBar.setEnabled(true);
                }

                if (mListener != null) {
                    mListener.searchBarCleared();
                }
            }
        });

        mSearchBar.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The listener hears every change, including one that empties the field,
                        // before the clear button's visibility is updated.
                        if (mListener != null) {
                            mListener.searchBarUpdated(charSequence.toString());
                        }
                        if (charSequence.length() > 0) {
                            if (showX) {
                                mRoot.findViewById(R.id.clear_button).setVisibility(View.VISIBLE);
                            } else {
                                mRoot.findViewById(R.id.clear_button).setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (mListener != null) {
                                mListener.searchBarCleared();
                            }

                            mRoot.findViewById(R.id.clear_button).setVisibility(View.INVISIBLE);

                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {}
                }
        );
    }
}
