package com.prilato.billieeilishsong;

/**
 * Shows details with only title and description, as the no-metadata path of
 * Audioplayer_1586005507_0a2752994bMetadataListener does, but resets the loader before filling the
 * fields.
 */
final class Audioplayer_1586005507_0a2752994bTrackInfoRunnable implements Runnable {
    
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.dismissProgress();
        owner.resetTrackLoader();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackDetails();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    Audioplayer_1586005507_0a2752994bTrackInfoRunnable(Audio547317 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    private final Audio547317 owner;
    private final AudioItem audioItem;
}
