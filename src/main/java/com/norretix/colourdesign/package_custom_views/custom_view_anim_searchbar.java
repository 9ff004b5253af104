/*
 * Builds a search bar whose edit text fills the whole bar, with a magnifier icon at the start, a
 * clear-cross icon at the end and a zero-size button added last. After the first layout pass it
 * places the magnifier at the centre and builds two 200ms animators that move its left margin
 * between the centre and 8dp. A focus listener, installed only in that pass, slides the icon left
 * when the field gains focus and back when it loses focus while empty. The Enter key and the
 * keyboardDismissed callback both clear focus, which drives the slide back.
 */
package com.norretix.colourdesign.package_custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.LoudEditText;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_anim_searchbar extends RelativeLayout implements LoudEditText.LoudEditTextCallback {

    public Button mFocusOffset;
    public LoudEditText mEditText;
    public ImageView mMagnifyImage;
    public ImageView mCrossImage;
    public String mLastSearch = "";
    private RelativeLayout.LayoutParams mMagnifyParams,mCrossParams;
    /**
     * Set by the textInput callback; it is read only once, in the first layout pass, to decide
     * whether the magnifier starts at the left.
     */
    public boolean isThereText = false;
    private ValueAnimator mSlideMagnifyLeft;
    private ValueAnimator mSlideMagnifyCenter;
    /**
     * True while the magnifier sits at the left, so neither animator is replayed when focus events
     * repeat.
     */
    private boolean hasSlid = false;

    public custom_view_anim_searchbar(Context context) {
        super(context);
        init();
    }

    public custom_view_anim_searchbar(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public void init(){

        //Background
        setBackgroundResource(R.drawable.drawable_search_bar_bg);

        mFocusOffset = new Button(getContext());
        RelativeLayout.LayoutParams mFocusOffsetParams = new RelativeLayout.LayoutParams(0,0);
        mFocusOffset.setLayoutParams(mFocusOffsetParams);


        mEditText = new LoudEditText(getContext());
        mEditText.mCallback = this;

        mEditText.setClickable(true);

        mEditText.setMaxLines(1);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Checks only the key code, not the action, so both the press and the release of Enter are
        // consumed here.
        mEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    // The window token comes from the focused view of the activity held in
                    // DataStore, so the keyboard is hidden and focus cleared only when that
                    // activity has a focused view.
                    if(DataStore.get().mNavCenter.getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                        clearFocus();
                    }

                    return true;
                }

                return false;
            }
        });

        // The 48dp padding on both sides keeps typed text clear of the 32dp magnifier and the 24dp
        // cross drawn over the edit text.
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mEditText.setLayoutParams(editTextParams);
        mEditText.setBackgroundColor(Color.TRANSPARENT);
        mEditText.setGravity(Gravity.CENTER_VERTICAL);

        mMagnifyImage = new ImageView(getContext());
        mCrossImage = new ImageView(getContext());
        // In the layout editor preview fixed 64px sizes are used and no padding is set.
        if(!isInEditMode()) {
            mMagnifyParams = new RelativeLayout.LayoutParams(view_utils.dpToPx(getContext(), 32), view_utils.dpToPx(getContext(), 32));
            mCrossParams = new RelativeLayout.LayoutParams(view_utils.dpToPx(getContext(), 24), view_utils.dpToPx(getContext(), 24));
            mEditText.setPaddingRelative(view_utils.dpToPx(getContext(), 48), 0, view_utils.dpToPx(getContext(), 48), 0);
        }
        else{
            mMagnifyParams = new RelativeLayout.LayoutParams(64, 64);
            mCrossParams = new RelativeLayout.LayoutParams(64, 64);
        }
        // The start and top rules only anchor the magnifier; its real position comes from the
        // margins set after layout and by the animators.
        mMagnifyParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        mCrossParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        mMagnifyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mCrossParams.addRule(RelativeLayout.CENTER_VERTICAL);


        mMagnifyImage.setImageResource(R.drawable.images_magnify_glass);
        mCrossImage.setImageResource(R.drawable.images_circle_cross);

        mMagnifyImage.setColorFilter(new PorterDuffColorFilter(global_static_vars.mHeaderColourSolid, PorterDuff.Mode.SRC_ATOP));
        mCrossImage.setColorFilter(new PorterDuffColorFilter(global_static_vars.mHeaderColourSolid, PorterDuff.Mode.SRC_ATOP));

        mCrossParams.setMarginEnd(view_utils.dpToPx(getContext(),8));
        mCrossImage.setLayoutParams(mCrossParams);
        addView(mEditText);
        addView(mMagnifyImage);
        addView(mCrossImage);
        addView(mFocusOffset);




        // The cross starts hidden, and a click on it empties the field and hides it again.
        mCrossImage.setVisibility(View.INVISIBLE);

        mCrossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             mEditText.setText("");
             mCrossImage.setVisibility(View.INVISIBLE);
            }
        });

        // Sizes are only known after the first layout pass
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removing the listener first makes this block run once, so the animators and the
                // focus listener are not built twice.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Subtracting 16dp, half the 32dp icon, centres it: with a 1080px-wide bar and
                // 16dp as 48px, the left margin is 540 - 48 = 492.
                mMagnifyParams.setMargins(getWidth()/2 - view_utils.dpToPx(getContext(),16),getHeight()/2 - view_utils.dpToPx(getContext(),16),0,0);
                // Start and end values are fixed here from the first measured width, so a later
                // width change does not move the centre point the animators use.
                mSlideMagnifyLeft = ValueAnimator.ofInt(getWidth()/2 - view_utils.dpToPx(getContext(),16), view_utils.dpToPx(getContext(),8));
                mSlideMagnifyCenter = ValueAnimator.ofInt(view_utils.dpToPx(getContext(),8), getWidth()/2 - view_utils.dpToPx(getContext(),16));

                //Normal defaults to a duration of ~300ms
                mSlideMagnifyLeft.setDuration(200);
                mSlideMagnifyCenter.setDuration(200);

                mSlideMagnifyLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        // Each frame keeps the vertical centring margin and reapplies the params
                        // so the layout updates.
                        mMagnifyParams.setMargins((int)valueAnimator.getAnimatedValue(), getHeight()/2 - view_utils.dpToPx(getContext(),16),0,0);
                        mMagnifyImage.setLayoutParams(mMagnifyParams);

                    }
                });
                mSlideMagnifyCenter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        mMagnifyParams.setMargins((int)valueAnimator.getAnimatedValue(), getHeight()/2 - view_utils.dpToPx(getContext(),16),0,0);
                        mMagnifyImage.setLayoutParams(mMagnifyParams);
                    }
                });

                // Text typed before the first layout makes the icon slide left at once.
                if(isThereText){
                    mSlideMagnifyLeft.start();
                    hasSlid = true;
                }

                mMagnifyImage.setLayoutParams(mMagnifyParams);

                mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if(hasFocus && !hasSlid){
                            mSlideMagnifyLeft.start();
                            hasSlid = true;
                        }
                        // Focus loss slides the icon back only when the field is empty, so a
                        // search with text keeps the icon at the left.
                        if(!hasFocus && hasSlid && mEditText.getText().toString().equals("")){
                            mSlideMagnifyCenter.start();
                            hasSlid = false;
                        }

                    }
                });

            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){

        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

    }


    @Override
    public void keyboardDismissed() {
        Log.e("Keyboard Dismissed","true");
        // Clearing focus fires the focus listener, which recentres the icon when the field is
        // empty.
        clearFocus();
    }

    @Override
    public void textInput() {

        isThereText = true;

    }
}
