package com.prilato.OneDirection.popularsong;

import android.widget.Toast;

final class Audio592007$19
  implements Runnable
{
  final Audio592007 audio;

  Audio592007$19(Audio592007 audio)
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
