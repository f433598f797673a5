package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's MediaTrack (a device that can't be had here): a track that a
 * receiver can show, such as subtitles, by its id.
 */
public class MediaTrack {

    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_SUBTITLES = 1;
    public static final int SUBTYPE_CAPTIONS = 2;

    private final long mId;
    private final int mType;
    private int mSubtype;
    private String mName;
    private String mContentId;
    private String mContentType;
    private String mLanguage;

    /**
     * Nothing set here can be read back. Google's MediaTrack has getters such as getId, getName
     * and getLanguage.
     */
    private MediaTrack(long id, int type) {
        mId = id;
        mType = type;
    }

    public static class Builder {

        private final MediaTrack mTrack;

        public Builder(long trackId, int trackType) {
            mTrack = new MediaTrack(trackId, trackType);
        }

        public Builder setSubtype(int subtype) {
            mTrack.mSubtype = subtype;
            return this;
        }

        public Builder setName(String name) {
            mTrack.mName = name;
            return this;
        }

        public Builder setContentId(String contentId) {
            mTrack.mContentId = contentId;
            return this;
        }

        public Builder setContentType(String contentType) {
            mTrack.mContentType = contentType;
            return this;
        }

        public Builder setLanguage(String language) {
            mTrack.mLanguage = language;
            return this;
        }

        public MediaTrack build() {
            return mTrack;
        }
    }
}
