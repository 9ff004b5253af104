/*
 * Builds form-style request payloads for project and project-image commands and posts them to the
 * server address that DataStore currently holds. Each send goes through
 * cms_calls.networkAsyncUniversal with three containers: the URL paired with the payload text, a
 * network_callback paired with 0, and the text "null" paired with a boolean. Replies come back on
 * network_callback and are passed on to the caller's project_callbacks. Create, update and reload
 * calls report event type 0, copy and image rename report 8, deletes report 9, and project update
 * and rename report 10. Some flows chain requests: an inspirational image id is first turned into
 * a temporary file name that feeds the create or add call, and create_empty_end_user creates a
 * blank project and then adds a stub image under the returned id. Several senders recycle and null
 * an image's bitmaps once they are encoded, so that image cannot be sent again until its bitmaps
 * are reloaded.
 */
package com.norretix.colourdesign.package_data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.norretix.colourdesign.custom_classes.post_payload;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_project_details;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dc;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds only static request builders, the create_empty_end_user helper and two constants, so no
 * instance state is shared between calls; all shared data comes through DataStore and the
 * obj_project objects passed in.
 */
public class data_online_project_handler {

    /**
     * Result channel for every request in this class; the network_callback handlers turn server
     * replies into these two calls.
     */
    public interface project_callbacks {
        /**
         * event_type tells the caller which operation finished, using 0, 8, 9 or 10 depending on
         * the sender; data is either empty or holds the raw JSONObject reply when the caller needs
         * ids from it.
         */
        void project_event_completed(int event_type, Object ... data);
        /**
         * Signals a failed request with no details; several senders never call it, so a caller
         * can't rely on it arriving.
         */
        void project_event_error();
    }

