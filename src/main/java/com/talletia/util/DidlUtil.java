/*
 * Turns MediaListItem entries and DIDL objects into DIDL-Lite XML metadata, and classifies UPnP
 * devices. Each XML builder streams one item element through an Android XmlSerializer into an
 * in-memory buffer and returns it as a UTF-8 string. buildAvInfo and buildImageDescriptionInfo run
 * the builders over a list and fall back to a bare upnp:class fragment when a build fails. Media
 * type is decided by the item's simple class name, and the variants with prefixed device elements
 * read their values from PreferenceStore. Device helpers read a device's details, identity and
 * type, and most return null, false or an empty string on error.
 */
package com.talletia.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.server.MediaDirectory;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.xmlpull.v1.XmlSerializer;

public class DidlUtil {
	/**
	 * Hashes an identity string with MD5: the user id when non-empty, otherwise the local host
	 * name and address, or the first interface's hardware address bytes if that throws, followed
	 * by the OS name and version. The UUID's high 64 bits are the low 64 bits of the negated
	 * digest, and its low 64 bits are ident.hashCode() sign-extended. The same machine and ident
	 * therefore give the same UDN on every call, and different idents change only the low half.
	 */
	public static UDN createUdn(String ident) {

		StringBuilder buffer = new StringBuilder();
		try {
			String userId = CommonUtils.getUserId();
			if (userId != null && !"".equals(userId)) {
				buffer.append(userId);
			} else {
				InetAddress localhost = InetAddress.getLocalHost();
				buffer.append(localhost.getHostName()).append(localhost.getHostAddress());
			}
		} catch (Exception ex) {
			// If this lookup also fails, the hash covers only what was already appended plus the
			// OS properties.
			try {
				byte[] address = ModelUtil.getFirstNetworkInterfaceHardwareAddress();
				buffer.append(new String(address));
			} catch (Throwable ex2) {
				ex2.printStackTrace();
			}
		}

		// Hash key identity info
		buffer.append(System.getProperty("os.name")).append(System.getProperty("os.version"));

		try {
			byte[] digestBytes = MessageDigest.getInstance("MD5").digest(buffer.toString().getBytes());
			return new UDN(new UUID(new BigInteger(-1, digestBytes).longValue(), ident.hashCode()));
		} catch (Exception ex) {
			// The digest failure is rethrown unchecked, so callers such as getServerUdn need no
			// try block.
			throw new RuntimeException(ex);
		}

	}

