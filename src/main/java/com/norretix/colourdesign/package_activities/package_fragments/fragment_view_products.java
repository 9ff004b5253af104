/*
 * Shows a searchable list of the products in the currently selected product group, and lets the
 * user open a product or toggle it as a favourite. attachMaster must run before onViewCreated,
 * because the view setup reads the master's data bundle. generateData loads the whole group into
 * masterList, filterColourList narrows it into mProductList, and the inner adapter draws
 * mProductList. A page switch stores a new group key, reloads the data and clears the search. Row
 * images are fetched per row and come back through bitmapReceived, which applies them on the UI
 * thread.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.package_custom_views.custom_view_anim_searchbar;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;

public class fragment_view_products extends extended_fragment implements segment_page_listener, bitmap_list_callback{
	
	/**
	 * Set only by attachMaster; supplies the shared data bundle and the fragment navigation.
	 */
	private fragment_master mManager;
	private View selfView;
	private all_products_adapter mAdapter;
	/**
	 * The fragment itself as the image callback, handed to fetches made inside the adapter, where
	 * this would mean the adapter.
	 */
	private bitmap_list_callback mRef = this;
	
	/**
	 * The list the adapter shows: either the very same object as masterList when no filter is
	 * active, or a new filtered list, so click positions refer to the filtered rows.
	 */
	private LinkedList<obj_product> mProductList = new LinkedList<obj_product>();
	private LinkedList<obj_product> masterList = new LinkedList<obj_product>();
	

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		this.selfView = this.setupFragment(R.layout.fragment_layout_view_colours, layoutInflater);
		// Mirrors the layout when the current language is right-to-left.
		getView().setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		return this.getView();
	}

	public void onViewCreated(View view, Bundle bundle) {
		
		// Only the presence of the key matters; its value is never read.
		if(mManager.getDataBundle().containsKey("nosearch")){
			this.selfView.findViewById(R.id.view_colours_search).setVisibility(View.GONE);
		}
		
		
		
		generateData();
		
		// Starts unfiltered by sharing masterList rather than copying it.
		mProductList = masterList;
		
		this.mAdapter = this.new all_products_adapter();
		((ListView)this.selfView.findViewById(R.id.view_colours_list)).setAdapter(this.mAdapter);
		((ListView)this.selfView.findViewById(R.id.view_colours_list)).setOnItemClickListener(new AdapterView.OnItemClickListener(){

			
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				
				// The product goes into the shared bundle under "product", and the bundle is
				// written back before the next fragment is shown in fragment_holder.
				HashMap data = mManager.getDataBundle();
				data.put("product", mProductList.get(pos));
				
				mManager.setDataBundle(data);
				mManager.gotoFragment(new fragment_product_selected(), R.id.fragment_holder);
				
			}
			
		});
		
		
		
		this.selfView.findViewById(R.id.clear_focus).setOnTouchListener(new View.OnTouchListener(){

			
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Consumes the touch only while the search field has focus: it hides the keyboard
				// and moves focus to the root view. Otherwise it returns false so the touch passes
				// on.
				if (((custom_view_anim_searchbar)fragment_view_products.this.selfView.findViewById(R.id.view_colours_search)).mEditText.hasFocus()) {
					InputMethodManager systemService = (InputMethodManager)fragment_view_products.this.getActivity().getSystemService("input_method");
					if (fragment_view_products.this.selfView != null) {
						systemService.hideSoftInputFromWindow(fragment_view_products.this.selfView.getWindowToken(), 0);
						fragment_view_products.this.selfView.clearFocus();
						fragment_view_products.this.selfView.requestFocus();
					}
					return true;
				}
				return false;
			}
		});
		
		((custom_view_anim_searchbar)selfView.findViewById(R.id.view_colours_search)).mEditText.addTextChangedListener(new TextWatcher(){

			
			public void afterTextChanged(Editable s) {
			
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
				
			}

			
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

				// 0 and 4 are VISIBLE and INVISIBLE, so the clear cross appears only while there
				// is text.
				if (s.length() > 0) {
					((custom_view_anim_searchbar)fragment_view_products.this.selfView.findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(0);
				} else {
					((custom_view_anim_searchbar)fragment_view_products.this.selfView.findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(4);
				}
				
					// The key is lowercased to match the lowercased titles, so typing "Sat" keeps
					// a title such as "Satin Sheen".
					fragment_view_products.this.filterColourList(s.toString().toLowerCase());
					fragment_view_products.this.mAdapter.notifyDataSetChanged();
							

				
			}			
		});		
	}
	
	private void generateData() {
		// gSetLastGroup with no argument reads the stored group key, which selects the group whose
		// products are loaded.
		masterList	= DataStore.get().getProductGroupStore().getProductGroups().get(DataStore.get().gSetLastGroup()).getAllProducts();
		
	}
	
	
	
	/**
	 * An empty key restores masterList itself; any other key keeps, in their original order, the
	 * products whose lowercased title contains it.
	 */
	private void filterColourList(String key) {
		LinkedList<obj_product> filteredList = new LinkedList<obj_product>();
		if (key.equals("")) {
			mProductList = masterList;
			return;
		}
		for (obj_product product : masterList) {
			if (!product.getTitle().toLowerCase().contains(key)) continue;
			filteredList.add(product);
		}

		mProductList = filteredList;
	}
	
	
	public void attachMaster(fragment_master fragment_master) {
		this.mManager = fragment_master;
	}
	
	
	@Override
	public void pageSwitched(int page) {
		
		
		// Page 0 stores "i" and every other page stores "e", before the data is reloaded for that
		// key.
		DataStore.get().gSetLastGroup((page == 0) ? "i":"e");
		
		generateData();
		
		((custom_view_anim_searchbar)selfView.findViewById(R.id.view_colours_search)).mEditText.setText("");
		// generateData replaced masterList, so mProductList must be pointed at the new list; it
		// could still hold the previous group's list or filter.
		filterColourList("");
		

		
		// The adapter refresh is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable(){

			
			public void run() {
				mAdapter.notifyDataSetChanged();
				
			}
		});
	}
	
	
	@Override
	public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
		// The fragment may be detached by the time an image arrives; in that case the bitmap is
		// dropped.
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Holders with a loader image receive the bitmap there, and others fall back to
				// mImage. This adapter always sets mLoaderImage.
				if(holder.mLoaderImage == null){
					holder.mImage.setImageBitmap(bmap);
				}else{
					holder.mLoaderImage.setImageBitmap(bmap);
				}
			}
		});
		
	}
	
	@Override
	public int getBarColour() {
		return global_static_vars.mHeaderColourSolid;
	}


	@Override
	public String getHeader() {
		return DataStore.get().getLanguageStore().getString(global_language_keys.string_all_product_screen_title);
	}

	
	@Override
	public boolean showBackButton() {
		return true;
	}


	@Override
	public boolean showGroupToggle() {
		return true;
	}
	
	
	
	
	/**
	 * Binds rows from mProductList, reusing recycled rows through the view holder kept in each
	 * row's tag.
	 */
	private class all_products_adapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mProductList.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			
			global_static_vars.view_holder mHolder = null;
			
			// Initialize new view
			if(view == null){
				mHolder = new global_static_vars.view_holder();
				// The row comes from list_utils, and its top_level layout gets an 8dp margin on
				// the left and right.
				view = list_utils.getView(getActivity(), 4, null);
				RelativeLayout.LayoutParams layout = ((RelativeLayout.LayoutParams)view.findViewById(R.id.top_level).getLayoutParams());
				layout.setMargins(view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8), 0);
				view.findViewById(R.id.top_level).setLayoutParams(layout);
				mHolder.nameTag = "product";
				mHolder.mLoaderImage = (custom_view_loader_imageview) view.findViewById(R.id.cell_image);
				view.setTag(mHolder);
			}
			
			// Reuse view and clear its old image
			else{
				mHolder = (global_static_vars.view_holder) view.getTag();
				// A recycled row still shows its previous product's image, so it is cleared before
				// the new fetch.
				mHolder.mLoaderImage.clearImage();
			}				
			// Records which position this holder now shows.
			mHolder.mPosition = pos;
			
	        // Fetch the product image; the result arrives in bitmapReceived
            cms_calls.getListProductImageNonAsync colourImage = new cms_calls.getListProductImageNonAsync(getResources(), pos, (global_static_vars.view_holder)view.getTag(), mRef, mProductList.get(pos).getPromoImage(), true);
            // The image request is passed to PostFetch, and its result returns through mRef to
            // bitmapReceived.
            new PostFetch().PostProdImageFetch(colourImage);
			
            
            ((TextView)view.findViewById(R.id.product_cell_header)).setText(mProductList.get(pos).getTitle());
            ((TextView)view.findViewById(R.id.product_cell_sellpoint1)).setText((mProductList.get(pos).getSellPoints()[0].equals("") ? "" : "\u25aa " + mProductList.get(pos).getSellPoints()[0]));
            ((TextView)view.findViewById(R.id.product_cell_sellpoint2)).setText((mProductList.get(pos).getSellPoints()[1].equals("") ? "" : "\u25aa " + mProductList.get(pos).getSellPoints()[1]));
            ((TextView)view.findViewById(R.id.product_cell_sellpoint3)).setText((!mProductList.get(pos).getSellPoints()[2].equals("") ? "\u25aa " + mProductList.get(pos).getSellPoints()[2] : ""));
            
            // The new tag shows only when the product has its change badge set and
            // mProductBadgeCount.mLeft is false. INVISIBLE keeps the tag's space in the layout.
            if(mProductList.get(pos).getChangeBadge() && !DataStore.get().mProductBadgeCount.mLeft){
        		view.findViewById(R.id.product_new_tag).setVisibility(View.VISIBLE);
        	}
        	else{
        		view.findViewById(R.id.product_new_tag).setVisibility(View.INVISIBLE);
        	}
            
            
            // The heart is filled when the favourites for the current group key contain this
            // product, and open otherwise.
            if(DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mProductList.get(pos))){
            	((ImageView)view.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
            }
            else{
            	((ImageView)view.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
            }
            
            
            
            // The position is stored on the button each time the row is bound, so a recycled row's
            // listener reads the current product.
            view.findViewById(R.id.product_toggle_add).setTag(pos);
            view.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener(){


				@Override
				public void onClick(View v) {
					
					// The stored position indexes mProductList as it stands at click time.
					final int id = ((Integer)v.getTag()).intValue();
					
					//Is not a favourite
        			if(!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mProductList.get(id))){
    	    			// The clicked view travels as an extra so onSuccess can fill the icon of
    	    			// the button that was pressed.
    	    			data_favourite_pod call = data_favourite_pod.initAdd(getActivity(), mProductList.get(id), DataStore.get().gSetLastGroup());
        				call.addExtra("view", v);
        				
        				call.setListener(new data_favourite_pod.favourite_listener() {
        					
							@Override
							public void onSuccess(HashMap<String, Object> data) {
								((ImageView)data.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
							}
	
							@Override
							public void onFailure() {}
        					
        				});
        				// If the call fails, the icon stays as it was.
        				call.call();
    	    		}
    	    		//Is a favourite
    	    		else{
    	    			// The removal mirrors the add: on success the icon is set back to the open
    	    			// heart.
    	    			data_favourite_pod call = data_favourite_pod.initRemove(getActivity(), mProductList.get(id), DataStore.get().gSetLastGroup());
    	    			call.addExtra("view", v);
        				
        				call.setListener(new data_favourite_pod.favourite_listener() {
        					
							@Override
							public void onSuccess(HashMap<String, Object> data) {
								((ImageView)data.get("view")).setImageResource(R.drawable.images_favourite_white_open);
								
							}
	
							@Override
							public void onFailure() {}
        					
        				});
        				call.call();
    	    			
    	    		}     			
					
					
				}
    			
    			
    		});
            
			
			// The row is returned with its text and icons set; its image may still arrive later.
			return view;
		}
		
		
		
	}



	
}
