/*
 * Opens dialog 2 without metadata: after clearing dialog 3, progress and the loader, only title
 * and description come from the item and every other field is empty.
 */
package com.prilato.billieeilishsong;

final class Audio547317TrackInfoRunnable
  implements Runnable
{
  final Audio547317 audio;
  final AudioItem item;
  
  Audio547317TrackInfoRunnable(Audio547317 playlistActivity, AudioItem audioItem)
  {
    audio = playlistActivity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.dismissProgress();
    audio.resetTrackLoader();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackDetails();
    audio.trackInfoShowing = true;
    audio.showDialog(2);
  }
}
