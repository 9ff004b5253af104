/*
 * Stores projects as directories under the cache manager's offline projects path and reads them
 * back. Each project directory holds a meta.data JSON file and an Images directory. Each image is
 * a numbered directory holding thumbnail.jpg, full.jpg, meta.data and an Areas directory, which
 * has one JSON file per area named by its a_id, plus a JPEG for each top-level area. saveProject
 * and saveImageToProject write this layout from model objects and bitmaps, and loadProject parses
 * it back into an obj_project. duplicateImage and deleteImage depend on image directories being
 * named 0 to n-1, and updateArea rewrites fields of one area file. Every path is built by
 * appending names and ids to the cache path, and most methods print or drop exceptions, while the
 * save methods and loadProject pass them to the caller.
 */
package com.norretix.colourdesign.package_data;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.norretix.colourdesign.custom_classes.LoudArrayList;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dc;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and keeps no state of its own; all storage goes through DataStore's
 * cache manager and file_utils.
 */
public class data_offline_project_handler {


    public static void duplicateImage(String project_name, String image_id){
        File f = new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/");

        // The project's Images directory must exist, because listFiles returns null otherwise and
        // this line throws outside the try. With images 0, 1 and 2 the count is 3, so the copy
        // becomes image "3"; this holds only while the names run from 0 with no gaps.
        int number_of_images = f.listFiles().length;
        String new_img_identifier = ""+number_of_images;

        // Copies the whole image directory, including its meta.data and Areas, so the copy still
        // carries the source's id until it is rewritten below.
        file_utils.copy(
                new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/"+image_id+"/"),
                new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/"+new_img_identifier+"/")
        );

        try{
            JSONObject proper = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/meta.data"));

            // Both project timestamps are reset to the current milliseconds, stored as strings.
            proper.put("modified",""+System.currentTimeMillis());
            proper.put("created",""+System.currentTimeMillis());

            file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/meta.data", proper.toString());

            // Reads the copied meta.data, not the source's, so only the new image gets the fresh
            // id and timestamps.
            JSONObject image = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/"+new_img_identifier+"/meta.data"));

            image.put("modified",""+System.currentTimeMillis());
            image.put("created",""+System.currentTimeMillis());
            image.put("id",new_img_identifier);

            file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/"+new_img_identifier+"/meta.data", image.toString());

        }catch(Exception ex){
            // A failure here leaves the copied directory in place with whatever metadata had been
            // written so far.
            ex.printStackTrace();
        }

    }

