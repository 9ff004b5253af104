/*
 * Models a product with three selling points, promo and main image files, coverage in square
 * metres and a coat count. It links to related products and palettes both by id and by object
 * lists that callers fill through the add methods. mAttributes maps a question to the answer keys
 * the product matches, and hasQuestion and hasQuestionAndKey query it. favGetType reports this
 * kind as 3, and getEmptyProduct builds a blank placeholder.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class obj_product implements obj_interface_favourable{
    private String mId;
    private String mTitle;
    private String mDescription;
    private String mSellPointUno;
    private String mSellPointDuo;
    private String mSellPointTres;
    private String mPromoImageFile;
    private String mMainImageFile;
    private double mSquareMetres;
    private int mNumCoats;
    private boolean mChangeBadge;

    private LinkedList<String> mRelatedIds =new LinkedList<>();
    public LinkedList<obj_product> mRelatedProducts =new LinkedList<>();

    private LinkedList<String> mRelatedPaletteIds =new LinkedList<>();
    public LinkedList<obj_palette> mRelatedPalettes =new LinkedList<>();

    /**
     * Key is a question; value is the list of answer keys this product has for it.
     */
    public HashMap<String, ArrayList<String>> mAttributes=new HashMap<>();

    public obj_product(String id, String title, String sup1, String sup2, String sup3, String desc, String im1, String im2, double sqm, int coats, boolean changebadge)
    {
        mId=id;
        mTitle=title;
        mSellPointUno=sup1;
        mSellPointDuo=sup2;
        mSellPointTres=sup3;
        mDescription=desc;
        mPromoImageFile=im1;
        mMainImageFile=im2;
        mSquareMetres=sqm;
        mNumCoats=coats;
        mChangeBadge=changebadge;


    }

    public void addRelatedId(String id){mRelatedIds.add(id);}
    public void addPaletteId(String id){mRelatedPaletteIds.add(id);}
    public void addRelatedProduct(obj_product p){mRelatedProducts.add(p);}
    public void addRelatedPalette(obj_palette p){mRelatedPalettes.add(p);}


    /**
     * Builds a new array on each call, in the order Uno, Duo, Tres; entries are whatever the
     * constructor received, null included.
     */
    public String[] getSellPoints(){return new String[]{mSellPointUno,mSellPointDuo,mSellPointTres};}

    public String getId(){return mId;}
    public String getTitle(){return mTitle;}
    public String getDescription(){return mDescription;}
    /**
     * null becomes "", so both image getters return a non-null string; the other String getters
     * return their values as given.
     */
    public String getPromoImage(){return mPromoImageFile == null ? "" : mPromoImageFile;}
    public String getMainImage(){return mMainImageFile == null ? "" : mMainImageFile;}
    public LinkedList<obj_product> getRelatedProducts(){return mRelatedProducts;}
    public LinkedList<obj_palette> getRelatedPalettes(){return mRelatedPalettes;}
    public LinkedList<String> getRelatedIds(){return mRelatedIds;}
    public LinkedList<String> getRelatedPaletteIds(){return mRelatedPaletteIds;}
    public double getSquareMetres(){return mSquareMetres;}
    public int getCoats(){return mNumCoats;}
    public boolean getChangeBadge(){return mChangeBadge;}


    public boolean hasQuestionAndKey(String question, String key) {
        // containsKey is checked first so get cannot return null here. Example: with "finish"
        // mapped to ["matt","gloss"], ("finish","gloss") is true, ("finish","satin") is false and
        // ("sheen","gloss") is false.
        return mAttributes.containsKey(question) && mAttributes.get(question).contains(key) ? true : false;
    }


    public boolean hasQuestion(String question) {
        if (mAttributes.containsKey(question)) {
            return true;
        }
        return false;
    }

    /**
     * Each call returns a new instance with all strings "", 0.0 square metres, 0 coats and no
     * badge, so callers may modify it freely.
     */
    public static obj_product getEmptyProduct()
    {
        return new obj_product("","","","","","","","",0.0,0,false);
    }

    @Override
    public int favGetType() {
        return 3;
    }
}
