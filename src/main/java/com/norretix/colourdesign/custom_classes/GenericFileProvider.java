/*
 * FileProvider subclass with no added behaviour, usable as its own provider class.
 */
package com.norretix.colourdesign.custom_classes;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
