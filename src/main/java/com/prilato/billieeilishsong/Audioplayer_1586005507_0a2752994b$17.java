package com.prilato.billieeilishsong;

/**
 * Fills the owner's detail fields for one item once metadata arrives, then shows dialog 2.
 */
final class Audioplayer_1586005507_0a2752994b$17 implements MetadataListener {
    
    @Override
    public void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        owner.dismissProgress();
        owner.detailTitle = audioItem.title;
        if (trackmetadata != null)
        {
            owner.detailArtist = trackmetadata.artist;
            owner.detailAlbum = trackmetadata.album;
            owner.detailGenre = trackmetadata.genre;
        } else
        {
            // Without metadata, artist, album and genre are cleared so no value from an earlier
            // item remains.
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailGenre = "";
        }
        owner.detailComment = "";
        owner.detailSource = audioItem.source;
        owner.updateTrackDetails();
        owner.detailsShown = true;
        // The loader is reset and detailsShown set before the dialog is shown.
        owner.resetTrackLoader();
        owner.showDialog(2);
    }

    Audioplayer_1586005507_0a2752994b$17(Audioplayer_1586005507_0a2752994b audioplayer_1586005507_0a2752994b, AudioItem audioItem1) {
        owner = audioplayer_1586005507_0a2752994b;
        audioItem = audioItem1;
    }

    private final Audioplayer_1586005507_0a2752994b owner;
    private final AudioItem audioItem;
}
