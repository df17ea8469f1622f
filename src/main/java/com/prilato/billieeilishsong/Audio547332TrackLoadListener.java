/*
 * Passes a loaded track to showTrackInfo with the item it holds.
 */
package com.prilato.billieeilishsong;

final class Audio547332TrackLoadListener
  implements TrackLoader.TrackLoaderListener
{
  final Audio547317 audio;
  final AudioItem item;
  
  Audio547332TrackLoadListener(Audio547317 playlistActivity, AudioItem audioItem)
  {
    audio = playlistActivity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo trackInfo) {audio.showTrackInfo(item, trackInfo);}
  
  @Override
  public final void onLoadError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      audio.lastBadHtml = html;
    }
  }
}
