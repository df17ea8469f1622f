package com.prilato.billieeilishsong;

/**
 * Fills the owner's detail fields for one item once metadata arrives, then shows dialog 2.
 */
final class Audioplayer_1586005507_0a2752994bMetadataListener implements MetadataListener {
    
    @Override
    public void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.dismissProgress();
        owner.trackInfoTitle = audioItem.title;
        if (trackMetadata != null)
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else
        {
            // Without metadata, artist, album and year are cleared so no value from an earlier
            // item remains.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackDetails();
        owner.trackInfoShowing = true;
        // The loader is reset and trackInfoShowing set before the dialog is shown.
        owner.resetTrackLoader();
        owner.showDialog(2);
    }

    Audioplayer_1586005507_0a2752994bMetadataListener(Audio547317 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    private final Audio547317 owner;
    private final AudioItem audioItem;
}
