package com.zalrebex.zangi.core.util.compression;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.concurrent.Future;

/**
 * One media file to convert: the source, the temp file the result goes to, the message it belongs
 * to, the formats found by CompressionManager.prepare and the running conversion.
 */
public class CompressionRequest {
    public String filePath;
    public String tmpFilePath;
    public ZangiMessage message;
    public int inputFormat = CompressionManager.FORMAT_UNKNOWN;
    public int outputFormat = CompressionManager.FORMAT_MP4;
    public Future<Boolean> output;
}
