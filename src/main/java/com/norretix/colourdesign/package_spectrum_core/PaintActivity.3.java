package com.norretix.colourdesign.package_spectrum_core;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_choose_destination;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;

public class PaintActivity extends Activity implements
		ImageGestureController.InteractionListener, UpdateListener,
		texture_sizing_callback, texture_resizing_callback, rendering_complete
{
	public static boolean OriginalModeEnabled;
	public static boolean PaintModeEnabled = true;
	public static UpdateListener mUpdateListener;
	public static obj_project mProjectTemp;

	private adapter_header mHeaderAdapter;
	private adapter mColAdapter;
	protected static SpectrumColor mCurrentColor;

	private ImageGestureController controller;
	private ValueAnimator alphaAnim;
	private boolean save_pressed = false;
	private boolean mToolboxOpened = false;
	private ObjectAnimator mIn;
	private ObjectAnimator mOut;

	private int mCurrentHeader = 0;
	private int lastSelectedHeader = 0;

	private void controllerNull()
	{
		if (controller != null)
		{
			controller.setInteractionListener(null);
			controller.setManipulationListener(null);
			controller = null;
		}
	}

	private void getInitialColour()
	{
		mHeaderAdapter.sortList();

		int i = 0;
		if (DataStore.get().mEndUserLoadImage != null
				&& !DataStore.get().mEndUserLoadImage.mAreas.isEmpty())
		{

			mCurrentColor =
					new SpectrumColor(
							DataStore.get().mEndUserLoadImage.mAreas
									.get(DataStore.get().mEndUserLoadImage.mAreas.size() - 1)
									.getColour());

			for (obj_palette colItem : mHeaderAdapter.mSortedList)
			{
				if (colItem.getColours().contains(mCurrentColor.mColour))
				{
					mColAdapter.mCurrentPalette = mHeaderAdapter.mSortedList.get(i);
					mCurrentHeader = i;
					lastSelectedHeader = mCurrentHeader;
					mColAdapter.notifyDataSetChanged();
					i += 1;
					break;
				}
				i += 1;
			}
		} else
		{
			i = 0;
			while (mCurrentColor == null)
			{
				try
				{
					try
					{
						obj_palette palette = mHeaderAdapter.mSortedList.get(i);
					} catch (
							IndexOutOfBoundsException e)
					{
						break;
					}

					try
					{
						if (mHeaderAdapter.mSortedList.get(i).getColours().get(0) != null)
						{
							mCurrentColor = new SpectrumColor(
									mHeaderAdapter.mSortedList.get(i).getColours().get(0));

							lastSelectedHeader = i;
							mColAdapter.mCurrentPalette = mHeaderAdapter.mSortedList
									.get(i);
							mCurrentHeader = i;
							mColAdapter.notifyDataSetChanged();
						}
					} catch (IndexOutOfBoundsException e)
					{
						//Do nothing we will get one eventually.
					}
				} catch (NullPointerException mNullErro)
				{
					//Do nothing we will get one eventually.
				}
				i += 1;
			}
		}
		if (mCurrentColor != null)
		{
			custom_view_horizontal_listview horizontalListView = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers);
			horizontalListView.scrollToPosition(i - 1);
		}
	}

	private void instantiateProject()
	{
		mProjectTemp.mProjectName = "Temp Project";

		mProjectTemp.mCreated = "" + System.currentTimeMillis();
		mProjectTemp.mModified = "" + System.currentTimeMillis();

		Log.e("TAG", "TAG");
	}

	private void toggleToolbox()
	{
		if (!mToolboxOpened)
		{
			mOut.start();

			if (!PaintModeEnabled)
				findViewById(R.id.button_pan).callOnClick();
		} else
			mIn.start();

		alphaAnim.start();
		mToolboxOpened = !mToolboxOpened;
	}

	private void lock()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	private void save()
	{
		instantiateProject(); ///Create temp proj instance
		save_pressed = true;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mProjectTemp.mImages.add(SingletonModel.save());

				if (DataStore.get().mSaveStyle == SingletonModel.SaveStyle.PRESET_PROJECT)
				{
					mProjectTemp.mImages.get(0).mTitle = DataStore.get().mPresetImageName;
					mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().gSetLastGroup();

					if (DataStore.get().getUserSession().isUserLoggedIn())
					{
						data_online_project_handler.add_image_end_user(DataStore.get().mPresetProject, mProjectTemp.mImages.get(0), new data_online_project_handler.project_callbacks()
						{
							@Override
							public void project_event_completed(int event_type, Object... object)
							{
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
										DataStore.get().mForwardProjectId = DataStore.get().mPresetProject.mProjectId;
										DataStore.get().did_save = true;
										DataStore.get().mEndUserLoadImage = null;
										DataStore.get().mEndUserLoadArea = null;
										DataStore.get().mEndUserLoadProject = null;
										mUpdateListener = null;

										controllerNull();
										PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
										if (mCurrentCanvas != null)
											mCurrentCanvas.free();

										SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
										SingletonModel.setImageGestureController(null);
										SingletonModel.setCurrentToolButtonStrategy(null);
										SingletonModel.setCurrentMagicSubmask(null);
										SingletonModel.setCurrentPaintImage(null);
										SingletonModel.setCurrentPaintColor(null);
										SingletonModel.getInstance(getActivity()).slices.clear();

										((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
										SingletonModel.setSeekbarAndTextView(null, null);

										SingletonModel.mResizeCallback = null;
										SingletonModel.mRenderComp = null;
										SingletonModel.mCallback = null;
										SingletonModel.mBin = null;
										SingletonModel.mAct = null;

										for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
										{
											mHtp.referenceLayer = null;
										}
										SingletonModel.getCurrentHotspots().clear();

										for (Hotspot mHtp : SingletonModel.getUndoHotspots())
										{
											mHtp.referenceLayer = null;
										}
										SingletonModel.getUndoHotspots().clear();

										SingletonModel.clearPolyUpdate();

										DataStore.get().mAllColorCollections.clear();
										DataStore.get().mAllColorsResults.clear();
										DataStore.get().mAllColourResultSelected = null;
										System.gc();

										OriginalModeEnabled = false;
										PaintActivity.PaintModeEnabled = true;
										finish();
									}
								});
							}

							@Override
							public void project_event_error()
							{
								getActivity().runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

									}
								});

							}
						});
					} else
					{
						try
						{
							data_offline_project_handler_json.add_image(DataStore.get().mPresetProject, mProjectTemp.mImages.get(0), new data_offline_callbacks()
							{
								@Override
								public void completed(Object... object)
								{
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

											DataStore.get().mForwardProjectId = DataStore.get().mPresetProject.mProjectId;
											DataStore.get().did_save = true;
											DataStore.get().mEndUserLoadImage = null;
											DataStore.get().mEndUserLoadArea = null;
											DataStore.get().mEndUserLoadProject = null;
											mUpdateListener = null;

											controllerNull();
											PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
											if (mCurrentCanvas != null)
												mCurrentCanvas.free();

											SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
											SingletonModel.setImageGestureController(null);
											SingletonModel.setCurrentToolButtonStrategy(null);
											SingletonModel.setCurrentMagicSubmask(null);
											SingletonModel.setCurrentPaintImage(null);
											SingletonModel.setCurrentPaintColor(null);
											SingletonModel.getInstance(getActivity()).slices.clear();

											((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
											SingletonModel.setSeekbarAndTextView(null, null);

											SingletonModel.mResizeCallback = null;
											SingletonModel.mRenderComp = null;
											SingletonModel.mCallback = null;
											SingletonModel.mBin = null;
											SingletonModel.mAct = null;

											for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
											{
												mHtp.referenceLayer = null;
											}
											SingletonModel.getCurrentHotspots().clear();

											for (Hotspot mHtp : SingletonModel.getUndoHotspots())
											{
												mHtp.referenceLayer = null;
											}
											SingletonModel.getUndoHotspots().clear();

											SingletonModel.clearPolyUpdate();

											DataStore.get().mAllColorCollections.clear();
											DataStore.get().mAllColorsResults.clear();
											DataStore.get().mAllColourResultSelected = null;
											System.gc();

											OriginalModeEnabled = false;
											PaintActivity.PaintModeEnabled = true;
											finish();
										}
									});
								}
							});
						} catch (Exception e)
						{
						}
					}

				} else
				{
					mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().gSetLastGroup();

					if (!DataStore.get().mEndUserAdding)
					{
						fragment_choose_destination mChooseDestinationFragment = new fragment_choose_destination();
						mChooseDestinationFragment.setProject(mProjectTemp);
						mChooseDestinationFragment.setImage(mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1));
						DataStore.get().mStarterFragment = mChooseDestinationFragment;

						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

								Intent intent = new Intent(getActivity(), activity_extended_fragment_temp_holder.class);
								startActivityForResult(intent, 999);
							}
						});
					} else
					{
						DataStore.get().mEndUserAdding = false;
						if (DataStore.get().getUserSession().isUserLoggedIn())
						{
							mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mId = DataStore.get().mEndUserLoadImage.mId;
							mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mTitle = DataStore.get().mEndUserLoadImage.mTitle;
							mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().mEndUserLoadImage.mImageGroup;
							DataStore.get().mForwardProjectId = DataStore.get().mEndUserLoadProject.mProjectId;

							data_online_project_handler.update_image(DataStore.get().mEndUserLoadProject, mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1),
									new data_online_project_handler.project_callbacks()
									{
										@Override
										public void project_event_completed(int event_type, Object... keypair)
										{
											getActivity().runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
													DataStore.get().did_save = true;
													DataStore.get().mEndUserLoadImage = null;
													DataStore.get().mEndUserLoadArea = null;
													DataStore.get().mEndUserLoadProject = null;
													mUpdateListener = null;

													controllerNull();
													PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
													if (mCurrentCanvas != null)
														mCurrentCanvas.free();

													SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
													SingletonModel.setImageGestureController(null);
													SingletonModel.setCurrentToolButtonStrategy(null);
													SingletonModel.setCurrentMagicSubmask(null);
													SingletonModel.setCurrentPaintImage(null);
													SingletonModel.setCurrentPaintColor(null);
													SingletonModel.getInstance(getActivity()).slices.clear();

													((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
													SingletonModel.setSeekbarAndTextView(null, null);

													SingletonModel.mResizeCallback = null;
													SingletonModel.mRenderComp = null;
													SingletonModel.mCallback = null;
													SingletonModel.mBin = null;
													SingletonModel.mAct = null;

													for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
													{
														mHtp.referenceLayer = null;
													}
													SingletonModel.getCurrentHotspots().clear();

													for (Hotspot mHtp : SingletonModel.getUndoHotspots())
													{
														mHtp.referenceLayer = null;
													}
													SingletonModel.getUndoHotspots().clear();

													SingletonModel.clearPolyUpdate();

													DataStore.get().mAllColorCollections.clear();
													DataStore.get().mAllColorsResults.clear();
													DataStore.get().mAllColourResultSelected = null;
													System.gc();

													OriginalModeEnabled = false;
													PaintActivity.PaintModeEnabled = true;
													finish();
												}
											});
										}

										@Override
										public void project_event_error()
										{
											getActivity().runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
												}
											});
										}
									});
						} else
						{
							DataStore.get().mForwardProjectId = DataStore.get().mEndUserLoadProject.mProjectId;

							try
							{
								mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mId = DataStore.get().mEndUserLoadImage.mId;
								mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mTitle = DataStore.get().mEndUserLoadImage.mTitle;
								mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().mEndUserLoadImage.mImageGroup;

								data_offline_project_handler_json.alter_image(DataStore.get().mEndUserLoadProject, mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1));
							} catch (Exception e)
							{
								e.printStackTrace();
							}

							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

									DataStore.get().did_save = true;
									DataStore.get().mEndUserLoadImage = null;
									DataStore.get().mEndUserLoadArea = null;
									DataStore.get().mEndUserLoadProject = null;
									mUpdateListener = null;

									controllerNull();
									PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
									if (mCurrentCanvas != null)
										mCurrentCanvas.free();

									SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
									SingletonModel.setImageGestureController(null);
									SingletonModel.setCurrentToolButtonStrategy(null);
									SingletonModel.setCurrentMagicSubmask(null);
									SingletonModel.setCurrentPaintImage(null);
									SingletonModel.setCurrentPaintColor(null);
									SingletonModel.getInstance(getActivity()).slices.clear();

									((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
									SingletonModel.setSeekbarAndTextView(null, null);

									SingletonModel.mResizeCallback = null;
									SingletonModel.mRenderComp = null;
									SingletonModel.mCallback = null;
									SingletonModel.mBin = null;
									SingletonModel.mAct = null;

									for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
									{
										mHtp.referenceLayer = null;
									}
									SingletonModel.getCurrentHotspots().clear();

									for (Hotspot mHtp : SingletonModel.getUndoHotspots())
									{
										mHtp.referenceLayer = null;
									}
									SingletonModel.getUndoHotspots().clear();

									SingletonModel.clearPolyUpdate();

									DataStore.get().mAllColorCollections.clear();
									DataStore.get().mAllColorsResults.clear();
									DataStore.get().mAllColourResultSelected = null;
									System.gc();

									OriginalModeEnabled = false;
									PaintActivity.PaintModeEnabled = true;
									finish();
								}
							});
						}
					}
				}
			}
		}).start();

	}
}
