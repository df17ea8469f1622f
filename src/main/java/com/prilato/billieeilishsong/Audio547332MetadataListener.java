/*
 * When metadata arrives, sets the activity's track-info fields and opens dialog 2; title and
 * description come from the item, artist, album and year from the metadata.
 */
package com.prilato.billieeilishsong;

final class Audio547332MetadataListener
  implements MetadataListener
{
  final Audio547317 audio;
  final AudioItem item;
  
  Audio547332MetadataListener(Audio547317 playlistActivity, AudioItem audioItem)
  {
    audio = playlistActivity;
    item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata)
  {
    audio.removeDialog(3);
    audio.dismissProgress();
    audio.trackInfoTitle = item.title;
    // Null metadata still opens the dialog, with artist, album and year empty.
    if (trackMetadata != null)
    {
      audio.trackInfoArtist = trackMetadata.artist;
      audio.trackInfoAlbum = trackMetadata.album;
      audio.trackInfoYear = trackMetadata.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackDetails();
    audio.trackInfoShowing = true;
    // The loader is reset only after the fields are filled and shown.
    audio.resetTrackLoader();
    audio.showDialog(2);
  }
}
