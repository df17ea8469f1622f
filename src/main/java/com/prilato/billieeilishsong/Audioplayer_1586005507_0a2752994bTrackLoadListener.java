/*
 * Bridges TrackLoader callbacks to the Audio547317 activity for a single AudioItem fixed at
 * construction. Success passes that item and the loaded TrackInfo to showTrackInfo. An error never
 * reaches the UI and at most leaves its HTML on the activity.
 */
package com.prilato.billieeilishsong;

final class Audioplayer_1586005507_0a2752994bTrackLoadListener implements TrackLoader.TrackLoaderListener {
    
    @Override
    public void onTrackLoaded(TrackInfo trackinfo) {
        owner.showTrackInfo(audioItem, trackinfo);
    }

    @Override
    public void onLoadError(String html, int errorCode) {
        // Only codes -3 and -1 update lastBadHtml; every other code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    Audioplayer_1586005507_0a2752994bTrackLoadListener(Audio547317 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    private final Audio547317 owner;
    private final AudioItem audioItem;
}
