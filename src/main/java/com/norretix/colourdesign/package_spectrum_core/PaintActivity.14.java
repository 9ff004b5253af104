package com.norretix.colourdesign.package_spectrum_core;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.BrushStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PolygonStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.UnlinkCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.ColorCircleDrawableView;
import com.norretix.colourdesign.package_utils.view_utils;
import java.util.LinkedList;

public class PaintActivity extends Activity implements ImageGestureController.InteractionListener,UpdateListener,texture_sizing_callback,texture_resizing_callback,rendering_complete
{
    private areas_adapter                       mAreasAdapter;
    private int                                 mAreaSelected                           = 0;

    ////////////////////////////////////////////////////////////////////////////
    //Area adapter & response
    private class areas_adapter extends BaseAdapter
    {
        //Member vars
        private LinkedList<dual_container<Integer,PaintLayer>> layers = new LinkedList<>();

        //Specialisation - Interface - BaseAdapter
        @Override
        public int getCount()
        {
            //Update list
            layers.clear();
            int count = 0;
            for (PaintLayer layer : SingletonModel.getCurrentCanvas().paintLayerChain)
            {
                //Filter
                if (layer instanceof BrushStrokePaintLayer || layer instanceof PolygonStrokePaintLayer)
                {
                    if (layer.isErase() == false)
                    {
                        layers.add(new dual_container(count, layer));
                    }
                }
                else
                {
                    layers.add(new dual_container(count, layer));
                }
                count++;
            }

            return layers.size();
        }

        //Specialisation - Interface - BaseAdapter
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        //Specialisation - Interface - BaseAdapter
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        //Specialisation - Interface - BaseAdapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            if (layers.get(position).getObject2().isChild() == false)
            {
                view = getLayoutInflater().inflate(R.layout.inflate_colourise_area_cell, null);
                ImageView img = view.findViewById(R.id.cell_image);
                img.setImageBitmap(layers.get(position).getObject2().getThumbnail());
                TextView text = view.findViewById(R.id.cell_name);
                text.setText(layers.get(position).getObject2().getName());

                view.setTag(position);
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mAreaSelected = (int)v.getTag();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Show dialogue
                                UIAlertDialogue.AlertInput dialogue = UIAlertDialogue.getNewInput(getActivity());
                                dialogue.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_rename_title));
                                dialogue.setMessage("");
                                dialogue.setPreFill(layers.get(mAreaSelected).getObject2().getName());
                                dialogue.addOptions(
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok),
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel)
                                );
                                dialogue.setListener(new UIAlertDialogue.UIAlertInputListener()
                                {
                                    @Override
                                    public void dialogueCancelled()
                                    {

                                    }
                                    @Override
                                    public void optionSelected(int pos, String info)
                                    {
                                        if (pos == 0)
                                        {
                                            layers.get(mAreaSelected).getObject2().setName(info);
                                            mAreasAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                dialogue.setup();
                                dialogue.show();
                            };
                        });
                    }
                });

                //Color used for area
                ImageView color = view.findViewById(R.id.cell_circle);
                color.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + layers.get(position).getObject2().getColor().mColour.mSRGB), PorterDuff.Mode.SRC_ATOP));

                //Color code used for area
                TextView code = view.findViewById(R.id.cell_code);
                code.setText(layers.get(position).getObject2().getColor().mColour.mDisplayCode);
                code.setTextColor(layers.get(position).getObject2().getColor().mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);

                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 96)));
            }
            else
            {
                view = getLayoutInflater().inflate(R.layout.inflate_colourise_area_cell_child, null);
                TextView text = view.findViewById(R.id.cell_name);
                text.setText("");

                view.setTag(position);
                view.findViewById(R.id.cell_circle).setTag(position);
                view.findViewById(R.id.cell_circle).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mAreaSelected = (int)v.getTag();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Show dialogue
                                UIAlertDialogue.Alert dialogue = UIAlertDialogue.getNewAlert(getActivity());
                                dialogue.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_area_manage_unlink_child_title));
                                dialogue.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_area_manage_unlink_child_msg));
                                dialogue.addOptions(
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no),
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes)
                                );
                                dialogue.setListener(new UIAlertDialogue.UIAlertDialogueListener()
                                {
                                    @Override
                                    public void dialogueCancelled()
                                    {

                                    }
                                    @Override
                                    public void optionSelected(int pos)
                                    {
                                        if (pos == 1)
                                        {
                                            SingletonModel.getCurrentCanvas().execute(new UnlinkCommand(layers.get(mAreaSelected).getObject2()));
                                            mAreasAdapter.notifyDataSetChanged();
                                        }

                                    }
                                });
                                dialogue.setup();
                                dialogue.show();
                            };
                        });
                    }
                });

                ImageView img = view.findViewById(R.id.cell_image);
                img.setImageBitmap(layers.get(position).getObject2().getThumbnail());

                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 64)));
            }

            return view;
        }
    }
    private class layer_list extends ArrayAdapter<Object>
    {
        public layer_list(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.spectrum_inflate_area_cell,null);
                holder      = new ViewHolder();

                holder.mImage   = (ImageView)               convertView.findViewById(R.id.cell_image);
                holder.mCircle  = (ColorCircleDrawableView) convertView.findViewById(R.id.cell_circle);
                holder.mText    = (TextView)                convertView.findViewById(R.id.cell_text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.mImage.setImageBitmap(SingletonModel.getCurrentCanvas().paintMaskThumbnails.get(position).getMask());
            holder.mText.setText("Area " + position);
            holder.mCircle.refresh(SingletonModel.getCurrentCanvas().paintMaskThumbnails.get(position).getColor());

            return convertView;
        }

        @Override
        public int getCount()
        {
            return SingletonModel.getCurrentCanvas().paintMaskThumbnails.size();
        }

        private class ViewHolder
        {
            public ImageView                mImage;
            public ColorCircleDrawableView  mCircle;
            public TextView                 mText;
        }
    }

}
