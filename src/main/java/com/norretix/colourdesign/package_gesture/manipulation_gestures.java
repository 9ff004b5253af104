/*
 * Declares callbacks for one- and two-finger presses, moves and releases, plus pinch scaling and
 * double tap, that a touch listener can invoke.
 */
package com.norretix.colourdesign.package_gesture;

public interface manipulation_gestures {
    void singleFingerDown(float xpos, float ypos);
    void fingerRelease(float xpos, float ypos);
    void singleMove(float xpos, float ypos);
    void dualFingersDown(float xpos1, float ypos1, float xpos2, float ypos2);
    void dualMove(float xpos1, float ypos1, float xpos2, float ypos2);
    void dualRelease();
    void pinch(double scale);
    void double_tap();
}