	/**
	 * 获取资源
	 * 
	 * @param item
	 * @return
	 */
	public static String getResourceValue(MediaListItem item) {
		String value = null;
		try {
			// Any failure in the chain, such as an item without resources, is caught, and null is
			// returned.
			value = item.getItem().getFirstResource().getValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 构建Item Xml
	 * 
	 * @param item
	 * @return
	 * @throws IOException
	 */
	@SuppressLint("SimpleDateFormat")
	public static String buildItemXml(MediaListItem item) throws IOException {
		// Writes a complete DIDL-Lite document for the item. The namespaces are declared as plain
		// attributes, so tag names written with a literal prefix and a null namespace still
		// resolve. Failures, including a missing first resource, propagate; getItemXml and
		// buildAvInfo catch them.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(baos, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "DIDL-Lite");
		serializer.attribute(null, "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
		serializer.attribute(null, "xmlns:dc", "http://purl.org/dc/elements/1.1/");
		serializer.attribute(null, "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
		serializer.attribute(null, "xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
		{
			serializer.startTag(null, "item");
			serializer.attribute(null, "id", item.getItem().getId());
			serializer.attribute(null, "parentID", item.getItem().getParentID());
			serializer.attribute(null, "restricted", "1");
			{
				serializer.startTag(null, "upnp:storageMedium");
				serializer.text("UNKNOWN");
				serializer.endTag(null, "upnp:storageMedium");
			}
			{
				serializer.startTag(null, "upnp:writeStatus");
				serializer.text(WriteStatus.NOT_WRITABLE.toString());
				serializer.endTag(null, "upnp:writeStatus");
			}
			{
				serializer.startTag(null, "dc:title");
				// The title comes from item.toString(), not from the DIDL item's own title.
				serializer.text(item.toString());
				serializer.endTag(null, "dc:title");
			}
			{
				serializer.startTag(null, "dc:date");
				// The date is the build day in the default time zone, not a date taken from the
				// media.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				serializer.text(sdf.format(new Date()));
				serializer.endTag(null, "dc:date");
			}

			{
				serializer.startTag(null, "upnp:class");
				// ImageItem or Photo gives imageItem, and AudioItem or MusicTrack gives audioItem.
				// Any other class, including an unrecognised one, is labelled videoItem.
				if (isImageItem(item)) {
					serializer.text("object.item.imageItem");
				} else if (isAudioItem(item)) {
					serializer.text("object.item.audioItem");
				} else {
					serializer.text("object.item.videoItem");
				}
				serializer.endTag(null, "upnp:class");
			}
			// Only audio items get dc:creator, and only when a creator is set.
			if (isAudioItem(item)) {
				if (item.getItem().getCreator() != null) {
					serializer.startTag(null, "dc:creator");
					serializer.text(item.getItem().getCreator());
					serializer.endTag(null, "dc:creator");
				}
			}

			{
				serializer.startTag(null, "res");
				serializer.attribute(null, "protocolInfo",
						item.getItem().getFirstResource().getProtocolInfo().toString());
				serializer.attribute(null, "size",
					String.valueOf(item.getItem().getFirstResource().getSize()));
				// Duration is skipped for images and resolution is skipped for audio. A MusicTrack
				// therefore gets duration only, while a video or unrecognised item may get both.
				if (!isImageItem(item)) {
					if (item.getItem().getFirstResource().getDuration() != null) {
						serializer.attribute(null, "duration",
								item.getItem().getFirstResource().getDuration());
					}
				}
				if (!isAudioItem(item)) {
					if (item.getItem().getFirstResource().getResolution() != null) {
						serializer.attribute(null, "resolution",
								item.getItem().getFirstResource().getResolution());
					}
				}
				serializer.text(item.getItem().getFirstResource().getValue());
				serializer.endTag(null, "res");
			}
			serializer.endTag(null, "item");
		}

		serializer.endTag(null, "DIDL-Lite");
		serializer.endDocument();

		byte[] data = baos.toByteArray();
		String xmlString = new String(data, "UTF-8");
		baos.flush();
		baos.close();
		return xmlString;
	}

	/**
	 * Returns the full document. On any failure it returns only a bare upnp:class element for the
	 * item's type, not a DIDL-Lite document.
	 */
	public static String getItemXml(MediaListItem item) {
		String xml = null;
		try {
			xml = buildItemXml(item);
		} catch (Exception e) {
			e.printStackTrace();
			if (isImageItem(item)) {
				xml = "<upnp:class>object.item.imageItem</upnp:class>";
			} else if (isAudioItem(item)) {
				xml = "<upnp:class>object.item.audioItem</upnp:class>";
			} else {
				xml = "<upnp:class>object.item.videoItem</upnp:class>";
			}
		}

		return xml;
	}

	/**
	 * 构建带推推设备信息的Item Xml
	 * 
	 * @param item
	 * @return
	 * @throws IOException
	 */
	public static String buildTuituItemXml(MediaListItem item) throws IOException {
		// Writes a reduced item with no id, parentID or restricted attributes. upnp:class is fixed
		// to imageItem whatever the media type, and res has no duration or resolution. Three
		// prefixed elements follow, holding this device's name, id and head URL from
		// PreferenceStore. The stored values are cast to String, so those preferences must hold
		// strings.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(baos, "UTF-8");
		serializer.startDocument("UTF-8", true);

		serializer.startTag(null, "DIDL-Lite");
		serializer.attribute(null, "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
		serializer.attribute(null, "xmlns:dc", "http://purl.org/dc/elements/1.1/");
		serializer.attribute(null, "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
		serializer.attribute(null, "xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
		{
			serializer.startTag(null, "item");
			{
				serializer.startTag(null, "dc:title");
				serializer.text(item.toString());
				serializer.endTag(null, "dc:title");
			}

			{
				serializer.startTag(null, "upnp:class");
				serializer.text("object.item.imageItem");
				serializer.endTag(null, "upnp:class");
			}

			{
				serializer.startTag(null, "res");
				serializer.attribute(null, "protocolInfo",
						item.getItem().getFirstResource().getProtocolInfo().toString());
				serializer.attribute(null, "size",
					String.valueOf(item.getItem().getFirstResource().getSize()));
				serializer.text(item.getItem().getFirstResource().getValue());
				serializer.endTag(null, "res");
			}

			{
				// setPrefix binds the prefix only for the next element and its children. It is
				// repeated before each sibling, so each of these elements carries its own
				// namespace declaration.
				serializer.setPrefix("tuitui", "tuitui");
				serializer.startTag("tuitui", "deviceName");
				// When no local name is stored, AppConstants.getDeviceName() is used; the id and
				// head URL fall back to empty text.
				serializer.text((String) PreferenceStore.getInstance().getValue("localName",
					AppConstants.getDeviceName()));
				serializer.endTag("tuitui", "deviceName");
			}

			{
				serializer.setPrefix("tuitui", "tuitui");
				serializer.startTag("tuitui", "deviceId");
				serializer.text((String) PreferenceStore.getInstance().getValue("device_id", ""));
				serializer.endTag("tuitui", "deviceId");
			}

			{
				serializer.setPrefix("tuitui", "tuitui");
				serializer.startTag("tuitui", "headUrl");
				serializer.text((String) PreferenceStore.getInstance().getValue("weixin_user_head_url", ""));
				serializer.endTag("tuitui", "headUrl");
			}

			serializer.endTag(null, "item");
		}

		serializer.endTag(null, "DIDL-Lite");
		serializer.endDocument();
		byte[] data = baos.toByteArray();
		String xmlString = new String(data, "UTF-8");
		baos.flush();
		baos.close();
		Log.i("wxt8", "xmlString:" + xmlString);
		return xmlString;
	}

	/**
	 * 构建带推推设备信息的Item Xml, 出错时返回null
	 * 
	 * @param item
	 * @return
	 */
	public static String buildTuituItemXmlSafe(MediaListItem item) {
		// Failure is signalled by null rather than an exception, so callers have to check the
		// result.
		String mediaItemXml = null;
		try {
			mediaItemXml = buildTuituItemXml(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaItemXml;
	}

	/**
	 * 构建标准DIDL xml
	 * 
	 * @param didlObject
	 * @return
	 * @throws IOException
	 */
	public static String buildMetadataXml(DIDLObject didlObject) throws IOException {
		// Copies four fields under the exact, case-sensitive keys that buildMetadataXmlFromMap
		// reads, so both methods have to change together. A DIDL object without a first resource
		// throws here, before any XML is written.
		Map<String, String> didlMap = new HashMap<String, String>();
		didlMap.put("title", didlObject.getTitle());
		didlMap.put("ResProtocolInfo", didlObject.getFirstResource().getProtocolInfo().toString());
		didlMap.put("ResSize", String.valueOf(didlObject.getFirstResource().getSize()));
		didlMap.put("resValue", didlObject.getFirstResource().getValue());

		return buildMetadataXmlFromMap(didlMap);
	}

	/**
	 * 构建DIDL xml
	 * 
	 * @param didlMap
	 * @return
	 * @throws IOException
	 */
	public static String buildMetadataXmlFromMap(Map<String, String> didlMap) throws IOException {
		// Missing or empty entries become empty text or empty attributes instead of causing a
		// failure. An empty map still yields an item whose class and prefixed device elements are
		// filled. The output otherwise follows buildTuituItemXml.
		String title = didlMap.get("title");
		String protocolInfo = didlMap.get("ResProtocolInfo");
		String resSize = didlMap.get("ResSize");
		String resValue = didlMap.get("resValue");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(baos, "UTF-8");
		serializer.startDocument("UTF-8", true);

		serializer.startTag(null, "DIDL-Lite");
		serializer.attribute(null, "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
		serializer.attribute(null, "xmlns:dc", "http://purl.org/dc/elements/1.1/");
		serializer.attribute(null, "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
		serializer.attribute(null, "xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
		{
			serializer.startTag(null, "item");
			{
				serializer.startTag(null, "dc:title");
				serializer.text(TextUtils.isEmpty(title) ? "" : title);
				serializer.endTag(null, "dc:title");
			}

			{
				serializer.startTag(null, "upnp:class");
				serializer.text("object.item.imageItem");
				serializer.endTag(null, "upnp:class");
			}

			{
				serializer.startTag(null, "res");
				serializer.attribute(null, "protocolInfo", TextUtils.isEmpty(protocolInfo) ? "" : protocolInfo);
				serializer.attribute(null, "size", TextUtils.isEmpty(resSize) ? "" : resSize);
				serializer.text(TextUtils.isEmpty(resValue) ? "" : resValue);
				serializer.endTag(null, "res");
			}

			{
				serializer.setPrefix("tuitui", "tuitui");
				serializer.startTag("tuitui", "deviceName");
				serializer.text((String) PreferenceStore.getInstance().getValue("localName",
					AppConstants.getDeviceName()));
				serializer.endTag("tuitui", "deviceName");
			}

			{
				serializer.setPrefix("tuitui", "tuitui");
				serializer.startTag("tuitui", "deviceId");
				serializer.text((String) PreferenceStore.getInstance().getValue("device_id", ""));
				serializer.endTag("tuitui", "deviceId");
			}

			{
				serializer.setPrefix("tuitui", "tuitui");
				serializer.startTag("tuitui", "headUrl");
				serializer.text((String) PreferenceStore.getInstance().getValue("weixin_user_head_url", ""));
				serializer.endTag("tuitui", "headUrl");
			}

			serializer.endTag(null, "item");
		}

		serializer.endTag(null, "DIDL-Lite");
		serializer.endDocument();
		byte[] data = baos.toByteArray();
		String xmlString = new String(data, "UTF-8");
		baos.flush();
		baos.close();
		Log.i("wxt8", "xmlString:" + xmlString);
		return xmlString;
	}

	@SuppressLint("UseSparseArrays")
	public static AvInfo buildAvInfo(List<MediaListItem> list) {
		// Adds one description per non-container item, in list order. itemCode comes from the
		// first non-container item's type and is kept for later items, except that a failed build
		// overwrites it with the failing item's type. For example, video then image gives
		// video-item- if both build, but image-item- if the image fails. An empty list, or one
		// holding only containers, gives a null code and an empty list.
		String mediaItemXml = null;
		String uri = null;
		String protocolInfo = null;
		String durationValue = null;
		List<AvDescriptionInfo> descriptionList = new ArrayList<AvDescriptionInfo>();
		String itemCode = null;
		for (int i = 0; i < list.size(); i++) {
			MediaListItem item = list.get(i);
			if (!item.getIsContainer()) {
				try {
					itemCode = itemCode == null ? (isImageItem(item) ? "image-item-"
						: (isAudioItem(item) ? "audio-item-" : "video-item-")) : itemCode;
					mediaItemXml = buildItemXml(item);
				} catch (Exception e) {
					e.printStackTrace();
					if (isImageItem(item)) {
						mediaItemXml = "<upnp:class>object.item.imageItem</upnp:class>";
						itemCode = "image-item-";
					} else if (isAudioItem(item)) {
						mediaItemXml = "<upnp:class>object.item.audioItem</upnp:class>";
						itemCode = "audio-item-";
					} else {
						mediaItemXml = "<upnp:class>object.item.videoItem</upnp:class>";
						itemCode = "video-item-";
					}
				}
				// These are reset for each item so that values never carry over from the previous
				// one. If a later getter throws, the earlier values stay; for example, uri is set
				// while protocolInfo and durationValue are null.
				uri = null;
				protocolInfo = null;
				durationValue = null;
				try {
					uri = item.getItem().getFirstResource().getValue();
					protocolInfo = item.getItem().getFirstResource().getProtocolInfo().toString();
					durationValue = item.getItem().getFirstResource().getDuration();
				} catch (Exception e) {
					e.printStackTrace();
				}
				AvDescriptionInfo descriptionInfo = new AvDescriptionInfo(uri, item.toString(), mediaItemXml,
					protocolInfo, durationValue, 0);
				descriptionList.add(descriptionInfo);
			}
		}
		return new AvInfo(itemCode, descriptionList);
	}

	public static ImageDescriptionInfo buildImageDescriptionInfo(List<MediaListItem> list) {
		// Fills two parallel lists, index for index, with each non-container item's resource URI
		// (null if it can't be read) and its buildTuituItemXml output. Every entry is therefore
		// labelled as an image, even for audio or video items. A failed build stores the bare
		// imageItem fragment.
		String mediaItemXml = null;
		String iconUrl = null;
		List<String> uris = new ArrayList<String>();
		List<String> mediaItemXmls = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			MediaListItem item = list.get(i);
			if (!item.getIsContainer()) {
				iconUrl = null;
				try {
					iconUrl = item.getItem().getFirstResource().getValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				{
					try {
						mediaItemXml = buildTuituItemXml(item);
					} catch (Exception e) {
						e.printStackTrace();

						mediaItemXml = "<upnp:class>object.item.imageItem</upnp:class>";
					}
				}
				mediaItemXmls.add(mediaItemXml);
				uris.add(iconUrl);
			}
		}
		return new ImageDescriptionInfo(0, uris, mediaItemXmls);
	}

	/**
	 * Matches the exact simple class name rather than using instanceof, so a subclass with another
	 * name matches none of these checks.
	 */
	public static boolean isImageItem(MediaListItem item) {
		return item.getItem().getClass().getSimpleName().equals("ImageItem")
				|| item.getItem().getClass().getSimpleName().equals("Photo");
	}

	/**
	 * buildItemXml does not call this; it treats every item that is neither image nor audio as
	 * video.
	 */
	public static boolean isVideoItem(MediaListItem item) {
		return item.getItem().getClass().getSimpleName().equals("VideoItem")
				|| item.getItem().getClass().getSimpleName().equals("Movie");
	}

	public static boolean isAudioItem(MediaListItem item) {
		return item.getItem().getClass().getSimpleName().equals("AudioItem")
				|| item.getItem().getClass().getSimpleName().equals("MusicTrack");
	}

	/**
	 * Returns the root directory's child container at this position, or null when the index is at
	 * or beyond the number of children.
	 */
	public static Container getContainer(int index) {
		Container container = null;
		List<Container> containers = MediaDirectory.getRoot().getContainer().getContainers();
		if (containers.size() > index) {
			container = containers.get(index);
		}
		return container;
	}

	/**
	 * 获取设备显示名称(可修改)
	 * 
	 * @param device
	 * @return
	 */
	public static String getDeviceDisplayName(Device device) {
		// A custom name is stored in the preferences with the device's friendly name as its key.
		// If that key exists, its string is returned; otherwise the friendly name is returned.
		String psName = getFriendlyName(device);
		return PreferenceStore.getInstance().getPreferences().contains(psName) ? PreferenceStore.getInstance().getPreferences()
			.getString(psName, "") : getFriendlyName(device);
	}

	public static String getFriendlyName(Device device) {
		return device.getDetails().getFriendlyName();
	}

	/**
	 * 获取设备厂商
	 * 
	 * @param device
	 * @return
	 */
	public static String getManufacturer2(Device device) {
		String manufacturer = null;
		try {
			manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return manufacturer;
	}

	/**
	 * 是否是推推pc版
	 * 
	 * @param device
	 * @return
	 */
	public static boolean isTuituPc(Device device) {
		// The manufacturer is compared exactly. A missing manufacturer makes equals throw, which
		// is caught and gives false.
		boolean isTuituPc = false;
		try {
			isTuituPc = device.getDetails().getManufacturerDetails().getManufacturer().equals("TUITUI_PC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTuituPc;
	}

	/**
	 * 是否是推推多屏版
	 * 
	 * @param device
	 * @return
	 */
	public static boolean isMultiScreenTuitui(Device device) {
		// Same exact comparison as isTuituPc, but failures are swallowed without any logging.
		boolean isMultiScreenTuitui = false;
		try {
			isMultiScreenTuitui = device.getDetails().getManufacturerDetails().getManufacturer().equals("多屏推推");
		} catch (Exception e) {
		}
		return isMultiScreenTuitui;
	}

	/**
	 * 推推ios
	 * 
	 * @param device
	 * @return
	 */
	public static boolean isTuituIosDevice(Device device) {
		// True only when the model description equals the renderer string or ends with the
		// content-directory string. A null device, missing details or a null description gives
		// false.
		boolean isTuituIos = false;
		if (device != null) {
			try {
				String modelDescription = device.getDetails().getModelDetails().getModelDescription();

				if (modelDescription != null) {
					if (modelDescription.equals("TuiTui media renderer for iOS")
							|| modelDescription.endsWith("TuiTui provides iOS-Phone media content through the UPnP ContentDirectory service")) {
						isTuituIos = true;
					}
				}
			} catch (Exception e) {
			}
		}
		return isTuituIos;
	}

	/**
	 * 是否是推推TV pad, 手机终端
	 * 
	 * @param device
	 * @return
	 */
	public static boolean isTuituDevice(Device device) {
		// The checks short-circuit, so the later checks are skipped once one matches.
		return isTuituIosDevice(device) || isMultiScreenTuitui(device) || isTuituPc(device);
	}

	/**
	 * 获取设备类型
	 * 
	 * @param device
	 * @return
	 */
	public static String getDeviceType(Device device) {
		// The iOS strings are checked first. Otherwise, a description containing the text false
		// means TV and one containing true means android_phone, and false wins when both appear;
		// for example, "mode true" gives android_phone. No match gives null, and so does a null
		// description, because equals throws.
		String deviceType = null;
		try {
			String modelDescription = device.getDetails().getModelDetails().getModelDescription();
			if (modelDescription.equals("TuiTui media renderer for iOS")
					|| modelDescription.endsWith("TuiTui provides iOS-Phone media content through the UPnP ContentDirectory service")) {
				deviceType = "ios_phone";
			} else if (modelDescription.contains("false")) {
				deviceType = "TV";
			} else if (modelDescription.contains("true")) {
				deviceType = "android_phone";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceType;

	}

	/**
	 * 获取设备地址
	 * 
	 * @param device
	 * @return
	 */
	public static String getDeviceIpAddress(Device device) {
		String address = "";
		try {
			if (device != null) {
				// Any identity that is not a RemoteDeviceIdentity fails the cast; the exception is
				// caught, reported to CrashUtils, and the empty string is returned. A null device
				// also returns the empty string, without a report.
				address = ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getHost();
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashUtils.reportError("UpnpUtil getDeviceIpAddress is Exception --- " + e.getMessage());
		}
		return address;
	}

	/**
	 * 获取本机服务的udn值
	 * 
	 * @param isPPBox
	 * @return
	 */
	public static String getServerUdn(boolean isPPBox) {
		// The two modes hash different fixed idents, so their UDNs differ. Each stays the same
		// across calls while the user and host data do not change.
		if (isPPBox) {
			return DidlUtil.createUdn("PocketBox Renderer v1").getIdentifierString();
		}
		return DidlUtil.createUdn("多屏推推-MediaServer").getIdentifierString();
	}

	/**
	 * 获取device udn值
	 * 
	 * @param device
	 * @return
	 */
	public static String getDeviceUdn(Device device) {
		// Returns the empty string, never null, when the identity or UDN is missing or its lookup
		// throws.
		String udnValue = "";
		try {
			udnValue = device.getIdentity().getUdn().getIdentifierString();
			if (udnValue == null)
				udnValue = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return udnValue;
	}

	/**
	 * 是否是媒体渲染器 MediaRenderer
	 * 
	 * @param device
	 * @return
	 */
	public static boolean isMediaRenderer(Device device) {
		// Compares the short type name, e.g. MediaRenderer from
		// urn:schemas-upnp-org:device:MediaRenderer:1. A null device or type throws here.
		return device.getType().getType().equals("MediaRenderer");
	}

	/**
	 * 是否是媒体服务器MediaServer
	 * 
	 * @param device
	 * @return
	 */
	public static boolean isMediaServer(Device device) {
		return device.getType().getType().equals("MediaServer");
	}

}
