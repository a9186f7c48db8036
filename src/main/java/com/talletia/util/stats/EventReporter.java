/*
 * Builds string-keyed parameter maps for app statistics events. Each map goes to
 * StatisticsHelper.onEventWithParams along with an event id, a label and the constant 1. Three
 * report methods take a Context from the caller; reportPush and reportPushMediaData use
 * App.getApplication() instead. reportPushMediaData first turns byte sizes into bucket labels
 * through three range helpers, which shift bytes down to whole mebibytes. The nested annotations
 * are runtime-retained markers with no members, so they record what a parameter is meant to hold
 * but do not restrict its value.
 */
package com.talletia.util.stats;

import android.content.Context;

import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于上报APP的统计事件
 */
public class EventReporter {

    public static final String UNKNOWN_VALUE = "unkonwn";

    public static final String APP_NAME = "TuiTui";

    /**
     * 连接一个DMR设备
     * @param activity 上下文
     * @param connectMode 连接方式
     * @param dmrDeviceType   dmr设备的类型
     * @param isLocalDevice 是否为本地设备
     * @param dmrAffiliationApp 设备所属的应用
     */
    public static void reportDmrConnect(Context activity, @ConnectMode String connectMode, @DmrDeviceType String dmrDeviceType,
                                        @LocalDevice String isLocalDevice, String dmrAffiliationApp) {
        // HashMap accepts null values, so a null argument is stored under its key as null.
        Map<String, String> map = new HashMap<>();
        map.put("connectMode", connectMode);
        map.put("dmrDeviceType", dmrDeviceType);
        map.put("isLocalDevice", isLocalDevice);
        map.put("dmrAffiliationApp", dmrAffiliationApp);
        // Event id connectDmr. The map keys match the parameter names.
        StatisticsHelper.onEventWithParams(activity, "connectDmr", "连接DMR设备1", 1, map);
    }

    public static void reportPushMode(Context activity, @PushMode String pushMode) {
        Map<String, String> map = new HashMap<>();
        map.put("pushMode", pushMode);
        StatisticsHelper.onEventWithParams(activity, "usedPushMode", "使用的推送模式", 1, map);
    }

    public static void reportControllerOperation(Context activity, @OperationType String operationType) {
        Map<String, String> map = new HashMap<>();
        map.put("operationType", operationType);
        StatisticsHelper.onEventWithParams(activity, "controllerOperation", "遥控器操作", 1, map);
    }

    /**
     * Takes no Context; it relies on App.getApplication() for one.
     */
    public static void reportPush(@DmrDeviceType String dmrDeviceType, @MediaSource String mediaSource) {
        Map<String, String> map = new HashMap<>();
        map.put("dmrDeviceType", dmrDeviceType);
        map.put("mediaSource", mediaSource);
        StatisticsHelper.onEventWithParams(App.getApplication(), "push", "推送", 1, map);
    }

    /**
     *
     * @param imageSize image size in bytes
     * @param videoSize video size in bytes
     * @param audioSize audio size in bytes
     * @param mediaType 媒体类型
     * @param mediaFormat 媒体文件格式，
     */
    public static void reportPushMediaData(long imageSize, long videoSize, long audioSize, @MediaType String mediaType, String mediaFormat) {
        // Each size uses its own bucket scheme. Zero or a negative size gives an empty string, so
        // passing 0 for videoSize reports videoSize as "".
        String imageB = imageSizeRange(imageSize);
        String videoB = videoSizeRange(videoSize);
        String audioB = audioSizeRange(audioSize);

        Map<String, String> map = new HashMap<>();
        map.put("imageSize", imageB);
        map.put("videoSize", videoB);
        map.put("audioSize", audioB);
        map.put("mediaType", mediaType);
        map.put("mediaFormat", mediaFormat);
        StatisticsHelper.onEventWithParams(App.getApplication(), "pushMediaData", "推送媒体数据", 1, map);
    }

    /**
     * 1.图片大小范围
     * 0~500K，500K~1M，1M~5M，5M~10M，10M~20M，大于20M
     */
    private static String imageSizeRange(long sizeB) {
        // The shift gives whole mebibytes rounded down. For example, 1572864 bytes (1.5 MiB) gives
        // sizeM 1 and falls into "1M~5M". The bounds are binary, so 1M means 1048576 bytes.
        long sizeM = sizeB >> 20;
        // The sign is checked on the raw byte count. A negative size shifts to a negative sizeM
        // but is sent to the empty label here.
        if (sizeB > 0) {
            if (sizeM < 1) {
                // Below 1 MiB, whole KiB decide the label. 512000 bytes shifts to 500 and gives
                // "500K~1M", while 511999 bytes gives 499 and "0~500K".
                long sizeK = sizeB >> 10;
                if (sizeK < 500) {
                    return "0~500K";
                } else {
                    return "500K~1M";
                }
            } else if (sizeM < 5) {
                return "1M~5M";
            } else if (sizeM < 10) {
                return "5M~10M";
            } else if (sizeM < 20) {
                return "10M~20M";
            } else {
                return "20M+";
            }


        } else {
            return "";
        }
    }

    /**
     * 2.视频大小范围
     * 0~1M，1M~50M，50M~100M，100M~200M，200M~500M，大于500M
     */
    private static String videoSizeRange(long sizeB) {
        // Each bucket includes its lower bound. For example, 52428800 bytes is exactly 50 MiB,
        // gives sizeM 50, and lands in "50M~100M".
        long sizeM = sizeB>>20;
        if (sizeB > 0) {
            if (sizeM < 1) {
                return "0~1M";
            } else if (sizeM < 50) {
                return "1M~50M";
            } else if (sizeM< 100) {
                return "50M~100M";
            } else if (sizeM < 200) {
                return "100M~200M";
            } else if (sizeM < 500) {
                return "200M~500M";
            } else {
                return "500M+";
            }

        } else {
            return "";
        }

    }




    /**
     * 3.音频大小范围
     */
    private static String audioSizeRange(long sizeB) {
        // Between 10 and 20 MiB the audio labels drop the unit on the lower bound ("10~15M",
        // "15~20M"), so they do not match the image labels for the same sizes.
        long sizeM = sizeB >> 20;
        if (sizeB > 0) {
            if (sizeM < 1) {
                return "0~1M";
            } else if (sizeM < 5) {
                return "1M~5M";
            } else if (sizeM < 10) {
                return "5M~10M";
            } else if (sizeM < 15) {
                return "10~15M";
            } else if (sizeM < 20) {
                return "15~20M";
            } else {
                return "20M+";
            }


        } else {
            return "";
        }
    }

    /**
     * RUNTIME retention keeps each marker visible to reflection. With no elements, these
     * annotations cannot list or check allowed string values.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface ConnectMode {
    }

    //dmr device  type
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface DmrDeviceType {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface LocalDevice{
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface PushMode{
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface OperationType{
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface MediaSource{
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
     public @interface MediaType{
    }


}
