/*
 * Reports a failed track info fetch on Audio73104: dialog 3 is removed first, then a long toast
 * shows unable_to_get_track_info.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73104 implements Runnable
{
	final Audio73104 owner;

   UnableToGetInfoRunnable73104(Audio73104 activity)
   {
   	this.owner = activity;
   }
   
   @Override
   public final void run()
   {
   	this.owner.removeDialog(3);
   	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
