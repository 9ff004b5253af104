/*
 * Empty Application subclass that adds nothing to the platform default.
 */
package com.norretix.colourdesign;

import android.app.Application;

public class application_boot extends Application
{
}
