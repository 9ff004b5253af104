/*
 * Builds the app's custom popup dialogues: a centred alert with option buttons in a row or a
 * column, a centred dialogue with one text field, one with four text fields, and two sheets
 * anchored to the bottom of the screen, one with inflated option rows and one around a ListView.
 * The static factories use the light Material alert theme on API 21 and later, and otherwise fall
 * back to the default theme or a theme the caller passes in. Each dialogue is used in the same
 * order: construct it, set the title, message, options and listener, call setup, then show it.
 * setup reads the texts and options at that moment, hides empty headers and inflates one choice
 * view per option, tagged with its zero-based index. Taps report that index to the listener
 * interface that matches the dialogue, and cancelling reports dialogueCancelled.
 */
package com.norretix.colourdesign.custom_classes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Helper to create popup dialogue windows
 */

public class UIAlertDialogue
{

    /*
    ###############################################################################################

    UTILITIES

    ###############################################################################################
    */

    public static Alert getNewAlert(Context context)
    {
        // Material dialogue themes exist only from API 21, so older devices get the plain Dialog
        // constructor and its default theme.
        if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            return new Alert(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        return new Alert(context);
    }

    /**
     * int_theme is used only below API 21; newer devices ignore it in favour of the Material light
     * alert theme. layout_layout replaces the standard alert layout, so it must contain the title,
     * description and button_layout ids that setup looks up.
     */
    public static Alert getNewAlert(Context context, int layout_layout, int int_theme, boolean boo_fixed)
    {
        if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            return new Alert(context, android.R.style.Theme_Material_Light_Dialog_Alert, layout_layout, boo_fixed);
        }

        return new Alert(context, int_theme, layout_layout, boo_fixed);
    }

    /**
     * Same as the overload above with a theme of 0 on older devices; a theme id of 0 makes Dialog
     * use the context's default dialogue theme.
     */
    public static Alert getNewAlert(Context context, int layout_layout, boolean boo_fixed)
    {
        if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            return new Alert(context, android.R.style.Theme_Material_Light_Dialog_Alert, layout_layout, boo_fixed);
        }

