/*
 * Process-wide static settings shared across the app: storage paths under the directory returned
 * by AppUtils.getSdPath(), remote endpoints, mutable status flags and a shared map. The paths are
 * concatenated once, when the class loads, so assigning appDir later does not move them.
 */
package cn.cymevik.xy2.util;

import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppConfig {

	public static String appDir = "dhxy2";
	/**
	 * Every directory path ends with "/", so callers can append a file name directly; if getSdPath
	 * returned "/mnt/sdcard", baseDir would be "/mnt/sdcard/dhxy2/".
	 */
	public static String listPicDir = AppUtils.getSdPath() + "/" + appDir + "/pictures/listPic/";
	public static String baseDir = AppUtils.getSdPath() + "/" + appDir + "/";
	public static String xmlDir = AppUtils.getSdPath() + "/" + appDir + "/xmlFile/";
	public static String contentDir = AppUtils.getSdPath() + "/" + appDir + "/ContentFile/";
	public static String updateUrl = "http://m.portal.example/pub/down/update_xy2.xml";
	public static String pushUrl = "http://common.portal.example/app/xy2/push/";
	public static String apkPath = AppUtils.getSdPath() + "/" + appDir +"/portal_app.apk";
	public static String recommendDir = AppUtils.getSdPath() + "/" + appDir + "/recommend/";
	public static boolean enabled = true;
	public static boolean downloading = false;
	
	/**
	 * Ordered from smallest to largest, so an index from 0 to 3 can be stepped up or down to
	 * change size.
	 */
	public static final WebSettings.TextSize[] textSizes = {
		WebSettings.TextSize.SMALLER,
		WebSettings.TextSize.NORMAL,
		WebSettings.TextSize.LARGER,
		WebSettings.TextSize.LARGEST,
	};
	
	/** Alternating category titles and their feed URLs. */
	public static List getCategories() {
		// A new list is built on each call with nine pairs, 18 entries; category i has its title
		// at index 2i and its feed URL at 2i+1, so callers must read entries in pairs.
		List<String> categries = new ArrayList<String>();
		categries.add("热点");
		categries.add("http://common.portal.example/app/xy2/hot.xml");
		categries.add("新闻");
		categries.add("http://common.portal.example/app/xy2/news.xml");
		categries.add("攻略");
		categries.add("http://common.portal.example/app/xy2/gl.xml");
		categries.add("独家");
		categries.add("http://common.portal.example/app/xy2/dj.xml");
		categries.add("比武");
		categries.add("http://common.portal.example/app/xy2/bw.xml");
		categries.add("访谈");
		categries.add("http://common.portal.example/app/xy2/ft.xml");
		categries.add("维护");
		categries.add("http://common.portal.example/app/xy2/wh.xml");
		categries.add("八卦");
		categries.add("http://common.portal.example/app/xy2/bg.xml");
		categries.add("杂谈");
		categries.add("http://common.portal.example/app/xy2/zt.xml");
		return categries;
	
	}
	
	/**
	 * Ends in "id=", so the id of an item is appended to form the request.
	 */
	public static String commentUrl = "http://comment.portal.example/index.php?c=interface_cms&m=work&id=";
	public static boolean loading = false;
	public static boolean updating = false;
	public static boolean firstRun = true;
	/**
	 * Raw, untyped map with no synchronization, reachable from any thread that touches this class.
	 */
	public static HashMap cache = new HashMap();
}
