/*
 * Adapts an obj_colour for the spectrum code by exposing its name, code, id and integer colour. It
 * also supports sorting by name and measuring HSV distance to another colour.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility;

import android.graphics.Color;

import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_utils.image_utils;

/**
 * Wraps a colour object together with its precomputed HSV values.
 */
@SuppressWarnings("ALL")
public class SpectrumColor implements Comparable<SpectrumColor> {
	public obj_colour mColour;
	public String mPaletteId = "0";

	private image_utils.WeightedHSV mHsv;
	private int mUID = 0;

	public SpectrumColor(obj_colour colour) {
		this.mColour = colour;
		mHsv = new image_utils.WeightedHSV();
		// mSRGB is expected to be a hex string without a leading '#'. getColor relies on the same
		// format.
		mHsv.initWithHex("#"+colour.mSRGB);
	}

	public String getStringId() {return mColour.mId;}
	public int getId() {return mUID;}
	public image_utils.WeightedHSV getHsv() {return mHsv;}
	public int getColor() {return Color.parseColor("#"+mColour.mSRGB);}
	public String getCode() {return mColour.mDisplayCode;}
	public String getName() {return mColour.mName;}

	/**
	 * Orders colours by name using String.compareTo, which is case-sensitive and lexicographic.
	 */
	@Override
	public int compareTo(SpectrumColor spectrumColor) {
		return mColour.mName.compareTo(spectrumColor.getName());
	}

	@Override
	public String toString() {
		return mColour.mName + " ]--[ "+ mColour.mDisplayCode;
	}

	/**
	 * Delegates to WeightedHSV, so the meaning and range of the returned score come from
	 * image_utils.
	 */
	public double compareHSV(image_utils.WeightedHSV thisFormHSV) {
		return mHsv.compareColorValues(thisFormHSV);
	}
}