    // Inspirational
    public static void get_temp_hs3(String id, final obj_project proj, final project_callbacks cb) {
        // Asks the server to turn an inspirational image id into a temporary file name, then
        // chains into create_project_inspirational with that name, so cb hears only the outcome of
        // the second request.
        post_payload payload = new post_payload();
        payload.add("cmd","projectConvertInspirationalToTempHS3");
        payload.add("inspirationalImageId", id);

        // The first container pairs the server URL with the serialized form body; every sender in
        // this class builds this pair the same way.
        dual_container req = new dual_container<>(DataStore.get().getCurrentUrl(), payload.toString());

        network_callback c_b = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // Takes the file name from data[0].data.filename in the reply; if that path is
                    // missing or the result is not a JSONObject, the exception is printed and cb
                    // receives neither callback.
                    create_project_inspirational(proj, ((JSONObject) result).getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("filename"), cb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void networkError(int network_key, String error) {
                // A transport failure on this first step goes straight to cb, so
                // create_project_inspirational is never reached.
                cb.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };

        // The second container carries the callback that networkAsyncUniversal reports back to,
        // always paired with 0 in this class.
        dual_container net = new dual_container<>(c_b, 0);

        // Third container: the text "null" with false; the read and rename style calls pass false
        // here, while the create and image-update calls pass true.
        dual_container f_post = new dual_container<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(req, net, f_post);

    }

    /**
     * Same conversion request as get_temp_hs3, but the returned file name is used to add img to
     * the existing project proj rather than to create a new project; any failure while reading the
     * reply is silently dropped and cb is not told.
     */
    public static void get_temp_hs3_for_add(String id, final obj_project proj, final obj_project.obj_project_img img, final project_callbacks cb) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectConvertInspirationalToTempHS3");
        payload.add("inspirationalImageId", id);

        dual_container req = new dual_container<>(DataStore.get().getCurrentUrl(), payload.toString());

        network_callback c_b = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // Reads the same data[0].data.filename path as get_temp_hs3 and hands it to
                    // add_project_image_inspirational together with the original proj, img and cb.
                    add_project_image_inspirational(proj, img, ((JSONObject) result).getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("filename"), cb);
                } catch (Exception e) {

                }
            }

            @Override
            public void networkError(int network_key, String error) {
                cb.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };

        dual_container net = new dual_container<>(c_b, 0);

        dual_container f_post = new dual_container<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(req, net, f_post);

    }

    /**
     * Creates a new project whose single first image came from an inspirational source, using the
     * tempHS3 name obtained from get_temp_hs3; proj.mImages must hold at least one image, because
     * only index 0 is read.
     */
    public static void create_project_inspirational(final obj_project proj, String tempHS3, final project_callbacks cb) {

            post_payload payload = new post_payload();
            payload.add("cmd", "projectCreate");
            payload.add("projectTitle", proj.mProjectName);
            // Only the first image's group, title, bitmap and areas are sent; any further images
            // in proj are ignored here.
            payload.add("projectImageGroup", proj.mImages.get(0).mImageGroup);
            payload.add("wasInspirational", 1);
            // The unique area index is sent as the fixed text "1", unlike the end-user paths which
            // send the image's own mUniqueIdx.
            payload.add("imageData[areaUniqueIdx]", "1");
            payload.add("tempHS3", tempHS3);

            // The dealer block is added only when mDealerInfo is set; its fields are packed into
            // one JSON object and sent as a single text value, and any JSON failure just drops the
            // dealerInfo field.
            if (proj.mDealerInfo != null) {
                try {

                    JSONObject dealer = new JSONObject();
                    dealer.put("type", proj.mDealerInfo.getType());
                    dealer.put("title", proj.mDealerInfo.getTitle());
                    dealer.put("phone", proj.mDealerInfo.getPhone());
                    dealer.put("email", proj.mDealerInfo.getEmail());
                    dealer.put("address", proj.mDealerInfo.getAddress());
                    dealer.put("store_hours", proj.mDealerInfo.getHours());
                    dealer.put("lat", proj.mDealerInfo.getLat());
                    dealer.put("lng", proj.mDealerInfo.getLng());

                    payload.add("dealerInfo", dealer.toString());

                } catch (Exception e) {}
            }

            // dealerID is sent even when mDealerInfo is null, so the server always receives an id
            // field.
            payload.add("dealerID", proj.mDealerId);

            // The b64_2x flag is sent with every image-bearing request here, alongside values
            // produced by bitmap_utils.double_b64.
            payload.add("b64_2x", "1");
            payload.add("imageTitle", proj.mImages.get(0).mTitle);
            try {
            // Writes the full bitmap as a JPEG at quality THUMB_COMPRESS into temp.jpg under the
            // cache manager's temp path, and the next line decodes it back, so the thumb reflects
            // the 80-quality recompression rather than the in-memory original.
            proj.mImages.get(0).full.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESS, new FileOutputStream(DataStore.get().getCacheManager().tempFilePath + "temp.jpg"));
                proj.mImages.get(0).full = BitmapFactory.decodeFile(DataStore.get().getCacheManager().tempFilePath + "temp.jpg");
                // If compression, decoding or encoding throws, the catch below swallows it and the
                // request goes out with no thumb field.
                payload.add("thumb", bitmap_utils.double_b64(proj.mImages.get(0).full));
                // Recycling and then nulling full frees the decoded bitmap; after this call the
                // image object no longer holds a full bitmap.
                proj.mImages.get(0).full.recycle();
                proj.mImages.get(0).full = null;
            } catch (Exception e) {

            }

            try {

                // loop numbers the areas from 0, so the keys form imageData[areas][0][...],
                // imageData[areas][1][...] and so on in list order.
                int loop = 0;
                for (obj_project.obj_project_img_area a : proj.mImages.get(0).mAreas) {
                    payload.add("imageData[areas][" + loop + "][name]", a.name);
                    payload.add("imageData[areas][" + loop + "][colourid]", a.colourid);
                    payload.add("imageData[areas][" + loop + "][estimatedArea]", a.estimatedArea);
                    payload.add("imageData[areas][" + loop + "][estimatedWidth]", a.estimatedWidth);
                    payload.add("imageData[areas][" + loop + "][estimatedHeight]", a.estimatedHeight);
                    payload.add("imageData[areas][" + loop + "][alg]", a.alg);
                    payload.add("imageData[areas][" + loop + "][autolevel]", a.autoLevel);
                    // Booleans are flattened to 1 or 0 because the form body carries only text
                    // values.
                    payload.add("imageData[areas][" + loop + "][hideChildren]", (a.hideChildren ? 1 : 0));
                    payload.add("imageData[areas][" + loop + "][level]", a.level);
                    payload.add("imageData[areas][" + loop + "][algx]", a.algX);
                    payload.add("imageData[areas][" + loop + "][locked]", (a.locked ? 1 : 0));
                    payload.add("imageData[areas][" + loop + "][offsetRelU]", a.offsetRelU);
                    payload.add("imageData[areas][" + loop + "][offsetRelV]", a.offsetRelV);
                    payload.add("imageData[areas][" + loop + "][parent_id]", a.parent_id);
                    payload.add("imageData[areas][" + loop + "][scaleX]", a.scaleX);
                    payload.add("imageData[areas][" + loop + "][scaleY]", a.scaleY);
                    payload.add("imageData[areas][" + loop + "][textureFilter]", a.textureFilter);
                    int conv = 0;
                    // Each corner gets its own index under the area, so an area with four corners
                    // produces corners[0] to corners[3], each with an x and a y key.
                    for (Point p : a.corners) {
                        payload.add("imageData[areas][" + loop + "][corners][" + conv + "][x]", p.x);
                        payload.add("imageData[areas][" + loop + "][corners][" + conv + "][y]", p.y);
                        conv++;
                    }
                    // bounds must have at least four entries, read as x, y, width and height in
                    // that order; a shorter array throws and the catch below leaves later areas
                    // and all stage keys unsent.
                    payload.add("imageData[areas][" + loop + "][bounds][x]", a.bounds[0]);
                    payload.add("imageData[areas][" + loop + "][bounds][y]", a.bounds[1]);
                    payload.add("imageData[areas][" + loop + "][bounds][w]", a.bounds[2]);
                    payload.add("imageData[areas][" + loop + "][bounds][h]", a.bounds[3]);
                    payload.add("imageData[areas][" + loop + "][paletteid]", a.paletteid);
                    payload.add("imageData[areas][" + loop + "][a_id]", a.a_id);
                    payload.add("imageData[areas][" + loop + "][hotx]", a.hotspot_x);
                    payload.add("imageData[areas][" + loop + "][hoty]", a.hotspot_y);
                    loop++;
                }

                // STAGES
                loop = 0;
                // Stage flags follow stage_keys order and only the first two stages get 1:
                // addImage and colourize are sent as min 1 and full 1, while addProducts,
                // dealerAssigned and complete are sent as 0.
                for (String stage : stage_keys) {
                    payload.add("status[" + stage + "][min]", (loop < 2 ? 1 : 0));
                    payload.add("status[" + stage + "][full]", (loop < 2 ? 1 : 0));
                    loop++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The request is built from the payload as it stands now, so any field that failed to
            // add above is simply missing.
            dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
            network_callback callb = new network_callback() {
                @Override
                public void networkObjectReturned(int network_key, Object result, int flag) {
                    try {
                        // The raw reply is passed as data[0] so the caller can read the new
                        // project's ids from it.
                        cb.project_event_completed(0, result);
                    } catch (Exception e) {

                    }
                }

                @Override
                public void networkError(int network_key, String error) {
                    try {
                        // Exceptions thrown by the caller's own handlers are caught here so they
                        // don't reach the network layer.
                        cb.project_event_error();
                    } catch (Exception e) {

                    }
                }

                @Override
                public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

                }
            };
            dual_container netReq = new dual_container(callb, 0);

            // Create-style requests pass true in the third container, unlike the lookup and rename
            // calls.
            dual_container flag = new dual_container("null", true);

            (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);

    }

    /*
     * Add Images
     */
    public static void add_image_empty(String id, obj_project.obj_project_img img, final project_callbacks cb) {
        // Adds a stub image with no painted areas to an existing project id: a single whole-image
        // mask entry, a createEmpty area marker, and one encoding of full used as both image and
        // thumb.
        post_payload payload = new post_payload();
        payload.add("cmd", "projectImageCreate");
        payload.add("projectID", id);
        payload.add("projectImageGroup", img.mImageGroup);
        payload.add("wasInspirational", 0);
        payload.add("stub", 1);
        payload.add("b64_2x", "1");
        payload.add("imageTitle", img.mTitle);
        payload.add("imageData[areaUniqueIdx]", img.mUniqueIdx);
        payload.add("imageExtension", "jpg");

        // Mask size comes from the full bitmap itself here, whereas the end-user create and add
        // paths use the stored mask_width and mask_height.
        payload.add("imageData[mask][width]", img.full.getWidth());
        payload.add("imageData[mask][height]", img.full.getHeight());

        // The mask is sent as one header value 255 with one length of width × height; a 640 × 480
        // bitmap gives a length of 640 × 480 = 307200.
        payload.add("imageData[mask][0][]", 255);
        payload.add("imageData[mask][1][]", img.full.getWidth() * img.full.getHeight());

        // The literal createEmpty in place of area fields tells the server there are no areas to
        // store.
        payload.add("imageData[areas][0]", "createEmpty");

        try {
            // Encodes full once and reuses the result for both image and thumb; unlike the other
            // senders, full is not recycled afterwards.
            String encoded = bitmap_utils.double_b64(img.full);
            payload.add("image", encoded);
            payload.add("thumb", encoded);
        } catch (Exception e) {}

        dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
        network_callback callb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    cb.project_event_completed(0, result);
                } catch (Exception e) {

                }
            }

            @Override
            public void networkError(int network_key, String error) {
                try {
                    cb.project_event_error();
                } catch (Exception e) {

                }
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dual_container netReq = new dual_container(callb, 0);

        dual_container flag = new dual_container("null", true);

        (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);

    }

    /**
     * Adds an inspirational image to proj, using filename as its tempHS3 and sending its areas, a
     * recompressed thumb and a stub flag; called from get_temp_hs3_for_add once the file name is
     * known.
     */
    public static void add_project_image_inspirational(obj_project proj, obj_project.obj_project_img img, String filename, final project_callbacks cb) {
        post_payload payload = new post_payload();
        payload.add("cmd", "projectImageCreate");
        payload.add("projectID", proj.mProjectId);
        payload.add("projectImageGroup", img.mImageGroup);
        payload.add("wasInspirational", 1);
        // filename is the value read from data[0].data.filename in the conversion reply.
        payload.add("tempHS3", filename);
        payload.add("stub", 1);
        payload.add("b64_2x", "1");
        payload.add("imageTitle", img.mTitle);
        payload.add("imageData[areaUniqueIdx]", img.mUniqueIdx);
        try {
            // Same temp.jpg round trip as create_project_inspirational: compress at
            // THUMB_COMPRESS, decode back, encode the thumb, then recycle and null full.
            img.full.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESS, new FileOutputStream(DataStore.get().getCacheManager().tempFilePath + "temp.jpg"));
            img.full = BitmapFactory.decodeFile(DataStore.get().getCacheManager().tempFilePath + "temp.jpg");
            payload.add("thumb", bitmap_utils.double_b64(img.full));
            img.full.recycle();
            img.full = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            int loop = 0;
            // Same per-area field layout as the other senders; the server receives identical keys
            // whichever path built the image.
            for (obj_project.obj_project_img_area a : img.mAreas) {
                payload.add("imageData[areas][" + loop + "][name]", a.name);
                payload.add("imageData[areas][" + loop + "][colourid]", a.colourid);
                payload.add("imageData[areas][" + loop + "][estimatedArea]", a.estimatedArea);
                payload.add("imageData[areas][" + loop + "][estimatedWidth]", a.estimatedWidth);
                payload.add("imageData[areas][" + loop + "][estimatedHeight]", a.estimatedHeight);
                payload.add("imageData[areas][" + loop + "][alg]", a.alg);
                payload.add("imageData[areas][" + loop + "][autolevel]", a.autoLevel);
                payload.add("imageData[areas][" + loop + "][hideChildren]", (a.hideChildren ? 1 : 0));
                payload.add("imageData[areas][" + loop + "][level]", a.level);
                payload.add("imageData[areas][" + loop + "][algx]", a.algX);
                payload.add("imageData[areas][" + loop + "][locked]", (a.locked ? 1 : 0));
                payload.add("imageData[areas][" + loop + "][offsetRelU]", a.offsetRelU);
                payload.add("imageData[areas][" + loop + "][offsetRelV]", a.offsetRelV);
                payload.add("imageData[areas][" + loop + "][parent_id]", a.parent_id);
                payload.add("imageData[areas][" + loop + "][scaleX]", a.scaleX);
                payload.add("imageData[areas][" + loop + "][scaleY]", a.scaleY);
                payload.add("imageData[areas][" + loop + "][textureFilter]", a.textureFilter);
                int conv = 0;
                for (Point p : a.corners) {
                    payload.add("imageData[areas][" + loop + "][corners][" + conv + "][x]", p.x);
                    payload.add("imageData[areas][" + loop + "][corners][" + conv + "][y]", p.y);
                    conv++;
                }
                payload.add("imageData[areas][" + loop + "][bounds][x]", a.bounds[0]);
                payload.add("imageData[areas][" + loop + "][bounds][y]", a.bounds[1]);
                payload.add("imageData[areas][" + loop + "][bounds][w]", a.bounds[2]);
                payload.add("imageData[areas][" + loop + "][bounds][h]", a.bounds[3]);
                payload.add("imageData[areas][" + loop + "][paletteid]", a.paletteid);
                payload.add("imageData[areas][" + loop + "][a_id]", a.a_id);
                payload.add("imageData[areas][" + loop + "][hotx]", a.hotspot_x);
                payload.add("imageData[areas][" + loop + "][hoty]", a.hotspot_y);
                loop++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
        network_callback callb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // The raw reply is passed on, matching create_project_inspirational, so the
                    // caller can read the new image's ids.
                    cb.project_event_completed(0, result);
                } catch (Exception e) {

                }
            }

            @Override
            public void networkError(int network_key, String error) {
                try {
                    cb.project_event_error();
                } catch (Exception e) {

                }
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dual_container netReq = new dual_container(callb, 0);

        dual_container flag = new dual_container("null", true);

        (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);

    }

    /**
     * JPEG quality, out of 100, used by Bitmap.compress whenever a thumb is re-encoded through
     * temp.jpg.
     */
    private static final int THUMB_COMPRESS = 80;
    /**
     * Sends the caller-supplied area, width and height strings for one area, identified by
     * project, image and area id; the local area object is not changed here, so the caller must
     * update it itself.
     */
    public static void update_estimated_area(obj_project proj, obj_project.obj_project_img img, obj_project.obj_project_img_area area, String area_, String width, String height, final project_callbacks cb) {
        post_payload payload = new post_payload();
        payload.add("cmd", "projectImageUpdateEstimatedArea");
        payload.add("projectID", proj.mProjectId);
        payload.add("imageID", img.mId);
        payload.add("areaID", area.a_id);
        payload.add("estimatedArea", area_);
        payload.add("estimatedWidth", width);
        payload.add("estimatedHeight", height);

        dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
        network_callback callb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // Reports completion with no data, since nothing in the reply is needed.
                    cb.project_event_completed(0);
                } catch (Exception e) {

                }
            }

            @Override
            public void networkError(int network_key, String error) {
                try {
                    cb.project_event_error();
                } catch (Exception e) {

                }
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dual_container netReq = new dual_container(callb, 0);

        dual_container flag = new dual_container("null", true);

        (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);
    }

    /**
     * Sends a full replacement of an already created image: metadata, a mask for non-inspirational
     * images, a thumb and every area; it first deletes the local temp and cache files for that
     * image, so the next load has to fetch fresh copies.
     */
    public static void update_image(obj_project proj, obj_project.obj_project_img img, final project_callbacks cb) {
        Log.e("[ Call Timer ]","start");
        // Start time for the whole payload build, logged in seconds just before the request is
        // sent.
        long conv_s = System.currentTimeMillis();
        post_payload payload = new post_payload();
        Log.e("[ AREA COUNT ]", "" + img.mAreas.size());

        payload.add("cmd", "projectImageUpdate");
        payload.add("projectID", proj.mProjectId);
        payload.add("imageID", img.mId);
        payload.add("projectImageGroup", img.mImageGroup);
        payload.add("b64_2x", "1");
        payload.add("imageTitle", img.mTitle);
        payload.add("imageData[areaUniqueIdx]", img.mUniqueIdx);

        // Clear temp Images
        try {
            // Removes this image's temp JPEG under fragment_project_details.mTempFilepath, named
            // by image id; each delete has its own try, so one failure doesn't stop the others.
            file_utils.deleteDirectory(new File((new StringBuilder()).append(fragment_project_details.mTempFilepath).append(img.mId).append(".jpg").toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Cache files are keyed by project and image id, so project 12 with image 34 means
            // full_12_34.jpg here, then thumb_12_34.jpg and mask_12_34.json in the next two steps.
            file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().imageCachePath + "full_" + proj.mProjectId + "_" + img.mId + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().imageCachePath + "thumb_" + proj.mProjectId + "_" + img.mId + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try  {
            file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().imageCachePath + "mask_" + proj.mProjectId + "_" + img.mId + ".json"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only non-inspirational images send mask data; an inspirational image's update carries no
        // mask fields at all.
        if (!img.mInspirational) {

            Log.e("[ Convert Timer ]","start");
            long s = System.currentTimeMillis();

            payload.add("imageData[mask][width]", img.mask_width);
            payload.add("imageData[mask][height]", img.mask_height);
            try {
                // m0 and m1 carry the header and length arrays as JSON; if conversion throws, both
                // are dropped silently while the width and height fields are still sent.
                payload.add("m0", array_utils.convertIntToJson(img.mask_headers));
                payload.add("m1", array_utils.convertIntToJson(img.mask_lengths));
            } catch (Exception e) {}


            Log.e("[ Convert Timer ]","end");
            // Integer division by 1000 gives whole seconds, so a conversion that takes 750 ms logs
            // as 0s.
            Log.e("[ Convert Timer ]", ((System.currentTimeMillis() - s) / 1000) + "s");

        }

        try {
            // The mask arrays are replaced with empty ones before the thumb is encoded, so after
            // this call img holds no mask data even if encoding fails.
            img.mask_headers = new int[0];
            img.mask_lengths = new int[0];
            // The thumb is encoded from full directly, without the temp.jpg recompression the
            // create paths use, and full is then recycled and nulled.
            payload.add("thumb", bitmap_utils.double_b64(img.full));
            img.full.recycle();
            img.full = null;
        } catch (Exception e) {

        }

        try {

            // With no areas, the createEmpty marker is sent so the server clears the image's areas
            // instead of getting no area keys at all.
            if (img.mAreas.isEmpty()) {
                payload.add("imageData[areas][0]", "createEmpty");
            }

            int loop = 0;
            for (obj_project.obj_project_img_area a : img.mAreas) {
                payload.add("imageData[areas][" + loop + "][name]", a.name);
                payload.add("imageData[areas][" + loop + "][colourid]", a.colourid);
                payload.add("imageData[areas][" + loop + "][estimatedArea]", a.estimatedArea);
                payload.add("imageData[areas][" + loop + "][estimatedWidth]", a.estimatedWidth);
                payload.add("imageData[areas][" + loop + "][estimatedHeight]", a.estimatedHeight);
                payload.add("imageData[areas][" + loop + "][alg]", a.alg);
                payload.add("imageData[areas][" + loop + "][autolevel]", a.autoLevel);
                payload.add("imageData[areas][" + loop + "][hideChildren]", (a.hideChildren ? 1 : 0));
                payload.add("imageData[areas][" + loop + "][level]", a.level);
                payload.add("imageData[areas][" + loop + "][algx]", a.algX);
                payload.add("imageData[areas][" + loop + "][locked]", (a.locked ? 1 : 0));
                payload.add("imageData[areas][" + loop + "][offsetRelU]", a.offsetRelU);
                payload.add("imageData[areas][" + loop + "][offsetRelV]", a.offsetRelV);
                payload.add("imageData[areas][" + loop + "][parent_id]", a.parent_id);
                payload.add("imageData[areas][" + loop + "][scaleX]", a.scaleX);
                payload.add("imageData[areas][" + loop + "][scaleY]", a.scaleY);
                payload.add("imageData[areas][" + loop + "][textureFilter]", a.textureFilter);
                int conv = 0;
                for (Point p : a.corners) {
                    payload.add("imageData[areas][" + loop + "][corners][" + conv + "][x]", p.x);
                    payload.add("imageData[areas][" + loop + "][corners][" + conv + "][y]", p.y);
                    conv++;
                }
                payload.add("imageData[areas][" + loop + "][bounds][x]", a.bounds[0]);
                payload.add("imageData[areas][" + loop + "][bounds][y]", a.bounds[1]);
                payload.add("imageData[areas][" + loop + "][bounds][w]", a.bounds[2]);
                payload.add("imageData[areas][" + loop + "][bounds][h]", a.bounds[3]);
                payload.add("imageData[areas][" + loop + "][paletteid]", a.paletteid);
                payload.add("imageData[areas][" + loop + "][a_id]", a.a_id);
                payload.add("imageData[areas][" + loop + "][hotx]", a.hotspot_x);
                payload.add("imageData[areas][" + loop + "][hoty]", a.hotspot_y);
                // Logs each area index as it is written, giving a count of areas actually
                // serialized before any exception.
                Log.e("[ AREA OUT ]", "" + loop);
                loop++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("[ Call Timer ]","end");
        // Reports the whole build time in whole seconds, using the same integer division as the
        // conversion timer.
        Log.e("[ Call Timer ]", ((System.currentTimeMillis() - conv_s) / 1000) + "s");

        dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
        network_callback callb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // Completion carries no data because the image already has its ids locally.
                    cb.project_event_completed(0);
                } catch (Exception e) {

                }
            }

            @Override
            public void networkError(int network_key, String error) {
                try {
                    cb.project_event_error();
                } catch (Exception e) {

                }
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dual_container netReq = new dual_container(callb, 0);

        dual_container flag = new dual_container("null", true);

        (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);
    }

    /**
     * The five project stages in a fixed order; the create methods use the position in this array
     * to decide which flags start at 1.
     */
    private final static String stage_keys[] = new String[] {"addImage", "colourize", "addProducts", "dealerAssigned", "complete"};

    /**
     * Creates a project from the user's own first image; when no areas were painted, or the
     * optional from_remove flag is true, a whole-image placeholder mask and createEmpty are sent
     * instead of the stored mask and areas.
     */
    public static void create_project_enduser(final obj_project proj, final project_callbacks cb, boolean ... from_remove) {
        Log.e("[ Call Timer ]","start");
        long conv_s = System.currentTimeMillis();
        // from_remove is optional; with no argument no_tool starts false, and only its first value
        // is read.
        boolean no_tool = from_remove.length > 0 ? from_remove[0] : false;
        // An image without areas always takes the placeholder branch, whatever from_remove says.
        if (proj.mImages.get(0).mAreas.isEmpty()) {no_tool = true;}
        post_payload payload = new post_payload();
        payload.add("cmd","projectCreate");
        payload.add("projectTitle", proj.mProjectName);
        // As in the inspirational path, only proj.mImages.get(0) is read, so proj needs at least
        // one image.
        payload.add("projectImageGroup", proj.mImages.get(0).mImageGroup);
        payload.add("wasInspirational", 0);

        if (proj.mDealerInfo != null) {
            try {

                JSONObject dealer = new JSONObject();
                dealer.put("type", proj.mDealerInfo.getType());
                dealer.put("title", proj.mDealerInfo.getTitle());
                dealer.put("phone", proj.mDealerInfo.getPhone());
                dealer.put("email", proj.mDealerInfo.getEmail());
                dealer.put("address", proj.mDealerInfo.getAddress());
                dealer.put("store_hours", proj.mDealerInfo.getHours());
                dealer.put("lat", proj.mDealerInfo.getLat());
                dealer.put("lng", proj.mDealerInfo.getLng());

                payload.add("dealerInfo", dealer.toString());

            } catch (Exception e) {

            }
        }

        payload.add("dealerID", proj.mDealerId);

        payload.add("b64_2x", "1");
        payload.add("imageExtension", "jpg");
        payload.add("imageTitle", proj.mImages.get(0).mTitle);
        // Sends the image's own unique area index, unlike the fixed "1" used for inspirational
        // projects.
        payload.add("imageData[areaUniqueIdx]", proj.mImages.get(0).mUniqueIdx);

        Log.e("[ Convert Timer ]","start");
        long s = System.currentTimeMillis();

        // Mask size comes from the stored mask_width and mask_height, not from the bitmap, in both
        // branches.
        payload.add("imageData[mask][width]", proj.mImages.get(0).mask_width);
        payload.add("imageData[mask][height]", proj.mImages.get(0).mask_height);

        // Placeholder mask: header 255 with length mask_width × mask_height; for a 1000 × 750 mask
        // that length is 750000.
        if (no_tool) {
            payload.add("imageData[mask][0][]", 255);
            payload.add("imageData[mask][1][]", proj.mImages.get(0).mask_width * proj.mImages.get(0).mask_height);
            payload.add("imageData[areas][0]", "createEmpty");
            try {
                // image comes from the unmodded bitmap, while thumb comes from full after the
                // temp.jpg recompression; any throw leaves the remaining fields unsent and both
                // bitmaps possibly unrecycled.
                payload.add("image", bitmap_utils.double_b64(proj.mImages.get(0).unmodded));
                proj.mImages.get(0).full.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESS, new FileOutputStream(DataStore.get().getCacheManager().tempFilePath + "temp.jpg"));
                proj.mImages.get(0).full = BitmapFactory.decodeFile(DataStore.get().getCacheManager().tempFilePath + "temp.jpg");
                payload.add("thumb", bitmap_utils.double_b64(proj.mImages.get(0).full));

                // Both bitmaps are recycled and nulled, so the first image holds no pixels after
                // this call.
                proj.mImages.get(0).unmodded.recycle();
                proj.mImages.get(0).full.recycle();

                proj.mImages.get(0).unmodded = null;
                proj.mImages.get(0).full = null;
            } catch (Exception e) {

            }

        } else {
            // The painted path sends the stored mask arrays as JSON in m0 and m1; this conversion
            // sits outside any try block.
            payload.add("m0", array_utils.convertIntToJson(proj.mImages.get(0).mask_headers));
            payload.add("m1", array_utils.convertIntToJson(proj.mImages.get(0).mask_lengths));

            // The conversion timer is logged only on this branch, so the placeholder branch never
            // prints an end time.
            Log.e("[ Convert Timer ]","end");
            Log.e("[ Convert Timer ]", ((System.currentTimeMillis() - s) / 1000) + "s");

            try {
                // Here the thumb is encoded from full without recompression, unlike the
                // placeholder branch above.
                payload.add("image", bitmap_utils.double_b64(proj.mImages.get(0).unmodded));
                payload.add("thumb", bitmap_utils.double_b64(proj.mImages.get(0).full));
                proj.mImages.get(0).unmodded.recycle();
                proj.mImages.get(0).full.recycle();
                proj.mImages.get(0).unmodded = null;
                proj.mImages.get(0).full = null;
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {

                int loop = 0;
                // Area serialization matches the other senders; an area with fewer than four
                // bounds entries stops the loop for all later areas.
                for (obj_project.obj_project_img_area a : proj.mImages.get(0).mAreas) {
                    payload.add("imageData[areas][" + loop + "][name]", a.name);
                    payload.add("imageData[areas][" + loop + "][colourid]", a.colourid);
                    payload.add("imageData[areas][" + loop + "][estimatedArea]", a.estimatedArea);
                    payload.add("imageData[areas][" + loop + "][estimatedWidth]", a.estimatedWidth);
                    payload.add("imageData[areas][" + loop + "][estimatedHeight]", a.estimatedHeight);
                    payload.add("imageData[areas][" + loop + "][alg]", a.alg);
                    payload.add("imageData[areas][" + loop + "][autolevel]", a.autoLevel);
                    payload.add("imageData[areas][" + loop + "][hideChildren]", (a.hideChildren ? 1 : 0));
                    payload.add("imageData[areas][" + loop + "][level]", a.level);
                    payload.add("imageData[areas][" + loop + "][algx]", a.algX);
                    payload.add("imageData[areas][" + loop + "][locked]", (a.locked ? 1 : 0));
                    payload.add("imageData[areas][" + loop + "][offsetRelU]", a.offsetRelU);
                    payload.add("imageData[areas][" + loop + "][offsetRelV]", a.offsetRelV);
                    payload.add("imageData[areas][" + loop + "][parent_id]", a.parent_id);
                    payload.add("imageData[areas][" + loop + "][scaleX]", a.scaleX);
                    payload.add("imageData[areas][" + loop + "][scaleY]", a.scaleY);
                    payload.add("imageData[areas][" + loop + "][textureFilter]", a.textureFilter);
                    int conv = 0;
                    for (Point p : a.corners) {
                        payload.add("imageData[areas][" + loop + "][corners][" + conv + "][x]", p.x);
                        payload.add("imageData[areas][" + loop + "][corners][" + conv + "][y]", p.y);
                        conv++;
                    }
                    payload.add("imageData[areas][" + loop + "][bounds][x]", a.bounds[0]);
                    payload.add("imageData[areas][" + loop + "][bounds][y]", a.bounds[1]);
                    payload.add("imageData[areas][" + loop + "][bounds][w]", a.bounds[2]);
                    payload.add("imageData[areas][" + loop + "][bounds][h]", a.bounds[3]);
                    payload.add("imageData[areas][" + loop + "][paletteid]", a.paletteid);
                    payload.add("imageData[areas][" + loop + "][a_id]", a.a_id);
                    payload.add("imageData[areas][" + loop + "][hotx]", a.hotspot_x);
                    payload.add("imageData[areas][" + loop + "][hoty]", a.hotspot_y);
                    loop++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // STAGES
        int loop = 0;
        // Stage flags are the same as for inspirational projects: the first two stages 1 and the
        // remaining three 0.
        for (String stage : stage_keys) {
            payload.add("status[" + stage + "][min]", (loop < 2 ? 1 : 0));
            payload.add("status[" + stage + "][full]", (loop < 2 ? 1 : 0));
            loop++;
        }

        Log.e("[ Call Timer ]","end");
        Log.e("[ Call Timer ]", ((System.currentTimeMillis() - conv_s) / 1000) + "s");

        dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
        network_callback callb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // Passes the raw reply on so the caller can read the new project id from it.
                    cb.project_event_completed(0, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void networkError(int network_key, String error) {
                try {
                    // The error text is logged before cb is told, which is the only record of what
                    // failed.
                    Log.e("ERROR", "" + error);
                    cb.project_event_error();
                } catch (Exception e) {

                }
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {
                try {
                    // Error codes are only logged; cb gets no callback for this case.
                    Log.e("CODE", "" + network_error_code);
                } catch (Exception e) {

                }
            }
        };
        dual_container netReq = new dual_container(callb, 0);

        dual_container flag = new dual_container("null", true);

        (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);

    }

    /**
     * Creates an empty project and then a stub image in it as soon as it is constructed; the
     * object keeps no result and exists only to run that chain.
     */
    public static class create_empty_end_user {

        /**
         * Caller's callback, handed on to add_image_empty, so it hears only the second request's
         * outcome.
         */
        private project_callbacks cb;
        /**
         * Project whose name goes to create_blank_project and whose first image goes to
         * add_image_empty.
         */
        private obj_project project;

        /**
         * Construction starts the network calls at once, so building this object is enough to
         * create the project.
         */
        public create_empty_end_user(obj_project project, final project_callbacks cb) {
            this.project = project;
            this.cb = cb;
            init();
        }

        /**
         * Chains create_blank_project into add_image_empty using the id from the create reply.
         */
        private void init() {
            data_online_project_handler.create_blank_project(project, new project_callbacks() {
                @Override
                public void project_event_completed(int event_type, Object... data) {
                    try {
                        // Reads the new project id from data[0].data[0].data.id in the create
                        // reply; if that path is missing, the failure is swallowed and cb never
                        // hears back.
                        data_online_project_handler.add_image_empty(((JSONObject) data[0]).getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("id"), project.mImages.get(0), cb);
                    } catch (Exception e) {

                    }
                }

                // Create errors are ignored here, and create_blank_project never calls this method
                // anyway, so a failed create leaves cb silent.
                @Override
                public void project_event_error() {

                }
            });
        }

    }

    /**
     * Adds a user's own image, with its stored mask, areas, unmodded image and recompressed thumb,
     * to an existing project; unlike the other image senders, its bitmaps are not recycled here.
     */
    public static void add_image_end_user( final obj_project proj, obj_project.obj_project_img img, final project_callbacks cb) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectImageCreate");
        payload.add("projectID", proj.mProjectId);
        payload.add("projectImageGroup", img.mImageGroup);
        payload.add("wasInspirational", 0);
        payload.add("b64_2x", "1");
        payload.add("imageExtension", "jpg");
        payload.add("imageTitle", img.mTitle);
        payload.add("imageData[mask][width]", img.mask_width);
        payload.add("imageData[mask][height]", img.mask_height);
        payload.add("imageData[areaUniqueIdx]", img.mUniqueIdx);
        // Mask arrays are converted outside any try, so an exception here stops the method before
        // anything is sent.
        payload.add("m0", array_utils.convertIntToJson(img.mask_headers));
        payload.add("m1", array_utils.convertIntToJson(img.mask_lengths));
        try {
            // If encoding or the temp.jpg round trip throws, image and thumb may both be missing
            // from the request.
            payload.add("image", bitmap_utils.double_b64(img.unmodded));
            img.full.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESS, new FileOutputStream(DataStore.get().getCacheManager().tempFilePath + "temp.jpg"));
            // full is replaced by the recompressed bitmap and left in place, so later code sees
            // the 80-quality version.
            img.full = BitmapFactory.decodeFile(DataStore.get().getCacheManager().tempFilePath + "temp.jpg");
            payload.add("thumb", bitmap_utils.double_b64(img.full));
        } catch (Exception e) {

        }

        try {

            // With no areas, the createEmpty marker is sent as in update_image.
            if (img.mAreas.isEmpty()) {
                payload.add("imageData[areas][0]", "createEmpty");
            }

            int loop = 0;
            for (obj_project.obj_project_img_area a : img.mAreas) {
                payload.add("imageData[areas][" + loop + "][name]", a.name);
                payload.add("imageData[areas][" + loop + "][colourid]", a.colourid);
                payload.add("imageData[areas][" + loop + "][estimatedArea]", a.estimatedArea);
                payload.add("imageData[areas][" + loop + "][estimatedWidth]", a.estimatedWidth);
                payload.add("imageData[areas][" + loop + "][estimatedHeight]", a.estimatedHeight);
                payload.add("imageData[areas][" + loop + "][alg]", a.alg);
                payload.add("imageData[areas][" + loop + "][autolevel]", a.autoLevel);
                payload.add("imageData[areas][" + loop + "][hideChildren]", (a.hideChildren ? 1 : 0));
                payload.add("imageData[areas][" + loop + "][level]", a.level);
                payload.add("imageData[areas][" + loop + "][algx]", a.algX);
                payload.add("imageData[areas][" + loop + "][locked]", (a.locked ? 1 : 0));
                payload.add("imageData[areas][" + loop + "][offsetRelU]", a.offsetRelU);
                payload.add("imageData[areas][" + loop + "][offsetRelV]", a.offsetRelV);
                payload.add("imageData[areas][" + loop + "][parent_id]", a.parent_id);
                payload.add("imageData[areas][" + loop + "][scaleX]", a.scaleX);
                payload.add("imageData[areas][" + loop + "][scaleY]", a.scaleY);
                payload.add("imageData[areas][" + loop + "][textureFilter]", a.textureFilter);
                int conv = 0;
                for (Point p : a.corners) {
                    payload.add("imageData[areas][" + loop + "][corners][" + conv + "][x]", p.x);
                    payload.add("imageData[areas][" + loop + "][corners][" + conv + "][y]", p.y);
                    conv++;
                }
                payload.add("imageData[areas][" + loop + "][bounds][x]", a.bounds[0]);
                payload.add("imageData[areas][" + loop + "][bounds][y]", a.bounds[1]);
                payload.add("imageData[areas][" + loop + "][bounds][w]", a.bounds[2]);
                payload.add("imageData[areas][" + loop + "][bounds][h]", a.bounds[3]);
                payload.add("imageData[areas][" + loop + "][paletteid]", a.paletteid);
                payload.add("imageData[areas][" + loop + "][a_id]", a.a_id);
                payload.add("imageData[areas][" + loop + "][hotx]", a.hotspot_x);
                payload.add("imageData[areas][" + loop + "][hoty]", a.hotspot_y);
                loop++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
        network_callback callb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // Completion carries no data, so the caller gets no server ids for the new
                    // image from this call.
                    cb.project_event_completed(0);
                } catch (Exception e) {

                }
            }

            @Override
            public void networkError(int network_key, String error) {
                // No try here, so an exception from the caller's handler reaches the network
                // layer.
                cb.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dual_container netReq = new dual_container(callb, 0);

        dual_container flag = new dual_container("null", true);

        (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);

    }

    /**
     * Creates a project with only a title, empty dealer fields and all stage flags set to 0; the
     * raw reply is passed on so callers can read the new project id.
     */
    public static void create_blank_project(final obj_project proj, final project_callbacks cb) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectCreate");
        payload.add("projectTitle", proj.mProjectName);

        // DEALER STUFF
        payload.add("dealerInfo", "[]");
        // Dealer id is the text "0" and dealerInfo is an empty JSON array, not the dealer object
        // the other create paths build.
        payload.add("dealerID", "0");

        // STAGES
        for (String stage : stage_keys) {
            // Every stage starts at 0 here, unlike the image create paths which mark the first two
            // stages as done.
            payload.add("status[" + stage + "][min]", 0);
            payload.add("status[" + stage + "][full]", 0);
        }

        dual_container request = new dual_container(DataStore.get().getCurrentUrl(), payload.toString());
        network_callback callb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // create_empty_end_user relies on data[0] being this raw reply JSONObject.
                    cb.project_event_completed(0, result);
                } catch (Exception e) {

                }
            }

            // Network errors are not passed on, so callers get no callback when this request
            // fails.
            @Override
            public void networkError(int network_key, String error) {

            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dual_container netReq = new dual_container(callb, 0);

        dual_container flag = new dual_container("null", true);

        (new cms_calls.networkAsyncUniversal(0)).execute(request, netReq, flag);

    }

    /**
     * Deletes the local full, unmodded and thumb files for every image in proj, using the paths
     * stored on each image; server data is untouched.
     */
    public static void clear_project_images(obj_project proj) {
        for (obj_project.obj_project_img i : proj.mImages) {
            file_utils.deleteDirectory(new File(i.mFullPath));
            file_utils.deleteDirectory(new File(i.mUnmoddedPath));
            file_utils.deleteDirectory(new File(i.mThumbPath));
        }
    }

    /**
     * Same three local deletions as clear_project_images, for a single image.
     */
    public static void clear_images_images(obj_project.obj_project_img i) {
        file_utils.deleteDirectory(new File(i.mFullPath));
        file_utils.deleteDirectory(new File(i.mUnmoddedPath));
        file_utils.deleteDirectory(new File(i.mThumbPath));
    }

    /**
     * Asks the server to delete the project and reports event 9; errors are ignored, so on failure
     * the caller gets no callback.
     */
    public static void delete_project(obj_project proj, final project_callbacks callback) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectDelete");
        payload.add("projectID", proj.mProjectId);

        // dc values go straight into a dual_container array below, so dc is a subtype of
        // dual_container and works the same in the request triple.
        dc req = new dc<>(DataStore.get().getCurrentUrl(), payload.toString());

        dc net = new dc<>(new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                callback.project_event_completed(9);
            }

            @Override
            public void networkError(int network_key, String error) {

            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        }, 0);

        dc f_post = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, net, f_post});
    }

    /**
     * Asks the server to delete one image and reports event 9 on success or project_event_error on
     * a transport failure; local files are not removed here.
     */
    public static void delete_image(obj_project proj, obj_project.obj_project_img img, final project_callbacks callback) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectImageDelete");
        payload.add("projectID", proj.mProjectId);
        payload.add("imageID", img.mId);

        dc req = new dc<>(DataStore.get().getCurrentUrl(), payload.toString());

        dc net = new dc<>(new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                callback.project_event_completed(9);
            }

            @Override
            public void networkError(int network_key, String error) {
                callback.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        }, 0);

        dc f_post = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, net, f_post});
    }

    /**
     * Asks the server to copy the project under a new name and reports event 8; proj's own name is
     * changed before the request, so it stays changed even if the copy fails.
     */
    public static void copy_project(String name, obj_project proj, final project_callbacks callback) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectCopy");
        payload.add("returnFullData", "0");
        payload.add("projectID", proj.mProjectId);
        payload.add("title", name);

        // Changing proj here means the source project object now carries the copy's title locally.
        proj.mProjectName = name;

        dc req = new dc<>(DataStore.get().getCurrentUrl(), payload.toString());

        dc net = new dc<>(new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                callback.project_event_completed(8);
            }

            @Override
            public void networkError(int network_key, String error) {

            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        }, 0);

        dc f_post = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, net, f_post});

    }

    /**
     * Sends title, dealer data and the current min and full flag of each stage; it reports event
     * 10 or project_event_error.
     */
    public static void update_project(obj_project proj, final project_callbacks callback) {
        post_payload payload = new post_payload();
        payload.add("cmd", "projectUpdate");
        payload.add("projectTitle",proj.mProjectName);
        payload.add("projectID", proj.mProjectId);

        if (proj.mDealerInfo != null) {
            try {

                JSONObject dealer = new JSONObject();

                dealer.put("type", proj.mDealerInfo.getType());
                dealer.put("title", proj.mDealerInfo.getTitle());
                dealer.put("phone", proj.mDealerInfo.getPhone());
                dealer.put("email", proj.mDealerInfo.getEmail());
                dealer.put("address", proj.mDealerInfo.getAddress());
                dealer.put("store_hours", proj.mDealerInfo.getHours());
                dealer.put("lat", proj.mDealerInfo.getLat());
                dealer.put("lng", proj.mDealerInfo.getLng());

                payload.add("dealerInfo", dealer.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // dealerID is always sent, even when dealerInfo is left out because mDealerInfo is null.
        payload.add("dealerID", proj.mDealerId);


        for (String stage : stage_keys) {
            // getStageByName is called for every key in stage_keys, so proj must be able to return
            // a stage for all five names.
            payload.add("status[" + stage + "][min]", proj.getStageByName(stage).min);
            payload.add("status[" + stage + "][full]", proj.getStageByName(stage).full);
        }

        dc req = new dc<>(DataStore.get().getCurrentUrl(), payload.toString());

        dc net = new dc<>(new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                callback.project_event_completed(10);
            }

            @Override
            public void networkError(int network_key, String error) {
                callback.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        }, 0);

        dc f_post = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, net, f_post});

    }

    /**
     * Copies one image within proj, titled with the localized copy word before or after the
     * original title; it reports event 8 or project_event_error.
     */
    public static void copy_image(obj_project proj, obj_project.obj_project_img img, final project_callbacks callback) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectImageCopy");
        payload.add("projectID", proj.mProjectId);

        // Right-to-left languages put the "copy" word before the title
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
            payload.add("title", DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy) + " " + img.mTitle);
        else
            payload.add("title", img.mTitle + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy));

        payload.add("imageID", img.mId);
        payload.add("returnFullData", "0");
        // The destination project is the same as the source, so the copy lands in proj itself.
        payload.add("destProjectID", proj.mProjectId);

        // Local files for every image in proj are deleted before the request goes out, whether or
        // not the copy then succeeds.
        clear_project_images(proj);

        dc req = new dc<>(DataStore.get().getCurrentUrl(), payload.toString());

        dc net = new dc<>(new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                callback.project_event_completed(8);
            }

            @Override
            public void networkError(int network_key, String error) {
                callback.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        }, 0);

        dc f_post = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, net, f_post});

    }

    /**
     * Renames the project on the server and reports event 10; the local name changes first and
     * errors are ignored, so on failure the caller gets no callback and keeps the new name.
     */
    public static void rename_project(String name, obj_project proj, final project_callbacks callback) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectRename");
        payload.add("returnFullData", "0");
        payload.add("projectID", proj.mProjectId);
        payload.add("title", name);

        proj.mProjectName = name;

        dc req = new dc<>(DataStore.get().getCurrentUrl(), payload.toString());

        dc net = new dc<>(new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                callback.project_event_completed(10);
            }

            @Override
            public void networkError(int network_key, String error) {

            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        }, 0);

        dc f_post = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, net, f_post});

    }

    /**
     * Renames one image and reports event 8 or project_event_error; img.mTitle is changed before
     * the server replies and is not reverted on error.
     */
    public static void rename_image(String name, obj_project proj, obj_project.obj_project_img img, final project_callbacks callback) {
        post_payload payload = new post_payload();
        payload.add("cmd","projectImageRename");
        payload.add("returnFullData", "0");
        payload.add("projectID", proj.mProjectId);
        payload.add("imageID", img.mId);
        payload.add("title", name);

        img.mTitle = name;

        dc req = new dc<>(DataStore.get().getCurrentUrl(), payload.toString());

        dc net = new dc<>(new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                callback.project_event_completed(8);
            }

            @Override
            public void networkError(int network_key, String error) {
                callback.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        }, 0);

        dc f_post = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, net, f_post});

    }

    /**
     * Fetches all project details and rebuilds the project store from the reply; stub picks the
     * stub flag, so true sends cmd=projectGetAllDetails&stub=1&projectGroup=ie&shoppingList=1.
     */
    public static void reload_projects(final project_callbacks callback, boolean stub) {
        String url = DataStore.get().getCurrentUrl();
        // Built as a raw query string instead of a post_payload, so these values are not passed
        // through post_payload.
        String data = "cmd=projectGetAllDetails&stub=" + (stub ? "1" : "0") + "&projectGroup=ie&shoppingList=1";
        network_callback c_b = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    // callback goes to constructFromJson and then also gets event 0 directly once
                    // that call returns; if constructFromJson throws, the direct event is skipped.
                    DataStore.get().getProjectStore().constructFromJson((JSONObject) result, true, callback);
                    callback.project_event_completed(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Network errors are ignored here, so callers waiting on a reload get no callback if
            // it fails.
            @Override
            public void networkError(int network_key, String error) {

            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dc req = new dc<>(url, data);
        dc n = new dc<>(c_b, 0);
        dc flag = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, n, flag});

    }

    /**
     * Reloads all projects like reload_projects, then hands the project with the given id to c_b
     * each time the store rebuild reports completion.
     */
    public static void reload_projects_with_id(final String id, boolean stub, final data_project_store.project_fetcher_callback c_b) {
        String url = DataStore.get().getCurrentUrl();
        String data = "cmd=projectGetAllDetails&stub=" + (stub ? "1" : "0") + "&projectGroup=ie&shoppingList=1";
        network_callback cb = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                Log.e("Reload", "returned");
                try {
                    DataStore.get().getProjectStore().constructFromJson((JSONObject) result, true, new project_callbacks() {
                        @Override
                        public void project_event_completed(int event_type, Object ... data) {
                            // The lookup runs after the rebuild, so c_b receives the freshly built
                            // project object rather than an older instance.
                            c_b.projectFetched(DataStore.get().getProjectStore().getProjectById(id));
                        }

                        @Override
                        public void project_event_error() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void networkError(int network_key, String error) {
                // Errors are only logged; c_b is never called on failure.
                Log.e("ERROR", error);
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {
                Log.e("ERROR", "" + network_error_code.mErrorCode);
            }
        };
        dc req = new dc<>(url, data);
        dc n = new dc<>(cb, 0);
        dc flag = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, n, flag});

    }

    /**
     * Same fetch as reload_projects with stub fixed to 1, rebuilding the store and reporting event
     * 0; unlike reload_projects, it forwards network errors.
     */
    public static void get_shopping_list(final project_callbacks callback) {
        String url = DataStore.get().getCurrentUrl();
        String data = "cmd=projectGetAllDetails&stub=1&projectGroup=ie&shoppingList=1";
        network_callback c_b = new network_callback() {
            @Override
            public void networkObjectReturned(int network_key, Object result, int flag) {
                try {
                    DataStore.get().getProjectStore().constructFromJson((JSONObject) result, true, callback);
                    callback.project_event_completed(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void networkError(int network_key, String error) {
                // Only transport errors reach the caller; a reply that fails to parse is printed
                // and produces no callback.
                callback.project_event_error();
            }

            @Override
            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

            }
        };
        dc req = new dc<>(url, data);
        dc n = new dc<>(c_b, 0);
        dc flag = new dc<>("null", false);

        (new cms_calls.networkAsyncUniversal(0)).execute(new dual_container[]{req, n, flag});
    }

}
