/*
 * Default video consumer for ZangiWrapper.setVideoHandler whose methods do nothing and return 0;
 * subclasses can override the ones they need.
 */
package com.zalrebex.zangi.core.wrapper;

public class ProxyVideoConsumerCallback {

    public int prepare(int width, int height, int pix_fmt) {
        return 0;
    }

    public void videoHandler(byte[] data, int dataLen, int bytesRead) {}
    
    public void videoHandler() {
    }
    public int consume() {return 0;}

    public int start ()
    {return 0;}
    public int pause ()
    {return 0;}
    public int stop ()
    {return 0;}

}
