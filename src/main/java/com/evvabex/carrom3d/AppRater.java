package com.evvabex.carrom3d;

import android.content.Context;

// SKELETON: to be written (issue "rating").
class AppRater {
	static void app_launched(Context context) {
	}
}
