/*
 * Static helpers shared by the app. The largest group works out a device identity: getMacAddress
 * scans the network interfaces and falls back to the wlan0 sysfs file, getUserId turns that MAC
 * into a letter-substituted id cached in PreferenceStore under "userid", and getShortUserId,
 * getMd5UserId and getImId build on it, preferring the user's imId when UserManager reports a
 * login. Other helpers classify IM messages and pull image URLs from them, parse file ids and
 * names from URLs and paths, run shell commands and start rotation animations. The rest copy a
 * file to the U-disk path saved in preferences and read the current player's name and address from
 * PlayerManager.
 */
package com.talletia.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sina.helper.MD5;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

public class CommonUtils {
	public static void showMessage(Context context, String msg) {
		AnalyticsUtils.onEvent(msg);
	}

	/**
	 * Returns the cached id from PreferenceStore when one exists. Otherwise it derives an id from
	 * the MAC address, stores it and returns it, so later calls skip the network scan. When no MAC
	 * is found it returns an empty string and stores nothing, so the next call tries again.
	 */
	public static String getUserId() {
		String s = (String) PreferenceStore.getInstance().getValue("userid",
				"");
		if (s.isEmpty()) {
			s = getMacAddress();
			if (s != null && !s.isEmpty()) {
				// Strips colons, lowercases, then swaps each decimal digit for a letter; hex
				// letters a-f are kept. None of the replacement letters is a digit, so later
				// replacements never touch earlier ones. Example: "A0:B1" becomes "a0b1", then
				// "atbq".
				s = s.replaceAll(":", "").toLowerCase().replaceAll("0", "t")
						.replaceAll("1", "q").replaceAll("2", "r")
						.replaceAll("3", "n").replaceAll("4", "y")
						.replaceAll("5", "k").replaceAll("6", "i")
						.replaceAll("7", "m").replaceAll("8", "s")
						.replaceAll("9", "h");
				PreferenceStore.getInstance().putValue("userid", s);
			} else if (s == null) {
				return "";
			}
		}
		return s;
	}

	/**
	 * 已登录时返回用户的imId，否则返回本机的userId
	 */
	public static String getImId() {
		UserInfoEntity userInfo = UserManager.getInstance().getUserInfo();
		return UserManager.getInstance().isLoggedIn() ? userInfo.imId
				: CommonUtils.getUserId();
	}

	/**
	 * 用来补充后面一个“：”，保证不足2位的加上“0”
	 * 
	 * @return 如：'9'=>'09:';'97'=>'97:'
	 */
	private static String toHexPart(byte b) {
		// Integer.toHexString sign-extends negative bytes, so keeping the last three characters
		// both pads and trims: 9 gives "009:" then "09:", and -1 gives "00ffffffff:" then "ff:".
		String tmp = "00" + Integer.toHexString(b) + ":";
		return tmp.substring(tmp.length() - 3);
	}

