package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.Submask;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CommandMomento;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Interface for a Spectrum paint layer. A Spectrum paint layer consists of
 * the layers in the workspace that are painted from an edit command.
 * Each layer can be modified in the following ways:
 * * Color
 * * Modes/algorithm
 * * Transform; scale, positional
 */
public interface PaintLayer
{
	//Return a bitmap that illustrates the paintlayer.
	Bitmap getThumbnail();
	
	String getAID();

	void setAID(final String aid);

	/**
	 * android.graphics.Rect, unlike the OpenCV Rect used for momento bounds.
	 */
	Rect getRect();

	void setRect(final Rect rect);

	/*
	* Return the color of the paint layer.
	*/
	SpectrumColor getColor();

	/**
	 * Prepare the paintlayer for rendering.
	 * This is abstracted because for certain types of paintlayers,
	 * additional optimizations need to be done.
	 */
	void prepare(final Submask sliceSubMask, final Mat occludedRegion, final Mat potentialIntersectRegion);

	/**
	 * Release the underlying OpenCV Mat objects of the paintlayer.
	 */
	void release();

	/**
	 * Add a child paint layer.
	 */
	void addChildLayer(final PaintLayer child);

	/**
	 * Tell the current paintlayer that it has a parent.
	 */
	void setChild(final PaintLayer parent, final boolean toplevel);

	/**
	 * Modify paintlayer's color.
	 */
	void setColor(final SpectrumColor color);

	/*
	* Modify a paintlayer's automatically cached blend mask. The input parameter is a grayscaled
	* Image of the entire image to be rendered with this paintlayer.
	*/
	void setAutoBlendMask(final Mat grayFull);

	/**
	 * Marks whether setAutoBlendMask's cached blend mask applies.
	 */
	void setAutoBlended(final boolean isAutoblended);

	boolean isAutoBlended();

	/*
	* Performs the actual rendering of the mask onto the output byte-array, using the color retrieved
	* from the input.
	*/
	void render(final byte[] texture_out, final byte[] mask_dirty, final int passType, final int autolevel);

	/**
	 * The layers shown return -1 until a scale is set.
	 */
	float getScaleX();

	float getScaleY();

	void setScaleX(final float scalex);

	void setScaleY(final float scaley);

	/**
	 * The layers shown truncate OpenCV coordinates to int; a brush layer with an empty path
	 * returns null.
	 */
	android.graphics.Point getOrigin();

	/*
	* Return the Momento associated with this paint layer. This is a snapshot
	* of the current state of the object, for the purpose of undo/redoing the object
	* in the model.
	*/
	CommandMomento getMomento();

	/**
	 * Check if the paintlayer is erasing.
	 */
	boolean isErase();

	/*
	* Apply a new name to this particular paintlayer.
	*/
	void setName(final String name);

	String getName();

	/*
	* Whether or not this paintlayer is a child.
	*/
	boolean isChild();

	/**
	 * Takes an OpenCV Point, whereas getOrigin returns an Android Point.
	 */
	boolean collision(final Point pt);

	/*
	* Return the parent, if it exists.
	*/
	PaintLayer getParent();

	boolean pointClear(final int i);

	ArrayList<PaintLayer> getChildren();

	HS3Render.render_config getAlgX();

	boolean isTexture();
}
