/*
 * Keeps process-wide, ordered lists of discovered UPnP media servers and media renderers. It also
 * counts them and records the highest count each list has reached. Discovery adds and removes
 * devices through addDevice and removeDevice, which return 1 for servers, 0 for renderers and -1
 * for ignored devices. Selecting a renderer by its UDN builds a DlnaPlayer, hands it to
 * PlayerManager, sends device details to analytics and posts a DeviceEvent. The lists are plain
 * ArrayLists returned by reference, so callers share and see the same mutable state.
 */
package com.talletia.device;

import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.DlnaPlayer;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.server.MediaServerManager;
import com.talletia.util.DidlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.EventBus;

public class DeviceManager {
    /**
     * Double-checked lazy singleton; volatile keeps a half-built instance from being seen by
     * another thread.
     */
    public static volatile DeviceManager instance;
    private List<Device> mediaServers = new ArrayList<>();
    private List<Device> mediaRenderers = new ArrayList<>();

    /**
     * The plain counters follow add and remove; the max fields are high-water marks that only
     * rise.
     */
    private int serverCount, maxServerCount;
    private int rendererCount, maxRendererCount;
    private DeviceManager() {
    }
    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }

        }
        return instance;
    }

    /**
     * A device already in a list is swapped for the new instance at the same index, so its order
     * and the counts stay the same. A new device goes to index 0 if DidlUtil.isTuituDevice accepts
     * it, otherwise to the end, and its counter goes up. For example, servers [A, B] plus a new
     * accepted C gives [C, A, B].
     */
    public int addDevice(Device device) {
        int type = -1;
        // Devices whose string form contains "LocalDevice" are skipped before any type check and
        // return -1.
        if (device.toString().contains("LocalDevice")) {
            return type;
        }

        if (device.getType().getType().equals("MediaServer")) {
            int pos = mediaServers.indexOf(device);
            if (pos >= 0) {
                mediaServers.remove(device);
                mediaServers.add(pos, device);
            } else {
                if (DidlUtil.isTuituDevice(device)) {
                    mediaServers.add(0, device);
                } else {
                    mediaServers.add(device);
                }
                incrementServerCount();
            }

            type = 1;
        } else if (device.getType().getType().equals("MediaRenderer")) {

            // Keeps a renderer with the same UDN as this app's own server out of the list. If the
            // UDN lookup throws, the exception is printed and the renderer is still added.
            try {
                String deviceUdn = DidlUtil.getDeviceUdn(device);
                String serverUdn = DidlUtil.getServerUdn(true);
                Logger2.debug("=====", deviceUdn + " --- " + serverUdn);
                if (deviceUdn.equals(serverUdn)) return -1;
            } catch (Exception e) {
                e.printStackTrace();
            }


            int pos = mediaRenderers.indexOf(device);
            if (pos >= 0) {
                mediaRenderers.remove(device);
                mediaRenderers.add(pos, device);
            } else {
                if (DidlUtil.isTuituDevice(device)) {
                    mediaRenderers.add(0, device);
                } else {
                    mediaRenderers.add(device);
                }
                incrementRendererCount();
            }

            type = 0;
        }

        return type;
    }

    /**
     * Decrements the counter for any device of that type, whether or not remove found it in the
     * list; the max count is not changed.
     */
    public int removeDevice(Device device) {
        int type = -1;
        if (device.getType().getType().equals("MediaServer")) {
            mediaServers.remove(device);
            serverCount--;
            type = 1;
        } else if (device.getType().getType().equals("MediaRenderer")) {

            mediaRenderers.remove(device);
            rendererCount--;
            type = 0;
        }
        return type;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect the manager.
     */
    public List<Device> getRenderers() {
        return mediaRenderers;
    }

    public List<Device> getServers() {
        return mediaServers;
    }

    private void incrementServerCount() {
        if(++serverCount>maxServerCount)
            maxServerCount=serverCount;
    }

    private void incrementRendererCount() {
        if(++rendererCount>maxRendererCount)
            maxRendererCount=rendererCount;
    }

    public int getMaxRendererCount() {
        return maxRendererCount;
    }

    public int getMaxServerCount() {
        return maxServerCount;
    }
    /**
     * Empties the list but leaves the counters and high-water marks as they are.
     */
    public void clearRenderers(){
        if(mediaRenderers!=null){
            mediaRenderers.clear();
        }
    }
    public void clearServers(){
        if(mediaServers!=null){
            mediaServers.clear();
        }
    }

    public boolean hasLocalServer() {
        for (Device d : mediaServers) {
            if (DidlUtil.isTuituDevice(d)) return true;
        }
        return false;
    }

    /**
     * Despite its parameter name, this matches the string against each renderer's UDN, not a
     * friendly name; an empty or null string returns null without searching.
     */
    public Device findDeviceByName(String deviceName) {
        if (!TextUtils.isEmpty(deviceName)) {
            for (Device d : DeviceManager.getInstance().getRenderers()) {
                if (deviceName.equals(DidlUtil.getDeviceUdn(d))) {
                    return d;
                }
            }
        }
        return null;
    }

    public boolean selectDeviceByName(String deviceName) {
        Device device = findDeviceByName(deviceName);
        return selectDevice(device);
    }

    /**
     * PlayerManager.setPlayer releases any current player before storing the new one; a null
     * device changes nothing and returns false.
     */
    public boolean selectDevice(Device d) {
        if (d == null)
            return false;

        PlayerManager.getInstance().setPlayer(new DlnaPlayer(d, MediaServerManager.getInstance().getUpnpService()));
        reportDeviceInfo(d);//上报当前dmr设备
        EventBus.getDefault().post(new EventMessage.DeviceEvent(d));
        return true;
    }

    /**
     * Devices that isTuituDevice accepts report only ModelNumber; any other renderer also reports
     * type, manufacturer, model name and description. A null detail throws, which is caught, so no
     * event is sent.
     */
    public void reportDeviceInfo(Device d) {
        //上报 DMR设备信息
        HashMap<String, String> info = new HashMap<>();
        try {
            if (!DidlUtil.isTuituDevice(d)) {
                info.put("DeviceType", d.getType().getType());
                info.put("Manufacturer", d.getDetails().getManufacturerDetails().getManufacturer());
                info.put("ModelName", d.getDetails().getModelDetails().getModelName());
                info.put("ModelNumber", d.getDetails().getModelDetails().getModelNumber());
                info.put("ModelDescription", d.getDetails().getModelDetails().getModelDescription());

            }
            info.put("ModelNumber", d.getDetails().getModelDetails().getModelNumber());
            MobclickAgent.onEvent(App.getApplication(), "dmr_info", info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
