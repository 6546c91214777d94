// Stand-in for ShareSDK's initialisation (a sharing service): nothing to set up, because
// onekeyshare.OnekeyShare hands the share to Android's share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