	/**
	 * 获取wifi或有线网卡的mac地址，获取不到时返回null
	 */
	public static final String getMacAddress() {
		StringBuffer macAddress = new StringBuffer();
		String errorInfo = "";
		byte[] macByte = null;
		try {
			Enumeration<NetworkInterface> en;
			en = NetworkInterface.getNetworkInterfaces();
			// Only IPv4 addresses that are neither the wildcard nor loopback count. A site-local
			// address records the interface's hardware address and the scan goes on; any other
			// non-link-local address records it and leaves the address loop. The break does not
			// end the interface loop, so a later matching interface overwrites macByte and the
			// last match wins.
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();

				Enumeration<InetAddress> inet = nif.getInetAddresses();

				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					if (!ip.isAnyLocalAddress() && ip instanceof Inet4Address
							&& !ip.isLoopbackAddress()) {
						if (ip.isSiteLocalAddress()) {
							macByte = nif.getHardwareAddress();
						} else if (!ip.isLinkLocalAddress()) {
							macByte = nif.getHardwareAddress();
							break;
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			// A SocketException ends the scan; its message is kept for the error report below, and
			// any macByte found before it is still used.
			errorInfo = e.getMessage();
		}
		// Only a 6-byte hardware address is formatted: six "xx:" parts make 18 characters, and
		// cutting the trailing colon leaves the 17-character form, e.g. "0a:1b:2c:3d:4e:5f".
		if (macByte != null && macByte.length == 6) {
			for (int i = 0; i < macByte.length; i++) {
				macAddress.append(toHexPart(macByte[i]));
			}
			String result = macAddress.subSequence(0, macAddress.length() - 1)
					.toString(); // 去掉多余的":"
			Logger2.debug("zyf", "mac:" + result);
			return result;
		} else {
			// The wlan0 value is returned as read, without the per-byte formatting above.
			String wlanAddress = readWlanAddress();
			if (!(wlanAddress == null || wlanAddress.isEmpty())) {
				return wlanAddress;
			}
			// mac feeds only the debug log; the failure goes to analytics with device model,
			// manufacturer and scan error, and null is returned.
			String mac = macByte == null ? wlanAddress : new String(macByte);
			MobclickAgent.reportError(App.getApplication(), "获取mac地址失败！ "
					+ Build.MODEL + "  " + Build.MANUFACTURER + " e:"
					+ errorInfo);
			Logger2.debug("zyf", "mac faild: " + mac + " " + errorInfo);
		}
		return null;
	}

	/**
	 * 通过网卡接口获取mac地址失败时，读取wlan0的地址
	 */
	private static String readWlanAddress() {
		Process pp = null;
		InputStreamReader ir = null;
		LineNumberReader input = null;
		String result = "";  
        String line = "";
		try {
			// Runs cat on the wlan0 address file and keeps the trimmed first line of output; if
			// the command fails or prints nothing, the result stays an empty string.
			pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			ir = new InputStreamReader(pp.getInputStream());
			input = new LineNumberReader(ir);
			// 只取第一行
			while (line != null) {
				line = input.readLine();
				if (line != null) {
					result = line.trim();
					break;
				}
			}

			// 读完错误输出
			IoUtils.closeQuietly(input);
			// The error stream is read to its end before the finally block destroys the process.
			ir = new InputStreamReader(pp.getErrorStream());
			input = new LineNumberReader(ir);
			while (input.readLine() != null){
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IoUtils.closeQuietly(ir);
			IoUtils.closeQuietly(input);
			if (pp != null) {
				pp.destroy();
			}
		}
		return result;
	}
	
	
	/**
	 * 获取短的userId，不足6位时返回空串
	 */
	public static String getShortUserId() {
		String userId = getUserId();
		String shortId = "";
		if (!userId.isEmpty() && userId.length() >= 6)
			shortId = userId.substring(0, 6);
		return shortId;
	}

	/**
	 * When logged in, returns the uppercase hex MD5 of the user's imId. When logged out, or if
	 * reading the info or hashing throws, it falls back to getShortUserId.
	 */
	public static String getMd5UserId() {
		String md5 = "";
		try {
			if (UserManager.getInstance().isLoggedIn()) {
				UserInfoEntity userInfo = UserManager.getInstance()
						.getUserInfo();
				md5 = MD5.hexdigest(userInfo.imId);
				return md5.toUpperCase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getShortUserId();
	}

	/**
	 * A null from runCommandForLine (no line contains "HWaddr") becomes a user-facing error text,
	 * so callers may get a string that is not a MAC; an empty string from a failed command is
	 * returned unchanged.
	 */
	public static String getBusyboxMac() {
		String cmd = "busybox ifconfig";
		String filterInfo = "HWaddr";
		String result = runCommandForLine(cmd, filterInfo);
		if (result == null) {
			result = "网络出错，请检查网络";
		} else if (result.length() > 0 && result.contains("HWaddr")) {
			// Keeps everything after "HWaddr" except the line's last character, including the
			// space after the marker: "eth0 ... HWaddr 00:11:22:33:44:55 " gives "
			// 00:11:22:33:44:55".
			result = result.substring(
					result.indexOf("HWaddr") + "HWaddr".length(),
					result.length() - 1);
			Log.i("test",
					"Mac:" + result + " Mac.length: " + result.length());
			Log.i("test", result + " result.length: " + result.length());
		}
		return result;
	}

	/**
	 * 执行命令，返回第一行包含filterInfo的输出；没有时返回null，出错时返回空串
	 */
	private static String runCommandForLine(String cmd, String filterInfo) {
		Process process = null;
		InputStreamReader ir = null;
		BufferedReader input = null;
		String result = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			ir = new InputStreamReader(process.getInputStream());
			input = new BufferedReader(ir);
			String line;
			// Stops at the first line containing filterInfo; lines read before it are only logged.
			while ((line = input.readLine()) != null) {
				if (line.contains(filterInfo)) {
					result = line;
					break;
				}
				Log.i("test", "line: " + line);
			}
			Log.i("test", "result: " + result);
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(input);
			IoUtils.closeQuietly(ir);
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * 生成7位随机数字串。
	 * 
	 * @return 随机数字串。
	 */
	public static String generateRandomDigits() {
		Random random = new Random();
		// pro lies in [1, 2), so pro * 10^7 lies in [10^7, 2*10^7). Double.toString writes such
		// values in scientific form, e.g. "1.2345678912E7", and substring(2, 9) takes the seven
		// characters after "1.", here "2345678".
		double pro = 1 + random.nextDouble();
		return String.valueOf((pro * Math.pow(10, 7))).substring(2, 9);
	}

	/**
	 * 从播放地址中解析出fileId，解析不到时取filename参数。 如，files.example/download/?fileId=0316008E97C74C70EA
	 * &key=a.jpg&filename=&suffix=.mp4
	 * 返回0316008E97C74C70EA
	 */
	public static String parseFileId(String playUrl) {
		String fileId = "";
		if (playUrl == null) {
			return fileId;
		}
		// For the example above, adding 7 skips "fileId=", and the substring ends at "&suffix",
		// giving "0316008E97C74C70EA". Without "&suffix" the end index is -1, substring throws,
		// and the empty catch leaves fileId empty, so the filename fallback runs.
		int fid_start = playUrl.indexOf("fileId=");
		int suffix_start = playUrl.indexOf("&suffix");
		try {
			if (fid_start >= 0) {
				fileId = playUrl.substring(fid_start + 7, suffix_start);
			}
		} catch (Exception e) {
		}
		if (fileId.isEmpty()) { 
			try {
				// Takes the text between "filename=" and the next "&"; an exception leaves fileId
				// empty. In the example above the filename value is empty, so this fallback would
				// also give "".
				int name_start = playUrl.indexOf("filename=");
				int name_end = playUrl.indexOf("&", name_start);
				fileId = playUrl.substring(name_start + 9, name_end);
			} catch (Exception e) {
			}
		}
		return fileId;
	}

	/**
	 * Subtypes 1, 4 and 6 map to "image", 3 to "video" and 2 to "audio"; for 66 and 17 the body
	 * text's prefix decides. A null message, any other subtype, or a custom body with no known
	 * prefix gives "unknown".
	 */
	public static String getMessageType(YWMessage message) {
		if (message != null) {
			int type = message.getSubType();
			// 66、17为自定义消息，类型写在内容的前缀里
			if (type == 66 || type == 17) {
				// The cast requires subtypes 66 and 17 to carry a YWCustomMessageBody.
				YWCustomMessageBody body = (YWCustomMessageBody) message
						.getMessageBody();
				if (body != null) {
					String content = body.getContent();
					if (content != null && !content.isEmpty()) {
						if (content.startsWith("image")) {
							return "image";
						} else if (content.startsWith("video")) {
							return "video";
						} else if (content.startsWith("audio")) {
							return "audio";
						}
					}
				}
			} else if (type == 1 || type == 4) {
				return "image";
			} else if (type == 3) {
				return "video";
			} else if (type == 2) {
				return "audio";
			} else if (type == 6) {
				return "image";
			}
		}
		return "unknown";
	}

	/**
	 * Expects a non-null message. For subtypes 66 and 17 with an "image" prefix, it drops the five
	 * prefix letters plus the one character after them, so "image:url" gives "url". Subtypes 1, 4
	 * and 6 return the original-resolution image address; anything else gives "".
	 */
	public static String getImageUrl(YWMessage message) {
		int type = message.getSubType();
		if (type == 66 || type == 17) {
			String content = message.getMessageBody().getContent();
			if (content.startsWith("image")) {
				return message.getMessageBody().getContent().substring(6);
			}
		} else if (type == 1 || type == 4 || type == 6) {
			return ((YWImageMessageBody) message.getMessageBody())
					.getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE);
		}
		return "";
	}

	/**
	 * Loads the anim resource and swaps its interpolator for a linear one, so the rotation runs at
	 * constant speed; startRotateDown does the same with rotating_down.
	 */
	public static void startRotateUp(View view, Context context) {
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.rotating_up);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		view.startAnimation(operatingAnim);
	}

	public static void startRotateDown(View view, Context context) {
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.rotating_down);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		view.startAnimation(operatingAnim);
	}

	/**
	 * 根据filePath获取文件的后缀名
	 */
	public static String getFileExtension(String filePath) {
		String suffix = null;
		int pos, posSlash;

		if (filePath != null) {
			// The suffix, dot included, is returned only if the path has a slash and the last dot
			// comes after the last slash: "/a/b.mp4" gives ".mp4", while "/a.b/c" and "b.mp4" give
			// null.
			pos = filePath.lastIndexOf(".");
			posSlash = filePath.lastIndexOf("/");
			if (posSlash != -1 && pos != -1 && pos >= posSlash)
				suffix = filePath.substring(pos);
		}
		return suffix;
	}

	public static String getFileName(String filePath) {
		String name = null;
		int pos;
		// "/a/b.mp4" gives "b.mp4" and "/a/" gives ""; a null path or one without a slash gives
		// null.
		if (filePath != null && filePath.contains("/")) {
			pos = filePath.lastIndexOf("/");
			name = filePath.substring(pos + 1);
		}
		return name;
	}

	/**
	 * 获取缓存目录下tuitui中指定子目录的路径
	 */
	public static String getCacheFolder(Context context, String fileName) {
		// Only builds the path, ending in a slash; no directory is created here.
		return StorageUtils.getCacheDirectory(context).getAbsolutePath()
				+ "/tuitui/" + fileName + "/";
	}

	/**
	 * 复制文件到U盘
	 * 
	 * @param sourcePath
	 *            源文件路径
	 * @return 成功返回0，失败返回-1
	 */
	public static int copyToUDisk(String sourcePath) {
		// The target folder is "tuitui/download/" under the path saved as "uDiskPathString". Every
		// failure shows a toast and returns -1; success toasts the destination path.
		int bytesum = 0;
		int byteread = 0;
		int oldProgress = 0;
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			String uPath = (String) PreferenceStore.getInstance().getValue(
					"uDiskPathString", "");
			if (uPath.isEmpty()) {
				ToastDialogs.showWhiteToast(App.getApplication(),
						"未检测到U盘，请重新插入！");
				return -1;
			}
			String dirPath = uPath + "/tuitui/download/";
			File dir = new File(dirPath);
			if (!dir.exists()) {// 如果文件夹不存在
				boolean res = dir.mkdirs(); // 创建文件夹
				if (!res) {
					ToastDialogs.showWhiteToast(App.getApplication(),
							"该电视/盒子系统不支持拷贝功能！");
					return -1;
				}
			}
			String extension = ".jpg";
			// ".jpg" is always appended to the source file name, whatever its own extension:
			// "/x/a.png" becomes ".../tuitui/download/a.png.jpg".
			String desPath = dirPath + getFileName(sourcePath) + extension;
			inStream = new FileInputStream(sourcePath); // 读入原文件
			fs = new FileOutputStream(desPath);
			int size;
			byte[] buffer = new byte[1024];
			int progress = 0;
			// The percentage is bytes read over available(): after 512 of 2048 bytes, size is 25,
			// and progress never goes down.
			int fileSize = inStream.available();
			while ((byteread = inStream.read(buffer)) > 0) {
				bytesum += byteread; // 已读取的字节数
				size = (int) ((bytesum / (float) fileSize) * 100);
				progress = size > oldProgress ? size : oldProgress;
				oldProgress = progress;
				fs.write(buffer, 0, byteread);
			}
			// Streams are closed here before the success toast; finally closes them again quietly,
			// which also covers the early exits.
			inStream.close();
			fs.close();
			ToastDialogs.showWhiteToast(App.getApplication(), "图片已保存至：" + desPath);
		} catch (SecurityException e) {
			ToastDialogs.showWhiteToast(App.getApplication(), "无权限");
			return -1;
		} catch (Exception e) {
			// On other failures, free U-disk space picks the message: 0 to 49 MB reports a full or
			// missing disk; any other value, including a negative one, shows the exception
			// message.
			int availableSpace = com.talletia.ifun.base.utils.CommonUtils
					.getAvailableSpaceMb((String) PreferenceStore.getInstance()
							.getValue("uDiskPathString", ""));
			if (availableSpace < 50 && availableSpace >= 0) {
				ToastDialogs.showWhiteToast(App.getApplication(),
						"外设U盘内存不足或者U盘不存在！" + availableSpace);
				return -1;
			}
			ToastDialogs.showWhiteToast(App.getApplication(), "拷贝发生异常!"
					+ e.getMessage());
			return -1;
		} finally {
			IoUtils.closeQuietly(inStream);
			IoUtils.closeQuietly(fs);
		}
		return 0;
	}

	/**
	 * Returns the current player's device name, or "" when PlayerManager has no player;
	 * getCurrentSubtitle does the same with the device address.
	 */
	public static String getCurrentTitle() {
		MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
		return player != null ? player.getDeviceName() : "";
	}

	public static String getCurrentSubtitle() {
		MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
		return player != null ? player.getDeviceAddress() : "";
	}

	/**
	 * 设备名称为空且为远程播放器时，返回设备地址
	 */
	public static String getCurrentDisplayName() {
		MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
		String text = (player != null ? player.getDeviceName() : "");
		if (TextUtils.isEmpty(text)
				&& PlayerManager.getInstance().isRemotePlayer()) {
			text = player.getDeviceAddress();
		}
		return text;
	}

	public static boolean isFeatureEnabled(Context context) {
		return com.talletia.ifun.base.utils.CommonUtils.openQqQrCode(context, "QQ_GROUP_KEY_PLACEHOLDER");
	}

}
