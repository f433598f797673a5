package com.google.android.gms.cast;

import java.util.List;

/**
 * Stand-in for Google Cast's MediaInfo (a device that can't be had here): the media that a
 * receiver is asked to load.
 */
public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private int mStreamType;
    private String mContentType;
    private MediaMetadata mMetadata;
    private List<MediaTrack> mMediaTracks;
    private long mStreamDuration;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    /**
     * Only the stream duration can be read back. Google's MediaInfo also has getters for the
     * content id, type, metadata and tracks, which this stub lacks.
     */
    public long getStreamDuration() {
        return mStreamDuration;
    }

    public static class Builder {

        private final MediaInfo mInfo;

        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            mInfo.mMediaTracks = mediaTracks;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            mInfo.mStreamDuration = streamDuration;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
