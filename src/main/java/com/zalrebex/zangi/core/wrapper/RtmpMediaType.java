/*
 * Three media choices: audio only, video only, or both.
 */
package com.zalrebex.zangi.core.wrapper;

public enum RtmpMediaType {
    rtmp_media_audio,
    rtmp_media_video,
    rtmp_media_audiovideo
}
