package com.prilato.billieeilishsong;

/**
 * Forwards track info and selected status messages for one audio item to the owner.
 */
final class Audioplayer_1586005507_0a2752994b$16 implements TrackLoader.TrackLoaderListener {
    
    @Override
    public void onTrackLoaded(TrackInfo trackinfo) {
        owner.showTrackInfo(audioItem, trackinfo);
    }

    @Override
    public void onLoadError(String s, int i) {
        // Only codes -3 and -1 update lastBadHtml; every other code is dropped.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    Audioplayer_1586005507_0a2752994b$16(Audio547317 audioplayer_1586005507_0a2752994b, AudioItem audioItem1) {
        owner = audioplayer_1586005507_0a2752994b;
        audioItem = audioItem1;
    }

    private final Audio547317 owner;
    private final AudioItem audioItem;
}