        return new Alert(context, 0, layout_layout, boo_fixed);
    }

    /**
     * The remaining factories follow the same API 21 split and each fixes its own layout inside
     * the constructor it calls.
     */
    public static BottomScrollSheet getNewScroll(Context context)
    {
        if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            return new BottomScrollSheet(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        return new BottomScrollSheet(context);
    }

    public static AlertInput getNewInput(Context context)
    {
        if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            return new AlertInput(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        return new AlertInput(context);
    }

    public static AlertQuadInput getNewQuadInput(Context context)
    {
        if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            return new AlertQuadInput(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        return new AlertQuadInput(context);
    }

    public static BottomSheet getNewBottomsheet(Context context)
    {
        if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            return new BottomSheet(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        return new BottomSheet(context);
    }

    /*
    ###############################################################################################

    LISTENER INTERFACE

    ###############################################################################################
    */

    public interface UIAlertDialogueListener
    {
        /**
         * Receives the zero-based index of the tapped option, in the order the strings were passed
         * to addOptions, or the ListView position for BottomScrollSheet.
         */
        void optionSelected(int int_option);

        /**
         * Called on a back press or an outside touch, and by the sheets' cancel buttons. It is not
         * called after an option is chosen, because those paths dismiss rather than cancel.
         */
        void dialogueCancelled();
    }

    public interface UIAlertQuadInputListener
    {
        /**
         * Receives the dialogue itself because AlertQuadInput stays open after a tap; the receiver
         * can check arr_inputs, call setError and dismiss the dialogue once the values are
         * acceptable. arr_inputs always holds four strings, ordered box 0 to box 3.
         */
        void optionSelected(AlertQuadInput dialogue, int int_option_index, String[] arr_inputs);

        void dialogueCancelled();
    }

    public interface UIAlertInputListener
    {
        /**
         * str_input is the field's text read at the moment of the tap, an empty string if the
         * field is empty.
         */
        void optionSelected(int int_option_index, String str_input);

        void dialogueCancelled();
    }

    /*
    ###############################################################################################

    MAIN ALERT DIALOGUE

    ###############################################################################################
    */

    public static class Alert extends Dialog
    {
        /**
         * Button labels in display order; the position of each label becomes the tag that is later
         * passed to the listener.
         */
        private ArrayList<String> mOptions = new ArrayList<>();
        /**
         * True gives each button its own full-width row, false shares one row by weight. Only the
         * four-argument constructor can set it.
         */
        private boolean mBoolVertical = false;
        private UIAlertDialogueListener mListener;

        public Alert(Context context)
        {
            super(context);
            // The content view is set in the constructor so setTitle and setMessage can find their
            // TextViews before setup runs.
            setContentView(R.layout.inflate_uialertdialogue_layout_2);
        }

        public Alert(Context context, int layoutTheme)
        {
            super(context, layoutTheme);
            setContentView(R.layout.inflate_uialertdialogue_layout_2);
        }

        public Alert(Context context, int layoutTheme, int layoutID, boolean boolVert)
        {
            super(context, layoutTheme);
            mBoolVertical = boolVert;
            // The custom layout must provide title, description and button_layout views, or the
            // casts and lookups in setup fail.
            setContentView(layoutID);
        }

        /**
         * Writes into the layout's own title view instead of the window title that Dialog.setTitle
         * would set.
         */
        @Override
        public void setTitle(CharSequence text)
        {
            ( (TextView) findViewById(R.id.title) ).setText(text);
        }

        public void setMessage(String text)
        {
            ( (TextView) findViewById(R.id.description) ).setText(text);
        }

        public void setListener(UIAlertDialogueListener listener)
        {
            mListener = listener;
        }

        /**
         * Appends to the same list on each call; options added after setup are not shown, because
         * buttons are built only inside setup.
         */
        public void addOptions(String... options)
        {
            for ( String option : options )
            {
                mOptions.add(option);
            }
        }

        /**
         * Must run after the title, message, options and listener are set and before the dialogue
         * is shown, since emptiness and buttons are taken from the state at this call. Each call
         * inflates another button per option into button_layout, so it is meant to run once.
         */
        public void setup()
        {
            // A transparent window background leaves only the layout's own background visible
            // instead of the default dialogue frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setWindowAnimations(R.style.FadeDialogAnimation);

            // With no title, the title view is removed and the description gets a 16dp top margin
            // in its place. The cast requires the description's parent to be a LinearLayout.
            if ( ( (TextView) findViewById(R.id.title) ).getText().toString().isEmpty() )
            {
                ( (TextView) findViewById(R.id.title) ).setVisibility(View.GONE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ( (TextView) findViewById(R.id.description) ).getLayoutParams();
                params.setMargins(params.leftMargin, view_utils.dpToPx(getContext(), 16), params.rightMargin, params.bottomMargin);
                ( (TextView) findViewById(R.id.description) ).setLayoutParams(params);
            }

            // An empty description is hidden too; with both texts empty only the buttons remain.
            if ( ( (TextView) findViewById(R.id.description) ).getText().toString().isEmpty() )
            {
                ( (TextView) findViewById(R.id.description) ).setVisibility(View.GONE);
            }

            LinearLayout button_layout = findViewById(R.id.button_layout);

            int counter = 0;

            // Example: addOptions("No", "Yes") gives tags 0 and 1, so tapping Yes calls
            // optionSelected(1).
            for ( String option : mOptions )
            {
                // Inflating with a null parent drops the layout's own params, which is why they
                // are set explicitly below.
                TextView choice = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.inflate_uialertdialogue_choice, null);

                if ( mBoolVertical )
                {
                    // Full width, fixed 56dp height: one button per row when the container stacks
                    // vertically.
                    LinearLayout.LayoutParams optionParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getContext(), 56));
                    choice.setLayoutParams(optionParam);
                }
                else
                {
                    // Width 0 with weight 1 splits the row equally; with three options each button
                    // takes a third of the width.
                    LinearLayout.LayoutParams optionParam = new LinearLayout.LayoutParams(0, view_utils.dpToPx(getContext(), 56));
                    choice.setLayoutParams(optionParam);
                }

                ( (LinearLayout.LayoutParams) choice.getLayoutParams() ).weight = 1;

                choice.setText(option);
                choice.setTag(counter);

                choice.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The listener is read when the tap happens, so setListener may also be
                        // called after setup.
                        if ( mListener != null )
                        {
                            mListener.optionSelected((int) v.getTag());
                        }

                        // dismiss does not trigger the cancel listener, so a chosen option never
                        // also reports dialogueCancelled.
                        dismiss();
                    }
                });

                button_layout.addView(choice);

                counter++;
            }

            // Back presses and outside touches go through Dialog.cancel, which is what fires this
            // listener.
            setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if ( mListener != null )
                    {
                        mListener.dialogueCancelled();
                    }
                }
            });
        }
    }

    /*
    ###############################################################################################

    BOTTOM SCROLL SHEET

    ###############################################################################################
    */

    public static class BottomScrollSheet extends Dialog
    {
        private ArrayList<String> mOptions = new ArrayList<>();
        private UIAlertDialogueListener mListener;
        private HashMap<Integer, Integer> mColours = new HashMap<>();

        public BottomScrollSheet(Context context)
        {
            super(context);
            setContentView(R.layout.inflate_uialertdialogue_layout_scroll);
        }

        public BottomScrollSheet(Context context, int layoutTheme)
        {
            super(context, layoutTheme);
            setContentView(R.layout.inflate_uialertdialogue_layout_scroll);
        }

        public void setListener(UIAlertDialogueListener listener)
        {
            mListener = listener;
        }

        @Override
        public void setTitle(CharSequence text)
        {
            ( (TextView) findViewById(R.id.header_textview) ).setText(text);
        }

        public void setMessage(String text)
        {
            ( (TextView) findViewById(R.id.sub_textview) ).setText(text);
        }

        public void addOptions(String... options)
        {
            Collections.addAll(mOptions, options);
        }

        /**
         * The caller sets the ListView's adapter through this, for example a
         * BottomSheetScrollAdapter; setup only attaches click handling, so the rows come from that
         * adapter.
         */
        public ListView getListView()
        {
            return findViewById(R.id.ui_scroll);
        }

        /**
         * Must run after the title, message and listener are set, since the header texts are
         * checked for emptiness here.
         */
        public void setup()
        {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Anchored to the bottom of the screen with its own window animation style, unlike the
            // centred alert dialogues.
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setWindowAnimations(R.style.DialogAnimation);

            ( (Button) findViewById(R.id.cancel_button)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));

            // The cancel button reports dialogueCancelled itself and then dismisses. Dismissing
            // does not fire the cancel listener below, so the callback runs once.
            findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if ( mListener != null )
                    {
                        mListener.dialogueCancelled();
                    }

                    dismiss();
                }
            });

            // Empty header and sub text are removed so the list moves up into their space.
            if ( ( (TextView) findViewById(R.id.header_textview) ).getText().toString().isEmpty() )
            {
                ( (TextView) findViewById(R.id.header_textview) ).setVisibility(View.GONE);
            }

            if ( ( (TextView) findViewById(R.id.sub_textview) ).getText().toString().isEmpty() )
            {
                ( (TextView) findViewById(R.id.sub_textview) ).setVisibility(View.GONE);
            }

            LinearLayout button_layout = findViewById(R.id.options_view);

            ( (ListView) findViewById(R.id.ui_scroll)).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                // i is the adapter position and is passed straight through as the option index.
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    if ( mListener != null )
                    {
                        mListener.optionSelected(i);
                    }
                    // Dismisses on every row tap, whether or not a listener is set.
                    dismiss();
                }
            });

            setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if ( mListener != null )
                    {
                        mListener.dialogueCancelled();
                    }
                }
            });
        }
    }

    /*
    ###############################################################################################

    ALERT INPUT DIALOGUE

    ###############################################################################################
    */

    public static class AlertInput extends Dialog
    {
        private ArrayList<String> mOptions = new ArrayList<>();
        private UIAlertInputListener mListener;

        public AlertInput(Context context)
        {
            super(context);
            setContentView(R.layout.inflate_uialertdialogue_layout_input);
        }

        public AlertInput(Context context, int layoutTheme)
        {
            super(context, layoutTheme);
            setContentView(R.layout.inflate_uialertdialogue_layout_input);
        }

        @Override
        public void setTitle(CharSequence text)
        {
            ( (TextView) findViewById(R.id.title) ).setText(text);
        }

        /**
         * Exposes the field so callers can set input type, filters or focus before the dialogue is
         * shown.
         */
        public EditText getEditText()
        {
            return findViewById(R.id.alert_input_box);
        }

        public void setMessage(String text)
        {
            ( (TextView) findViewById(R.id.description) ).setText(text);
        }

        /**
         * Sets an initial value; the listener gets whatever the field holds when a button is
         * tapped, including this text if it is left unchanged.
         */
        public void setPreFill(String text)
        {
            ( (EditText) findViewById(R.id.alert_input_box) ).setText(text);
        }

        public void setListener(UIAlertInputListener listener)
        {
            mListener = listener;
        }

        public void addOptions(String... options)
        {
            for ( String option : options )
            {
                mOptions.add(option);
            }
        }

        /**
         * The field gets the Done IME action and the shared editor action handler from view_utils
         * before the buttons are built.
         */
        public void setup()
        {
            ( (EditText) findViewById(R.id.alert_input_box) ).setImeOptions(EditorInfo.IME_ACTION_DONE);
            ( (EditText) findViewById(R.id.alert_input_box) ).setOnEditorActionListener(view_utils.EditTextOnActionListener);

            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setWindowAnimations(R.style.FadeDialogAnimation);

            LinearLayout button_layout = findViewById(R.id.button_layout);

            int counter = 0;

            for ( String option : mOptions )
            {
                TextView choice = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.inflate_uialertdialogue_choice, null);

                // Buttons always share one row equally here; this dialogue has no vertical mode.
                LinearLayout.LayoutParams optionParam = new LinearLayout.LayoutParams(0, view_utils.dpToPx(getContext(), 56));
                choice.setLayoutParams(optionParam);

                ( (LinearLayout.LayoutParams) choice.getLayoutParams() ).weight = 1;

                choice.setText(option);
                choice.setTag(counter);

                choice.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if ( mListener != null )
                        {
                            // The text is read fresh on each tap, so edits made after setup are
                            // included.
                            mListener.optionSelected((int) v.getTag(), ( (EditText) findViewById(R.id.alert_input_box) ).getText().toString());
                        }

                        dismiss();
                    }
                });

                button_layout.addView(choice);

                counter++;
            }

            setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if ( mListener != null )
                    {
                        mListener.dialogueCancelled();
                    }
                }
            });
        }
    }

    /*
    ###############################################################################################

    ALERT INPUT QUAD DIALOGUE

    ###############################################################################################
    */

    public static class AlertQuadInput extends Dialog
    {
        private ArrayList<String> mOptions = new ArrayList<>();
        private UIAlertQuadInputListener mListener;
        /**
         * Holds the dialogue so the anonymous click listener, where this refers to the listener,
         * can pass the dialogue to the caller.
         */
        private AlertQuadInput mRef = this;

        public AlertQuadInput(Context context)
        {
            super(context);
            setContentView(R.layout.inflate_uialertdialogue_layout_quad_input);
        }

        public AlertQuadInput(Context context, int layoutTheme)
        {
            super(context, layoutTheme);
            setContentView(R.layout.inflate_uialertdialogue_layout_quad_input);
        }

        /**
         * true marks only the box at int_index, 0 to 3, with the error background, and any other
         * index does nothing. false resets all four boxes regardless of int_index; for example
         * setError(2, false) also clears an error on box 0.
         */
        public void setError(int int_index, boolean boo_error)
        {
            if ( boo_error )
            {
                switch ( int_index )
                {
                    case 0:

                        ( (EditText) findViewById(R.id.alert_input_box0) ).setBackgroundResource(R.drawable.drawable_input_field_bordered_error);

                        break;

                    case 1:

                        ( (EditText) findViewById(R.id.alert_input_box1) ).setBackgroundResource(R.drawable.drawable_input_field_bordered_error);

                        break;

                    case 2:

                        ( (EditText) findViewById(R.id.alert_input_box2) ).setBackgroundResource(R.drawable.drawable_input_field_bordered_error);

                        break;

                    case 3:

                        ( (EditText) findViewById(R.id.alert_input_box3) ).setBackgroundResource(R.drawable.drawable_input_field_bordered_error);

                        break;
                }
            }
            else
            {
                ( (EditText) findViewById(R.id.alert_input_box0) ).setBackgroundResource(R.drawable.drawable_input_field_bordered);
                ( (EditText) findViewById(R.id.alert_input_box1) ).setBackgroundResource(R.drawable.drawable_input_field_bordered);
                ( (EditText) findViewById(R.id.alert_input_box2) ).setBackgroundResource(R.drawable.drawable_input_field_bordered);
                ( (EditText) findViewById(R.id.alert_input_box3) ).setBackgroundResource(R.drawable.drawable_input_field_bordered);
            }
        }

        @Override
        public void setTitle(CharSequence text)
        {
            ( (TextView) findViewById(R.id.title) ).setText(text);
        }

        public void setMessage(String text)
        {
            ( (TextView) findViewById(R.id.description) ).setText(text);
        }

        /**
         * Index 0 to 3 selects a box; any other index is ignored without error.
         */
        public void setPreFill(int index, String text)
        {
            switch ( index )
            {
                case 0:

                    ( (EditText) findViewById(R.id.alert_input_box0) ).setText(text);

                    break;

                case 1:

                    ( (EditText) findViewById(R.id.alert_input_box1) ).setText(text);

                    break;

                case 2:

                    ( (EditText) findViewById(R.id.alert_input_box2) ).setText(text);

                    break;

                case 3:

                    ( (EditText) findViewById(R.id.alert_input_box3) ).setText(text);

                    break;
            }
        }

        /**
         * Same index rule as setPreFill: 0 to 3 select a box and other values are ignored.
         */
        public void setHint(int index, String text)
        {
            switch ( index )
            {
                case 0:

                    ( (EditText) findViewById(R.id.alert_input_box0) ).setHint(text);

                    break;

                case 1:

                    ( (EditText) findViewById(R.id.alert_input_box1) ).setHint(text);

                    break;

                case 2:

                    ( (EditText) findViewById(R.id.alert_input_box2) ).setHint(text);

                    break;

                case 3:

                    ( (EditText) findViewById(R.id.alert_input_box3) ).setHint(text);

                    break;
            }
        }

        public void setListener(UIAlertQuadInputListener listener)
        {
            mListener = listener;
        }

        public void addOptions(String... options)
        {
            for ( String option : options )
            {
                mOptions.add(option);
            }
        }

        /**
         * Each of the four boxes gets the Done IME action and the shared editor action handler
         * from view_utils.
         */
        public void setup()
        {
            ( (EditText) findViewById(R.id.alert_input_box0) ).setImeOptions(EditorInfo.IME_ACTION_DONE);
            ( (EditText) findViewById(R.id.alert_input_box1) ).setImeOptions(EditorInfo.IME_ACTION_DONE);
            ( (EditText) findViewById(R.id.alert_input_box2) ).setImeOptions(EditorInfo.IME_ACTION_DONE);
            ( (EditText) findViewById(R.id.alert_input_box3) ).setImeOptions(EditorInfo.IME_ACTION_DONE);
            ( (EditText) findViewById(R.id.alert_input_box0) ).setOnEditorActionListener(view_utils.EditTextOnActionListener);
            ( (EditText) findViewById(R.id.alert_input_box1) ).setOnEditorActionListener(view_utils.EditTextOnActionListener);
            ( (EditText) findViewById(R.id.alert_input_box2) ).setOnEditorActionListener(view_utils.EditTextOnActionListener);
            ( (EditText) findViewById(R.id.alert_input_box3) ).setOnEditorActionListener(view_utils.EditTextOnActionListener);

            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setWindowAnimations(R.style.FadeDialogAnimation);

            LinearLayout button_layout = findViewById(R.id.button_layout);

            int counter = 0;

            for ( String option : mOptions )
            {
                TextView choice = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.inflate_uialertdialogue_choice, null);

                LinearLayout.LayoutParams optionParam = new LinearLayout.LayoutParams(0, view_utils.dpToPx(getContext(), 56));
                choice.setLayoutParams(optionParam);

                ( (LinearLayout.LayoutParams) choice.getLayoutParams() ).weight = 1;

                choice.setText(option);
                choice.setTag(counter);

                choice.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if ( mListener != null )
                        {
                            // No dismiss follows here: the dialogue stays open until the listener
                            // dismisses it, which allows it to flag bad boxes with setError and
                            // keep the entered values. The four texts are read at tap time, in box
                            // order 0 to 3.
                            mListener.optionSelected(mRef, (int) v.getTag(), new String[]{ ( (EditText) findViewById(R.id.alert_input_box0) ).getText().toString(), ( (EditText) findViewById(R.id.alert_input_box1) ).getText().toString(), ( (EditText) findViewById(R.id.alert_input_box2) ).getText().toString(), ( (EditText) findViewById(R.id.alert_input_box3) ).getText().toString()});
                        }
                    }
                });

                button_layout.addView(choice);

                counter++;
            }

            setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if ( mListener != null )
                    {
                        mListener.dialogueCancelled();
                    }
                }
            });
        }
    }

    /*
    ###############################################################################################

    BOTTOM SHEET DIALOG

    ###############################################################################################
    */

    public static class BottomSheet extends Dialog
    {
        private ArrayList<String> mOptions = new ArrayList<>();
        /**
         * Null means the cancel button shows the localised cancel string from the language store;
         * setCustomCancel replaces it.
         */
        private String customCancel = null;
        private UIAlertDialogueListener mListener;
        /**
         * Text colours keyed by zero-based option index; options without an entry keep the colour
         * from the choice layout.
         */
        private HashMap<Integer, Integer> mColours = new HashMap<>();

        public BottomSheet(Context context)
        {
            super(context);
            setContentView(R.layout.inflate_uialertdialogue_layout);
        }

        public BottomSheet(Context context, int layoutTheme)
        {
            super(context, layoutTheme);
            setContentView(R.layout.inflate_uialertdialogue_layout);
        }

        public void setListener(UIAlertDialogueListener listener)
        {
            mListener = listener;
        }

        @Override
        public void setTitle(CharSequence text)
        {
            ( (TextView) findViewById(R.id.header_textview) ).setText(text);
        }

        public void setMessage(String text)
        {
            ( (TextView) findViewById(R.id.sub_textview) ).setText(text);
        }

        public void setCustomCancel(String text)
        {
            customCancel = text;
        }

        public void addOptions(String... options)
        {
            for ( String option : options )
            {
                mOptions.add(option);
            }
        }

        /**
         * option is the index later passed to the listener; for example setOptionColour(0,
         * Color.RED) colours the first option. Setting the same index again replaces the colour,
         * and it must happen before setup to take effect.
         */
        public void setOptionColour(int option, int colour)
        {
            mColours.put(option, colour);
        }

        public void setup()
        {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setWindowAnimations(R.style.DialogAnimation);

            ( (Button) findViewById(R.id.cancel_button)).setText(( customCancel == null ) ? DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel) : customCancel);

            // Reports dialogueCancelled and dismisses; since dismiss is not a cancel, the cancel
            // listener below does not report it a second time.
            findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if ( mListener != null )
                    {
                        mListener.dialogueCancelled();
                    }

                    dismiss();
                }
            });

            if ( ( (TextView) findViewById(R.id.header_textview) ).getText().toString().isEmpty() )
            {
                ( (TextView) findViewById(R.id.header_textview) ).setVisibility(View.GONE);
            }

            if ( ( (TextView) findViewById(R.id.sub_textview) ).getText().toString().isEmpty() )
            {
                ( (TextView) findViewById(R.id.sub_textview) ).setVisibility(View.GONE);
            }

            LinearLayout button_layout = findViewById(R.id.options_view);

            int counter = 0;

            for ( String option : mOptions )
            {
                TextView choice = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.inflate_uialertdialogue_choice, null);

                // Full-width rows of fixed 56dp height stacked in options_view, each limited to
                // one line of text.
                LinearLayout.LayoutParams optionParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getContext(), 56));
                choice.setLayoutParams(optionParam);

                choice.setMaxLines(1);


                choice.setText(option);
                // containsKey guards the unboxing of get, which returns null for an index without
                // a colour.
                if (mColours.containsKey(counter)) {
                    choice.setTextColor(mColours.get(counter));
                }
                choice.setTag(counter);

                choice.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if ( mListener != null )
                        {
                            mListener.optionSelected((int) v.getTag());
                        }

                        // Dismisses after every option tap, with or without a listener.
                        dismiss();
                    }
                });

                button_layout.addView(choice);

                counter++;
            }

            setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if ( mListener != null )
                    {
                        mListener.dialogueCancelled();
                    }
                }
            });
        }
    }

    /**
     * A ListView adapter that shows each string of objects in the same choice layout the other
     * dialogues use for their options.
     */
    public static class BottomSheetScrollAdapter extends BaseAdapter
    {
        /**
         * Held by reference, so changes to the list appear once the ListView is told to refresh.
         */
        private List<String> objects;

        public BottomSheetScrollAdapter(List<String> objects)
        {
            this.objects = objects;
        }

        @Override
        public int getCount()
        {
            // The row count follows the list size, and row positions map directly to list indices.
            return objects.size();
        }

        @Override
        public Object getItem(int location)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int location, View view, ViewGroup parent)
        {
            // Recycled rows keep their view and only change text; new rows are inflated from
            // mNavCenter when it is set, otherwise from the parent's context.
            if (view == null)
            {
                view = LayoutInflater.from(DataStore.get().mNavCenter != null ? DataStore.get().mNavCenter : parent.getContext()).inflate(R.layout.inflate_uialertdialogue_choice, null);
            }

            ((TextView) view).setText(objects.get(location));

            // The fixed 56dp row height is applied only when mNavCenter is set, since that context
            // also drives the dp conversion; otherwise the ListView gives the row its own default
            // params.
            if (DataStore.get().mNavCenter != null)
            {
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(DataStore.get().mNavCenter, 56)));
            }

            return view;
        }
    }
}