    public static void deleteProject(String project_name){

        try{
            // Any failure is dropped silently, so the caller cannot tell whether the project was
            // removed.
            file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name));
        }catch(Exception ex){

        }
    }

    public static void deleteImage(String project_name, String image_id){
        try {

            // This handle is created before the delete, but listFiles below runs after it, so the
            // deleted image is not in the listing.
            File img_directory = new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/");


            file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/"+image_id+"/"));

            // renumber the remaining images and reset the identifier in each metaData obj

            File[] files = img_directory.listFiles();
            // Sorts by number because a plain name sort would put "10" before "2". A name that is
            // not an integer makes Integer.valueOf throw, which ends the method through the catch
            // below.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Integer.valueOf(a.getName()).compareTo(Integer.valueOf(b.getName()));
                }
            });

            // Renumbers the remaining images from 0. Example: after deleting 1 from 0, 1, 2, 3,
            // the directories 0, 2, 3 become 0, 1, 2. Going in ascending order means each target
            // name is either the file's own name or one already moved away.
            int i=0;
            for(File s : files){
                // The id in meta.data is rewritten at the old path first, and the directory is
                // renamed afterwards.
                JSONObject proper = new JSONObject(file_utils.readFromFile(s.getAbsolutePath()+"/meta.data"));

                proper.put("id",""+i);

                file_utils.writeToFile(s.getAbsolutePath() + "/meta.data", proper.toString());

                s.renameTo(new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/"+i));

                i++;
            }



        }catch(Exception ex){
            ex.printStackTrace();
            // Returns before the project timestamps are touched, so a failed renumbering leaves
            // meta.data as it was.
            return;

        }

        // Sets both timestamps in the project meta, as duplicateImage does; a failure here is
        // ignored.
        try{
            JSONObject proper = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/meta.data"));

            proper.put("modified",""+System.currentTimeMillis());
            proper.put("created",""+System.currentTimeMillis());


            file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/meta.data", proper.toString());

        }catch(Exception ex){

        }
    }

    /**
     * Expects storedImages[0] to be the thumbnail and storedImages[1] the full image. areaImages
     * holds one entry per top-level area (parent_id -1), in the order of image.mAreas.
     */
    public static void saveImageToProject(String project_name, obj_project.obj_project_img image, Bitmap[] storedImages, Bitmap[] areaImages) throws Exception {
        try{
            File img_temp_directory = new File(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name + "/Images/"+image.mId+"/");



            // mkdir creates only the last level, so the project's Images directory must already
            // exist.
            img_temp_directory.mkdir();
            FileOutputStream out;
            out= new FileOutputStream(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name + "/Images/"+image.mId+"/thumbnail.jpg");
                // JPEG at quality 100; the stream is closed before the next file is opened on the
                // same variable.
                storedImages[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            out= new FileOutputStream(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name + "/Images/"+image.mId+"/full.jpg");
                storedImages[1].compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();

            // Writes through the cache manager's writeToFile, not file_utils, unlike the update
            // methods.
            DataStore.get().getCacheManager().writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name + "/Images/"+image.mId+"/meta.data",image.getMeta());

            File f = new File(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name + "/Images/"+image.mId+"/Areas/");
            if(!f.exists()){
                f.mkdir();
            }

            // Counts only top-level areas, so child areas do not use up an areaImages slot.
            int c=0;

            for(obj_project.obj_project_img_area area : image.mAreas){

                // The area's JSON file has no extension and is named by a_id, which is how
                // loadProject tells it apart from the .jpg files.
                DataStore.get().getCacheManager().writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name+"/Images/"+image.mId+"/Areas/"+area.a_id,area.getMeta());

                Bitmap b = null;

                // only top level areas have an image, in the order of areaImages
                if(area.parent_id==-1){
                    // A short array or a null entry skips the JPEG for this area, but c still
                    // advances. Example: with parent_ids -1, 3, -1 the first area takes
                    // areaImages[0], the child takes none and the third area takes areaImages[1].
                    if(areaImages.length > c){
                        if(areaImages[c]!=null){

                            try{
                                b=areaImages[c];
                                out = new FileOutputStream(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name + "/Images/"+image.mId+"/Areas/"+area.a_id +".jpg");
                                b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                            }catch(Exception ex){
                                throw ex;
                            }
                        }
                    }
                    c++;
                }

            }

        }catch(Exception ex){
            // The catch only rethrows, so any failure reaches the caller, with files written
            // before it left on disk.
            throw ex;
        }
}

    /**
     * Each pair becomes a key and a value by string concatenation, so numbers and booleans are
     * stored as strings and a null value is stored as "null". Read, parse or write failures are
     * dropped.
     */
    public static void updateArea(String project_name, String image_id, String area_id, dc<String, Object>... updateValues){
        try{
            JSONObject areaJson = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name+"/Images/"+image_id+"/Areas/"+area_id));

            for(dc<String, Object> dc : updateValues){
                areaJson.put(dc.getObject1()+"",dc.getObject2()+"");
            }

            file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + project_name+"/Images/"+image_id+"/Areas/"+area_id, areaJson.toString());
        }catch (Exception ex){

        }
    }

    /**
     * Same as the method above, but takes the full path to the area file instead of building it
     * from project, image and area ids.
     */
    public static void updateArea(String path, dc<String, Object>... updateValues){
        try{
            JSONObject areaJson = new JSONObject(file_utils.readFromFile(path));

            for(dc<String, Object> dc : updateValues){
                areaJson.put(dc.getObject1()+"",dc.getObject2()+"");
            }

            file_utils.writeToFile(path, areaJson.toString());
        }catch (Exception ex){

        }
    }



    /**
     * Writes the whole project over any existing directory. Files for images or areas no longer in
     * proper are not removed.
     */
    public static void saveProject(obj_project proper, Bitmap[] storedImages, Bitmap[] areaImages) throws Exception {
        // mkdir creates only the last level, so offlineProjectsCachePath itself must exist.
        File proper_temp_directory = new File(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/");

        if(!proper_temp_directory.exists()){
            proper_temp_directory.mkdir();
        }

        // add meta data

        DataStore.get().getCacheManager().writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName+"/meta.data",proper.getMeta());

        // generate the /Images/ sub dir
        File img_temp_directory = new File(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/Images/");

        if(!img_temp_directory.exists()){
            img_temp_directory.mkdir();
        }

        // each image has its thumbnail and full bitmaps in storedImages, and its top level areas' bitmaps in areaImages, in turn
        int c=0, count=0;
        for(obj_project.obj_project_img img : proper.mImages){

            File img_temp = new File(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/Images/"+img.mId+"/");


            if(!img_temp.exists()){
                img_temp.mkdir();
            }

            // Image c's thumbnail is at 2c and its full bitmap at 2c+1. The pair is written only
            // when the array reaches 2c+1 and the thumbnail slot is non-null; otherwise any
            // existing JPEGs stay as they are.
            if(storedImages.length > 2*c+1){
                if(storedImages[2*c]!=null){
                try{
                    FileOutputStream out;
                    out= new FileOutputStream(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/Images/"+img.mId+"/thumbnail.jpg");
                    storedImages[2*c].compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    out= new FileOutputStream(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/Images/"+img.mId+"/full.jpg");
                    storedImages[2*c+1].compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                }catch(Exception ex){
                    throw ex;
                }
                }
            }

            // Image meta is written whether or not bitmaps were supplied.
            DataStore.get().getCacheManager().writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/Images/"+img.mId+"/meta.data",img.getMeta());

            // render areas
            File f = new File(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/Images/"+img.mId+"/Areas/");
            if(!f.exists()){
                f.mkdir();
            }

            FileOutputStream out=null;
            for(obj_project.obj_project_img_area area : img.mAreas){

                DataStore.get().getCacheManager().writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName+"/Images/"+img.mId+"/Areas/"+area.a_id,area.getMeta());

                Bitmap b = null;

                if(area.parent_id==-1){

                    if(areaImages.length > count){
                        if(areaImages[count]!=null){
                        b=areaImages[count];

                        try{
                            out = new FileOutputStream(DataStore.get().getCacheManager().offlineProjectsCachePath + proper.mProjectName + "/Images/"+img.mId+"/Areas/"+area.a_id +".jpg");

                            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                        }catch(Exception ex){
                            throw ex;
                        }
                    }
                    }

                    // Advances even when no bitmap was written, so the positions of later areas in
                    // areaImages do not shift.
                    count++;
                }

            }

            // Advanced once per image, in mImages order, which must match the order of bitmaps in
            // storedImages.
            c++;
        }
    }

    public static obj_project loadProject(String project_name)  throws Exception {
        // The shopping list store is cleared before anything is read, so it stays empty even if
        // loading throws later.
        DataStore.get().getShoppingListStore().clear();
        obj_project p = new obj_project();

        // getString and getJSONObject throw when a key is missing, and that error goes to the
        // caller, so each key read below is required.
        JSONObject meta = new JSONObject(DataStore.get().getCacheManager().readFromFile(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/meta.data"));

        p.mProjectName = meta.getString("title");
        p.mProjectId = meta.getString("id");
        p.mDealerId = meta.getString("dealerid");

        // meta.get throws when the key is absent, so a meta.data without dealerIndfo fails the
        // whole load.
        boolean objectDealerInfo = meta.get("dealerIndfo") instanceof JSONObject;

        p.mModified = meta.getString("modified");
        p.mCreated = meta.getString("created");

        // Each stage reads its min and full integers from status.<key>; the colourise stage uses
        // the key "colourize".
        p.mAddImage = new obj_project.stage("addImage",
                meta.getJSONObject("status").getJSONObject("addImage").getInt("min"),
                meta.getJSONObject("status").getJSONObject("addImage").getInt("full"));

        p.mColourise = new obj_project.stage("colourize",
                meta.getJSONObject("status").getJSONObject("colourize").getInt("min"),
                meta.getJSONObject("status").getJSONObject("colourize").getInt("full"));

        p.mAddProducts = new obj_project.stage("addProducts",
                meta.getJSONObject("status").getJSONObject("addProducts").getInt("min"),
                meta.getJSONObject("status").getJSONObject("addProducts").getInt("full"));

        p.mDealerSendList = new obj_project.stage("dealerAssigned",
                meta.getJSONObject("status").getJSONObject("dealerAssigned").getInt("min"),
                meta.getJSONObject("status").getJSONObject("dealerAssigned").getInt("full"));

        p.mComplete = new obj_project.stage("complete",
                meta.getJSONObject("status").getJSONObject("complete").getInt("min"),
                meta.getJSONObject("status").getJSONObject("complete").getInt("full"));

        // The order here is the order the stages appear in stage_ref.
        p.stage_ref = new obj_project.stage[] {p.mAddImage, p.mColourise, p.mAddProducts, p.mDealerSendList, p.mComplete};


        // LOAD IMAGES
        p.mImages = new LoudArrayList<>();

        File projectDir = new File(DataStore.get().getCacheManager().offlineProjectsCachePath+project_name+"/Images/");

        // No sort is applied, so mImages follows the file system's listing order, which
        // File.listFiles does not guarantee to be numeric.
        File[] imgDirs = projectDir.listFiles();

        for(File f : imgDirs){
            // Loose files in Images are skipped; only directories are read as images.
            if(f.isDirectory()){

                String directory = f.getAbsolutePath();
                //LOAD image
                obj_project.obj_project_img img = new obj_project.obj_project_img();

                JSONObject imgMeta = new JSONObject(DataStore.get().getCacheManager().readFromFile(f.getAbsolutePath()+"/meta.data"));

                img.mId = imgMeta.getString("id");
                img.mTitle = imgMeta.getString("title");
                // Only the string "1" means true; any other value gives false. hideChildren and
                // locked below follow the same rule.
                img.mInspirational = imgMeta.getString("wasInspirational").equals("1") ? true : false;
                img.mUniqueIdx = imgMeta.getString("areaUniqueIdx");
                img.mModified = imgMeta.getString("modified");
                img.mCreated = imgMeta.getString("created");
                img.mWidth = imgMeta.getInt("width");
                img.mHeight = imgMeta.getInt("height");
                // Only JSON is read here; no bitmaps are decoded into the project.
                img.mAreas = new ArrayList<>();

                // LOAD AREAS
                File areasDir = new File(f.getAbsolutePath()+"/Areas/");

                // An image directory without an Areas directory makes listFiles return null and
                // the loop below throw.
                File[] areaFiles = areasDir.listFiles();

                for(File areaFile : areaFiles){
                    if(!areaFile.isDirectory()){
                        // Any name containing ".jpg" is taken as an area bitmap; every other plain
                        // file is parsed as area JSON.
                        if(!areaFile.getName().contains(".jpg")){
                        // not a DIR, this should be an area
                        obj_project.obj_project_img_area imgArea = new obj_project.obj_project_img_area();

                        JSONObject areaMeta = new JSONObject(DataStore.get().getCacheManager().readFromFile(areaFile.getAbsolutePath()));

                        imgArea.colourid = areaMeta.getString("colourid");
                        imgArea.paletteid = areaMeta.getString("paletteid");
                        imgArea.estimatedArea = areaMeta.getString("estimatedArea");
                        imgArea.a_id = areaMeta.getString("a_id");
                        imgArea.name = areaMeta.getString("name");
                        imgArea.prod_grp = areaMeta.getString("prod_grp");
                        imgArea.alg = areaMeta.getString("alg");
                        imgArea.autoLevel = areaMeta.getString("autoLevel");
                        imgArea.hideChildren = areaMeta.getString("hideChildren").equals("1") ? true : false;
                        imgArea.level = areaMeta.getString("level");
                        imgArea.locked = areaMeta.getString("locked").equals("1") ? true : false;
                        imgArea.offsetRelU = areaMeta.getString("offsetRelU");
                        imgArea.offsetRelV = areaMeta.getString("offsetRelV");
                        imgArea.parent_id = areaMeta.getInt("parent_id");
                        imgArea.rotation = areaMeta.getString("rotation");
                        imgArea.scaleX = areaMeta.getString("scaleX");
                        imgArea.scaleY = areaMeta.getString("scaleY");
                        imgArea.textureFilter = areaMeta.getString("textureFilter");

                        // An empty assoc_prod_id means no product, and prod_check is read only
                        // when an id is present. The product store must already hold the product
                        // for the lookup to return it.
                        if(!areaMeta.getString("assoc_prod_id").equals("")){
                            imgArea.mAssocProduct = DataStore.get().getProductStore().getProductById(areaMeta.getString("assoc_prod_id"));
                            imgArea.mCheckProduct = areaMeta.getBoolean("prod_check");
                        }


                        // Each corner is an object with integer x and y, kept in stored order.
                        JSONArray coordsArray = areaMeta.getJSONArray("corners");
                        imgArea.corners = new Point[coordsArray.length()];

                        for(int i=0; i< coordsArray.length(); i++){
                            imgArea.corners[i] = new Point(coordsArray.getJSONObject(i).getInt("x"), coordsArray.getJSONObject(i).getInt("y"));
                        }

                        img.mAreas.add(imgArea);
                        }
                    }
                }

                // Each image is added with all of its parsed areas, in the order the Areas listing
                // returned them.
                p.mImages.add(img);
            }


        }

        return p;
    }



    public static ArrayList<String> getProjectList() {
        ArrayList<String> list = new ArrayList<>();

        // Every subdirectory of the cache path counts as a project, and its directory name is what
        // loadProject and the other methods take as project_name.
        File projectDir = new File(DataStore.get().getCacheManager().offlineProjectsCachePath);
        // listFiles returns null if the cache path does not exist, so the loop would throw.
        File[] files = projectDir.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                list.add(f.getName());

            }


        }
        return list;
    }

}
