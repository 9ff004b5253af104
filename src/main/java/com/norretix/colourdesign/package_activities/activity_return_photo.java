/*
 * Shows a live camera feed and returns the photo taken with it. If the CAMERA permission is
 * already granted, the feed is set up at once; otherwise, on M and later, it is requested with
 * code 2 and set up in onRequestPermissionsResult. The feed view with id view2 is treated as
 * live_camera_feed_view_21 on Lollipop and later and as live_camera_feed_view before that. In both
 * cases the code calls init, sets the alert listener and calls togglePhotoButton with this
 * activity as the camera callback. photoTaken puts the bitmap in DataStore and returns RESULT_OK.
 */
package com.norretix.colourdesign.package_activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_custom_views.live_camera_feed_view;
import com.norretix.colourdesign.package_custom_views.live_camera_feed_view_21;
import com.norretix.colourdesign.package_data.DataStore;

import static com.norretix.colourdesign.package_globals.global_language_keys.*;

public class activity_return_photo extends Activity implements live_camera_feed_view_21.camera_callback {
    
    /**
     * Typed as View because it holds whichever of the two feed classes fits the API level.
     */
    View mCamFeed;
    
    /**
     * Let the inner runnables and listeners pass this activity without qualifying it.
     */
    live_camera_feed_view_21.camera_callback mCamRef = this;
    Activity mActRef = this;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_activity_return_photo);
        
        // -1 is the value of PackageManager.PERMISSION_DENIED.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA) == -1) {

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                requestPermissions(new String[] {Manifest.permission.CAMERA}, 2);
            
        }
        else{
            
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){

                mCamFeed = (live_camera_feed_view_21) findViewById(R.id.view2);
                ((live_camera_feed_view_21) mCamFeed).init();
                ((live_camera_feed_view_21) mCamFeed).mAlertListener = listener;
                ((live_camera_feed_view_21) mCamFeed).togglePhotoButton(this);
            }
            else{
                
                mCamFeed = (live_camera_feed_view) findViewById(R.id.view2);
                ((live_camera_feed_view) mCamFeed).init();
                ((live_camera_feed_view) mCamFeed).mAlertListener = listener;
                ((live_camera_feed_view) mCamFeed).togglePhotoButton(this);
                
            }
            
        }
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Matches the request code used in onCreate.
        if (requestCode == 2) {

                // An empty result array means no answer was given, and leads to RESULT_CANCELED
                // below.
                if(grantResults.length>0){

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        
                        // Sets up the feed the same way as onCreate does when the permission is
                        // already granted.
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){

                                    mCamFeed = (live_camera_feed_view_21) findViewById(R.id.view2);
                                    ((live_camera_feed_view_21) mCamFeed).init();
                                    ((live_camera_feed_view_21) mCamFeed).mAlertListener = listener;
                                    ((live_camera_feed_view_21) mCamFeed).togglePhotoButton(mCamRef);
                                }
                                else{
                                    
                                    mCamFeed = (live_camera_feed_view) findViewById(R.id.view2);
                                    ((live_camera_feed_view) mCamFeed).init();
                                    ((live_camera_feed_view) mCamFeed).mAlertListener = listener;
                                    ((live_camera_feed_view) mCamFeed).togglePhotoButton(mCamRef);
                                    
                                }
                                
                            }
                        });
                        
                    }
                    else{
                        
                        // On denial, a bottom sheet shows the localised message; only cancelling
                        // it finishes with RESULT_CANCELED, and selecting an option does nothing.
                        UIAlertDialogue.BottomSheet mDialogAlert =
                                UIAlertDialogue.getNewBottomsheet(this);

                        mDialogAlert.setTitle(DataStore.get().
                                getLanguageStore().
                                getString(string_permission_camera_failed_title));/*LOCALISED*/

                        String message = DataStore.get().
                                getLanguageStore().
                                getString(string_permission_camera_failed_body) + "\n";
                        
                        mDialogAlert.setMessage(message);/*LOCALISED*/
                        mDialogAlert.setCustomCancel(DataStore.get().
                                getLanguageStore().
                                getString(string_common_button_ok));

                        mDialogAlert.setListener(new UIAlertDialogue.UIAlertDialogueListener(){

                            @Override
                            public void optionSelected(int which) {}

                            @Override
                            public void dialogueCancelled() {

                                mActRef.runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        
                                        Intent intent = new Intent();
                                        
                                        setResult(RESULT_CANCELED, intent);
                                        
                                        finish();
                                        
                                    }
                                });
                                
                            }

                        });

                        mDialogAlert.setup();
                        mDialogAlert.show();
                        
                    }

                }
                else{
                    
                    Intent intent = new Intent();
                    
                    setResult(RESULT_CANCELED, intent);
                    
                    finish();
                    
                }

        }

    }
    
    /**
     * Field initialisers run before onCreate, so this listener is set by the time it is assigned
     * to the feed; any alert outcome closes the screen without setting a result.
     */
    private UIAlertDialogue.UIAlertDialogueListener listener = new UIAlertDialogue.UIAlertDialogueListener(){
        
        @Override
        public void optionSelected(int which) {
            
            finish();
            
        }

        @Override
        public void dialogueCancelled() {
            
            finish();
            
        }
        
    };

    @Override
    public void photoTaken(Bitmap takenPhoto) {
        
        Intent intent = new Intent();
        
        // The photo goes through the shared DataStore field, not the Intent, which carries no
        // extras; the caller reads it from there after RESULT_OK.
        DataStore.get().mTakenPhoto = takenPhoto;
        
        setResult(RESULT_OK, intent);
        
        finish();
        
    }
    
}
