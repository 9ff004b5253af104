package com.norretix.colourdesign.package_network;

import com.norretix.colourdesign.hs3_renderer.HS3Render;

public interface hs3_callback
{
    void HS3Received(int key, HS3Render.HS3 hs3);
    void HS3DownloadError(int key);
}
