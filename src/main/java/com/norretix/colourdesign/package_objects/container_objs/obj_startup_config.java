/*
 * Holds the country, language and revision read from a cached config.json in the cache manager's
 * startup directory; loaded records whether a load has succeeded since the last clear.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import com.norretix.colourdesign.package_data.DataStore;

import java.io.File;

import org.json.JSONObject;

public class obj_startup_config {
	public String countryId;
	public String languageId;		
	public String revision;
	
	public boolean loaded = false;
	
	public boolean cacheExists(){
		File file = new File(DataStore.get().getCacheManager().startupCachePath + "config.json");
		return file.exists();
	}
	
	/**
	 * A missing file or key throws before loaded is set, so it becomes true only after all three
	 * values are read.
	 */
	public void loadSavedConfig() throws Exception{
		JSONObject data = new JSONObject(DataStore.get().getCacheManager().readFromFile(DataStore.get().getCacheManager().startupCachePath + "config.json"));
		this.countryId = data.getString("country_id");
		this.languageId = data.getString("language_id");
		this.revision = data.getString("revision");
		this.loaded = true;
	}
	
	public void clearSavedConfig(){
		// The result of delete is not checked; loaded is reset either way.
		new File(DataStore.get().getCacheManager().startupCachePath + "config.json").delete();
		this.loaded = false;
	}
}
