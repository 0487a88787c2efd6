/*
 * Shows that track info could not be got: run() closes dialog 3 on the held screen, then a long
 * toast appears.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73118
  implements Runnable
{
  final Audio73118 audio;

  UnableToGetInfoRunnable73118(Audio73118 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
