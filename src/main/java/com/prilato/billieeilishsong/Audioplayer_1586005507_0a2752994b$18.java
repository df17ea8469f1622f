package com.prilato.billieeilishsong;

/**
 * Shows details with only title and source, as the no-metadata path of $17 does, but resets the
 * loader before filling the fields.
 */
final class Audioplayer_1586005507_0a2752994b$18 implements Runnable {
    
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.dismissProgress();
        owner.resetTrackLoader();
        owner.detailTitle = audioItem.title;
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailGenre = "";
        owner.detailComment = "";
        owner.detailSource = audioItem.source;
        owner.updateTrackDetails();
        owner.detailsShown = true;
        owner.showDialog(2);
    }

    Audioplayer_1586005507_0a2752994b$18(Audioplayer_1586005507_0a2752994b audioplayer_1586005507_0a2752994b, AudioItem audioItem1) {
        owner = audioplayer_1586005507_0a2752994b;
        audioItem = audioItem1;
    }

    private final Audioplayer_1586005507_0a2752994b owner;
    private final AudioItem audioItem;
}
