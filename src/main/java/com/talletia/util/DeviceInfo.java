/*
 * Gathers hardware and build details into a readable, labelled multi-line string and can write
 * that text to external storage. CPU details come from /proc/cpuinfo, /sys/devices/system/cpu and
 * its cpufreq files; the rest come from android.os.Build. buildDeviceInfo calls each getter in
 * turn, and saveDeviceInfoToFile stores its result.
 */
package com.talletia.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

// 收集设备信息，并可写入外部存储中以型号命名的文本文件
public class DeviceInfo {

    private static final int zero = 0;
    /**
     * Always returns true.
     */
    public static boolean isEnabled() {

        return true;
    }

    /**
     * Writes the report to a file in the external storage root named after the device model,
     * falling back to "default.txt" when Build.MODEL is empty. FileWriter without append replaces
     * an existing file, and an IOException is only printed.
     */
    public static void saveDeviceInfoToFile() {

        String devInfoStr = buildDeviceInfo();

        String devName = "default";
        if (!TextUtils.isEmpty(Build.MODEL)) {
            devName = Build.MODEL;
        }

        try {

            try (FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory() + "/"  + devName + ".txt");
                 BufferedWriter out = new BufferedWriter(fw)) {
                out.write(devInfoStr);
            }
        }

        catch(IOException e) {
            e.printStackTrace();
        }
    }


    // 收集设备信息并格式化为字符串返回
    public static String buildDeviceInfo() {

        StringBuilder builder = new StringBuilder();

        // An exception part-way stops further lines, but the lines already appended are still
        // returned.
        try {

            // 收集设备参数信息
            builder.append("CPU名称: ").append(getCpuName()).append("\n");
            builder.append("CPU核心数: ").append(getCpuCoreCount()).append("\n");
            builder.append("设备基板名称(BOARD): ").append(Build.BOARD).append("\n");
            builder.append("设备品牌(BRAND): ").append(Build.BRAND).append("\n");
            builder.append("设备指令集名称（CPU的类型）CPU_ABI: ").append(Build.CPU_ABI).append("\n");
            builder.append("第二个指令集名称(CPU_ABI2): ").append(Build.CPU_ABI2).append("\n");
            builder.append("设备驱动名称(DEVICE): ").append(Build.DEVICE).append("\n");
            builder.append("设备显示的版本包（在系统设置中显示为版本号）DISPLAY: ").append(Build.DISPLAY).append("\n");
            builder.append("设备的唯一标识。由设备的多个信息拼接合成。(FINGERPRINT): ").append(Build.FINGERPRINT).append("\n");
            builder.append("设备硬件名称,一般和基板名称一样（BOARD）HARDWARE: ").append(Build.HARDWARE).append("\n");
            builder.append("设备主机地址(HOST): ").append(Build.HOST).append("\n");
            builder.append("设备版本号(ID): ").append(Build.ID).append("\n");
            builder.append("设备制造商(MANUFACTURER): ").append(Build.MANUFACTURER).append("\n");
            builder.append("手机的型号 设备名称(MODEL): ").append(Build.MODEL).append("\n");
            builder.append("整个产品的名称(PRODUCT): ").append(Build.PRODUCT).append("\n");
            builder.append("无线电固件版本号，通常是不可用的 显示unknown(RADIO): ").append(Build.RADIO).append("\n");
            builder.append("设备标签(TAGS): ").append(Build.TAGS).append("\n");
            builder.append("时间(TIME): ").append(Build.TIME).append("\n");
            builder.append("设备版本类型(TYPE): ").append(Build.TYPE).append("\n");
            builder.append("设备用户名(USER): ").append(Build.USER).append("\n");
            builder.append("设备当前的系统开发代号，一般使用REL代替(VERSION.CODENAME): ").append(Build.VERSION.CODENAME).append("\n");
            builder.append("系统源代码控制值，一个数字或者git hash值(VERSION.INCREMENTAL): ").append(Build.VERSION.INCREMENTAL).append("\n");
            builder.append("系统版本字符串(VERSION.RELEASE): ").append(Build.VERSION.RELEASE).append("\n");
            builder.append("系统的API级别 一般使用下面大的SDK_INT 来查看(VERSION.SDK): ").append(Build.VERSION.SDK).append("\n");
            builder.append("系统的API级别(VERSION.SDK_INT): ").append(Build.VERSION.SDK_INT).append("\n");
            builder.append("CPU最大频率（单位KHZ）: ").append(getCpuMaxFreq()).append("\n");
            builder.append("CPU最小频率（单位KHZ）: ").append(getCpuMinFreq()).append("\n");
            builder.append("CPU当前频率（单位KHZ）: ").append(getCpuCurFreq()).append("\n");
        }

        catch(Exception e) {
            e.printStackTrace();
        }

        return builder.toString();
    }


    /**
     * Returns the text after the first colon on the first /proc/cpuinfo line that contains
     * "Hardware", untrimmed, so "Hardware : Qualcomm" gives " Qualcomm". Returns "" when no such
     * line exists or the file cannot be read.
     */
    public static String getCpuName() {
        try {
            try (FileReader fr = new FileReader("/proc/cpuinfo");
                 BufferedReader br = new BufferedReader(fr)) {
                String text = "";
                while ((text = br.readLine()) != null) {
                    if (text.contains("Hardware")) {
                        String[] strs = text.split(":");
                        return strs[1];
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Counts the per-core entries under /sys/devices/system/cpu by using cpuDirFilter. API 10 and
     * below always report 1, and an unreadable directory reports 0, because listFiles then returns
     * null and the NullPointerException is caught.
     */
    public static int getCpuCoreCount() {
        // API 10 or older, return 1
        if (Build.VERSION.SDK_INT <= 10) {
            return 1;
        } else {
            try {
                // Get directory containing CPU info
                File dir = new File("/sys/devices/system/cpu/");
                // Filter to only list the devices we care about
                File[] files = dir.listFiles(cpuDirFilter);
                // Return the number of cores (virtual CPU devices)
                return files.length;
            } catch (SecurityException | NullPointerException e) {
                // Directory not readable
                return 0;
            }
        }
    }

    // Filter to only list the devices we care about
    private static final FileFilter cpuDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Check if filename is "cpu", followed only by digits
            String name = pathname.getName();
            // Accepts "cpu" followed only by digits, so "cpu0" and "cpu12" count as cores while
            // "cpufreq" and "cpuidle" are rejected.
            if (name.startsWith("cpu")) {
                for (int i = 3; i < name.length(); i++) {
                    if (name.charAt(i) < '0' || name.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };


    /**
     * Runs cat as a child process on cpu0's cpuinfo_max_freq, reads its output in 24-byte chunks
     * and trims the result. If the process cannot start, it returns "N/A". The value is in kHz.
     */
    public static String getCpuMaxFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    /**
     * Works the same way as getCpuMaxFreq, but reads cpuinfo_min_freq.
     */
    public static String getCpuMinFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" };
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }


    /**
     * Reads scaling_cur_freq directly instead of starting a process, and keeps "N/A" when the file
     * cannot be opened or read.
     */
    public static String getCpuCurFreq() {
        String result = "N/A";
        try {
            try (FileReader fr = new FileReader(
                    "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
                 BufferedReader br = new BufferedReader(fr)) {
                String text = br.readLine();
                result = text.trim();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
