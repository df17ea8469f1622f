/*
 * Removes dialog 3 on the activity it holds and shows a long toast saying the track info could not
 * be fetched.
 */
package com.prilato.billieeilishsong;

import android.widget.Toast;

final class Audio547332ErrorRunnable
  implements Runnable
{
  final Audio547317 audio;
  
  Audio547332ErrorRunnable(Audio547317 playlistActivity)
  {
    audio = playlistActivity;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
