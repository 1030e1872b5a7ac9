/*
 * Runnable built by newNoItemCallback; unlike the other callbacks it changes no info field and
 * never opens dialog 2.
 */
package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

final class Audio591589_NoItemCallback
  implements Runnable
{
  final Audio591589 audio;

  Audio591589_NoItemCallback(Audio591589 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
