package com.norretix.colourdesign.package_spectrum_core;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;

public class PaintActivity extends Activity implements UpdateListener,
                                                       ImageGestureController.InteractionListener,
                                                       texture_sizing_callback, texture_resizing_callback,
                                                       rendering_complete
{
    /**
     * Sets up the paint toolbox tray: fills in the tool, wall detection and area-name labels
     * from the language store, selects the medium wall detection option and initialises the
     * current tool button strategy.
     */
    private void setupPaintToolTray()
    {
        ((custom_view_toolbox_button)findViewById(R.id.colourise_button_poly)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_polygon));
        ((custom_view_toolbox_button)findViewById(R.id.colourise_button_slice)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_slice));
        ((custom_view_toolbox_button)findViewById(R.id.button_toolbox_manage)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names));
        ((TextView)findViewById(R.id.wall_detect_level_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection));
        ((TextView)findViewById(R.id.wall_detect_level_message)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_details));
        ((TextView)findViewById(R.id.areas_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_title));
        ((TextView)findViewById(R.id.areas_done)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_close));
        ((Button)findViewById(R.id.low_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_low));
        ((Button)findViewById(R.id.medium_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_med));

        ((Button)findViewById(R.id.medium_option)).setSelected(true);
        ((Button)findViewById(R.id.medium_option)).setTextColor(Color.BLACK);
        ((Button)findViewById(R.id.high_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_high));
        ((Button)findViewById(R.id.paint_button_poly_done)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_poly_finish));
        ((Button)findViewById(R.id.paint_button_poly_undo)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_poly_undo));
        ((Button)findViewById(R.id.high_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_high));

        if(SingletonModel.getCurrentToolButtonStrategy() != null)
        {
            SingletonModel.getCurrentToolButtonStrategy().init();
        }
    }
    
}
