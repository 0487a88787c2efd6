package com.syteza.htmlarchive;

import android.content.Context;
import android.content.res.Resources;

/** The app's default label resource and its display name. */
public final class AppColors {

	private AppColors() {
	}

	/** The application's label resource id. */
	public static int getDefaultColor(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string of that id, or the application label when the id is not valid. */
	public static String getColorName(Context context, int id) {
		try {
			return context.getString(id);
		} catch (Resources.NotFoundException e) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
	}
}
