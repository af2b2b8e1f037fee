/*
 * Pads a firmware image with 0xFF up to the bin size set beforehand; an image already that size or
 * larger is returned as given.
 */
package com.bradetro.androiddemo.blesdk;

import java.io.File;
import java.util.Arrays;

/**
 * 固件文件处理
 * Makes the image that native_updata sends: the device's bin size long, the unused tail 0xFF as
 * erased flash reads. A file larger than the bin size is handed on whole, for the device to refuse.
 */
public class StwUpdata {
    private int binSize;

    public void setBinSize(int binSize) {
        this.binSize = binSize;
    }

    public byte[] updata(File file) {
        return updata(StwSDK.getInstance().getBytes(file));
    }

    public byte[] updata(byte[] file) {
        if (file.length >= binSize)
            return file;
        // For a 100-byte file and binSize 1024, bytes 100 to 1023 become 0xFF.
        byte[] image = Arrays.copyOf(file, binSize);
        Arrays.fill(image, file.length, binSize, (byte) 0xFF);
        return image;
    }
}
