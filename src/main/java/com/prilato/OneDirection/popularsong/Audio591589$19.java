package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

final class Audio591589$19
  implements Runnable
{
  final Audio591589 audio;

  Audio591589$19(Audio591589 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long toast (duration 1).
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
