/*
 * Conversion helpers: int arrays to and from JSON arrays, a minimum over a linked list, and
 * mappings of sheet-space rectangles and point paths into view coordinates. The mappings go
 * through the shared gesture controller on SingletonModel and also read its sheet bounds.
 */
package com.norretix.colourdesign.package_utils;

import android.graphics.Path;
import android.graphics.Rect;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.opencv.core.Point;

public class array_utils {
    //A friend called contains - otherwise known as a static 'in val' method on a class
    public static boolean intContains(int[] arr, int val) {
        // Stops at the first match. An empty array returns false.
        boolean result = false;
        for (int i : arr) {
            if (i == val) {
                result = true;
                break;
            }
        }
        return result;
    }

    //Helper functions=================================================================
    public static Rect convertSpectrumRectToViewportRect(Rect in, float alphaFix) {
        // The two corners are mapped separately, so the result covers the sheet area as it
        // currently appears on screen.
        Rect result;
        Point tl = new Point();
        Point br = new Point();

        tl = SingletonModel.getImageGestureController().convertSheetToViewport(new Point(in.left, in.top));
        br = SingletonModel.getImageGestureController().convertSheetToViewport(new Point(in.right, in.bottom));

        result = new Rect((int)tl.x, (int)tl.y, (int)br.x, (int)br.y);

        // Width and height are divided by alphaFix and the rectangle is rebuilt around its centre.
        // Example: mapped 100..300 with alphaFix 2 gives width 100, centre 200, result 150..250.
        // Integer halving can drop a pixel, so with alphaFix 1 a width of 201 becomes 200.
        int randx = (int) (result.width() / alphaFix);
        int randy = (int) (result.height() / alphaFix);

        result = new Rect(result.centerX() - (randx / 2),
                result.centerY() - (randy / 2),
                result.centerX() + (randx / 2),
                result.centerY() + (randy / 2));

        return result;
    }

    public static Path convertSpectrumPathToViewportPath(List<org.opencv.core.Point> in) {
        Path path = new Path();

        int index = 0;

        // Each point is mapped to view space and then clamped to the sheet bounds. Below left or
        // top snaps to that edge; past right or bottom snaps to one pixel inside. Example: with
        // sheet right 100, x 120 becomes 99. The first point starts the path with moveTo, each
        // later one adds a lineTo, and an empty list gives an empty path.
        for (org.opencv.core.Point p : in) {
            Point converted = SingletonModel.getImageGestureController().convertSheetToViewport(p);
            float x = (float) converted.x;
            float y = (float) converted.y;
            if (index == 0) {
                if (converted.x < SingletonModel.getImageGestureController().sheet.left) {
                    x = SingletonModel.getImageGestureController().sheet.left;
                } else if (converted.x > SingletonModel.getImageGestureController().sheet.right) {
                    x = SingletonModel.getImageGestureController().sheet.right - 1;
                }

                if (converted.y < SingletonModel.getImageGestureController().sheet.top) {
                    y = SingletonModel.getImageGestureController().sheet.top;
                } else if (converted.y > SingletonModel.getImageGestureController().sheet.bottom) {
                    y = SingletonModel.getImageGestureController().sheet.bottom - 1;
                }


                path.moveTo(x, y);
            } else {
                if (converted.x < SingletonModel.getImageGestureController().sheet.left) {
                    x = SingletonModel.getImageGestureController().sheet.left;
                } else if (converted.x > SingletonModel.getImageGestureController().sheet.right) {
                    x = SingletonModel.getImageGestureController().sheet.right - 1;
                }

                if (converted.y < SingletonModel.getImageGestureController().sheet.top) {
                    y = SingletonModel.getImageGestureController().sheet.top;
                } else if (converted.y > SingletonModel.getImageGestureController().sheet.bottom) {
                    y = SingletonModel.getImageGestureController().sheet.bottom - 1;
                }


                path.lineTo(x, y);
            }
            ++index;
        }

        return path;
    }

    public static int getMinValue(LinkedList<Integer> in) {
        // getFirst throws NoSuchElementException on an empty list, so callers must pass at least
        // one element.
        int min = in.getFirst();
        for (int i = 1; i < in.size(); ++i) {
            if (in.get(i) < min) {
                min = in.get(i);
            }
        }
        return min;
    }

    public static JSONArray convertIntToJson(int[] tmp) {
        JSONArray result = new JSONArray();

        // Values keep their array order, so convertJsonToInt gives the same array back.
        for (int i : tmp) {
            result.put(i);
        }

        return result;
    }

    public static int[] convertJsonToInt(JSONArray current) {
        // Any failure, such as a null array or an element that cannot be read as an int, throws
        // away values already read and returns an empty array.
        try {
            int[] result = new int[current.length()];
            for (int i = 0; i < current.length(); ++i) {
                result[i] = current.getInt(i);
            }
            return result;
        } catch (Exception e) {
            return new int[0];
        }
    }
}
