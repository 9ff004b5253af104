/*
 * Callback that receives fetched image bytes, either one keyed item with a path or a list.
 */
package com.norretix.colourdesign.package_network;

import java.util.LinkedList;

public abstract interface mipmap_callback
{
    void mipMapFetched(int key_id, byte[] imageobj, String anypath);
    void mipMapsFetched(int num, LinkedList<byte[]> list);
}
