/*
 * Defines three memory classes, each fixed with a name, an image quarter string, an HS3 quarter
 * string and a sample size, read back only through getters.
 */
package com.norretix.colourdesign.package_globals;

public enum global_memory_types {
    MEMORY_CLASS_LOW("LOW", "2", "4", 2),
    MEMORY_CLASS_MEDIUM("MEDIUM","3","4",2),
    MEMORY_CLASS_HIGH("HIGH","4","4",1);

    private String mImageQuarter;
    private String mName;
    private String mHS3Quarter;
    private int mSampleSize;

    /**
     * The second argument is stored as the image quarter, so in the constants LOW and MEDIUM give
     * image quarters 2 and 3 and HIGH gives 4.
     */
    global_memory_types(String name, String quarter, String hs3_quarter, int inSampleSize){
        this.mImageQuarter = quarter;
        this.mName = name;
        this.mHS3Quarter = hs3_quarter;
        this.mSampleSize = inSampleSize;
    }

    public String getImageQuarterValue(){
        return mImageQuarter;
    }

    public String getHS3QuarterValue() { return mHS3Quarter; }

    public String getName(){
        return mName;
    }

    public int getSampleSize(){
        return mSampleSize;
    }
}
