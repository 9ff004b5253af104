/*
 * Lists the visible languages of a country and returns the chosen language id to the caller. The
 * country comes from the "country_id" extra, or from the current manifest when that extra is
 * absent. While the screen is open, the header cycles through each language's choose-language text
 * with fade animations run by a Handler. The click listener and the adapter share mSelectedPos,
 * mHeld and mStart. The continue button returns RESULT_OK with "lang_id", and the back button
 * returns RESULT_CANCELED.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_lang;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.LinkedList;

public class activity_return_language extends Activity {

	private LinkedList<obj_lang> mSortedList = new LinkedList<>();

	private Handler handler;
	private TextView mSelectLanguageHeader;
	/**
	 * Index into mSortedList of the header text now shown; it is incremented before use, so the
	 * first swap shows index 1.
	 */
	private int mTransPos = 0;
	private Animation mFadeIn, mFadeOut;
	private Runnable textChange, fadeout, fadein;
	private ListView mListView;
	private LanguageListAdapter mAdapter;

	private Button mContinueButton;

	/**
	 * Row that the adapter highlighted for the current language on first display.
	 */
	private View mHeld;

	private String mCountryID;

	/**
	 * Chosen row index, or -1 for none.
	 */
	private int mSelectedPos = -1;

	/**
	 * True until the adapter has pre-selected the current language or the user has tapped a row.
	 */
	private boolean mStart = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_activity_choose_language);

		view_utils.directionalSetup(findViewById(R.id.get_language_top_level));
		view_utils.orientationSetup(this);

		mSelectLanguageHeader = (TextView) findViewById(R.id.select_language_header_text);

		mContinueButton = (Button) findViewById(R.id.select_language_continue_button);

		mFadeIn = new AlphaAnimation(0.0f, 1.0f);
		mFadeOut = new AlphaAnimation(1.0f, 0.0f);

		// Each fade lasts 400 ms, the same as the delay before the text swap in fadeout.
		mFadeIn.setDuration(400);
		mFadeOut.setDuration(400);

		handler = new Handler();

		findViewById(R.id.back_button).setVisibility(View.VISIBLE);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				setResult(RESULT_CANCELED);
				finish();

			}
		});

		if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
			((ImageButton)findViewById(R.id.back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
		}
		else {
			((ImageButton)findViewById(R.id.back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
		}


		// The cycle starts before mSortedList is filled below; that is fine because the first
		// callback runs 3000 ms later on this thread, after onCreate has returned.
		initiateAnimations();

		obj_country mCountry;

		if(getIntent().getExtras()!=null){

			if(getIntent().getExtras().containsKey("country_id"))
				mCountry = DataStore.get().getManifestStore().getCountryById(getIntent().getExtras().getString("country_id"));
			else
				mCountry = DataStore.get().getManifestStore().getCurrentManifest();

		}
		else
			mCountry = DataStore.get().getManifestStore().getCurrentManifest();

		// Only visible languages are kept, in the country's order.
		for(int i=0;i<mCountry.getAvailableLanguages().size();i++){

			obj_lang temp = mCountry.getAvailableLanguages().get(i);

			if(temp.isVisible()) mSortedList.add(temp);

		}

		mListView = (ListView) findViewById(R.id.select_language_list_view);

		mAdapter = new LanguageListAdapter(this, R.layout.inflate_choose_region_cell);

		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View view, int pos,
					long arg3) {

				Log.e("[ GET LANGUAGE ]", pos+"");

				// Clears the highlight that the adapter set on the pre-selected row; after this,
				// highlighting depends only on mSelectedPos.
				if (mHeld!=null){

					mHeld.setBackgroundResource(R.drawable.drawable_white_grey_outline_layers);

					mHeld.setSelected(false);

					mHeld.invalidate();

					mHeld = null;

				}

				mSelectedPos = pos;

				// Stops the adapter from pre-selecting the current language again on the next
				// redraw.
				mStart = false;

				mContinueButton.setText(mSortedList.get(pos).getChooseLanguageContinueString());

				mAdapter.notifyDataSetChanged();

			}
		});

		findViewById(R.id.select_language_continue_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An index past the end is reset to -1, so continue then does nothing; e.g. with 3
				// languages, index 3 becomes -1.
				if(mSelectedPos > mSortedList.size()-1) mSelectedPos = -1;

				if(mSelectedPos!=-1){

					Intent newIntent = new Intent();

					newIntent.putExtra("lang_id",mSortedList.get(mSelectedPos).getLanguageId());
					
					setResult(Activity.RESULT_OK, newIntent);

					finish();

				}

			}

		});

	}

	/**
	 * Sets up the header cycle: fadeout plays for 400 ms, sets alpha 0 and runs textChange;
	 * textChange moves to the next language and runs fadein; fadein restores alpha, fades in and
	 * schedules fadeout 3000 ms later. One round therefore takes about 3400 ms.
	 */
	private void initiateAnimations() {

		fadeout = new Runnable() {

			@Override
			public void run() {

				mSelectLanguageHeader.startAnimation(mFadeOut);

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						mSelectLanguageHeader.setAlpha(0f);

						textChange.run();

					}
				}, 400);

			}
		};

		fadein = new Runnable() {

			@Override
			public void run() {

				mSelectLanguageHeader.setAlpha(1f);

				mSelectLanguageHeader.startAnimation(mFadeIn);

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						fadeout.run();

					}
				}, 3000);

			}
		};

		textChange = new Runnable() {

			@Override
			public void run() {

				mTransPos++;

				// Wraps the index; with 3 languages it runs 1, 2, 0, 1 and so on.
				if (mTransPos >= mSortedList.size()) 
					mTransPos = 0;

				// With an empty list the header keeps its text, but the fade cycle goes on.
				if(!mSortedList.isEmpty()){
					mSelectLanguageHeader.setText(mSortedList.get(mTransPos).getChooseLanguageString());
				}

				fadein.run();

			}
		};

		handler.postDelayed(fadeout, 3000);

	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();

		if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		}
		else {
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		}
		
	}

	@Override
	public void onDestroy() {

		mSortedList.clear();

		// Passing null removes every pending runnable, which stops the header cycle once the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);

		super.onDestroy();

	}

	/**
	 * The ArrayAdapter holds no items of its own; getCount and getView read mSortedList directly.
	 */
	private class LanguageListAdapter extends ArrayAdapter<String> {

		public LanguageListAdapter(Context context, int textViewResourceId) {

			super(context, textViewResourceId);

		}

		public int getCount() {

			return mSortedList.size();

		}

		public View getView(final int pos, View v, ViewGroup p) {

			// Reuses the recycled row when one is given; new rows are inflated with a height of 64
			// dp.
			if (v == null) {

				LayoutInflater inf = getLayoutInflater();
				v = inf.inflate(R.layout.inflate_choose_region_cell, null);
				v.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						(int) view_utils.dpToPx(getApplicationContext(), 64)));

			}

			// The cell layout's root must be a TextView for this cast to work.
			TextView tv = (TextView) v;

			// Colour and background are reset on every bind, because a recycled row may still
			// carry the selected style.
			tv.setTextColor(Color.BLACK);

			v.setBackgroundResource(R.drawable.drawable_white_grey_outline_layers);

			// On the first bind while mStart is true, the row for the current language becomes the
			// selection: it sets mSelectedPos and the button text, and clears mStart so this
			// happens only once.
			if (mSortedList.get(pos).
					getLanguageId().
					equals(DataStore.get().
							getManifestStore().
							getCurrentLanguage().
							getLanguageId()) && mStart) {

				mSelectedPos = pos;

				mContinueButton.setText(mSortedList.get(pos).getChooseLanguageContinueString());

				v.setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable_true);

				tv.setTextColor(Color.WHITE);

				mHeld = v;

				mStart = false;

			} else if (pos == mSelectedPos) {

				v.setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable_true);

				tv.setTextColor(Color.WHITE);

				v.setSelected(true);

			}

			tv.setText(mSortedList.get(pos).getLanguageName());

			return v;

		}

	}


}
