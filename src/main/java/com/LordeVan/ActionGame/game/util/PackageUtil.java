/*
 * Reports whether a package is installed by asking the PackageManager for its info;
 * NameNotFoundException means it is absent.
 */
package com.LordeVan.ActionGame.game.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 已安装应用检查
 */
public class PackageUtil {
	public static boolean checkPackageExit(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
