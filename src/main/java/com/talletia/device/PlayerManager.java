/*
 * Holds the single active media player, either a DLNA renderer or a remote IM contact or tribe,
 * together with the player that came before it. It stores the active player's name in preferences,
 * encrypted and Base64-encoded, so the choice survives a restart. Each player change releases the
 * old one, which also clears IntCache and unread counts. At startup the stored name is restored,
 * and connectLocalDevice or connectRemotePlayer recreate the player once a matching device,
 * contact or tribe appears.
 */
package com.talletia.device;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.login.YWLoginState;
import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PlayerLauncher;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.http.codec.AesCipher;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.manager.UnreadCountManager;
import com.talletia.server.MediaServerManager;
import com.talletia.util.DidlUtil;
import com.talletia.util.PreferenceStore;

import java.util.List;

import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.EventBus;

public class PlayerManager {
    /**
     * Built lazily by getInstance; the constructor restores the stored player name.
     */
    private static volatile PlayerManager instance;
    private MyMediaPlayer player;
    private MyMediaPlayer previousPlayer;

    /**
     * Either "Local_<address>" or "Remote_<address>" as built in setPlayer, and empty after
     * setPlayer(null). It stays null if restoring the name fails.
     */
    private String playerName;
    private Device device;
    private boolean preferred;
    private PlayerLauncher listener;

    public void restoreChosenDevice() {
        try {
            String chooseDmrDevice = (String) PreferenceStore.getInstance().getValue("chooseDmrDevice", "");
            String deviceName = new String(AesCipher.decryptFromBase64(chooseDmrDevice), "UTF-8");
            this.playerName = deviceName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPlayerName() {
        return playerName;
    }

    private PlayerManager() {
        restoreChosenDevice();

    }

    public static PlayerManager getInstance() {
        if (instance == null) {
            // Locks on DeviceManager.class rather than this class, so it shares that lock with
            // DeviceManager's singleton creation.
            synchronized (DeviceManager.class) {
                if (instance == null)
                    instance = new PlayerManager();
            }
        }
        return instance;
    }

    /**
     * Releasing first moves the old player into previousPlayer before the new one is stored. If
     * building or encrypting the name throws, the new player stays set while playerName and the
     * stored value keep their old contents.
     */
    public void setPlayer(MyMediaPlayer player) {
        releasePlayer();
        this.player = player;
        if (player == null) {
            playerName = "";
            PreferenceStore.getInstance().putValue("chooseDmrDevice", "");
        } else {
            try {
                String address = player.getDeviceAddress();
                // Only the "dlna_player" type gets the Local prefix; every other type, remote
                // players included, gets Remote.
                String prefix = "dlna_player".equals(player.getPlayerType()) ? "Local" : "Remote";
                playerName = String.format("%s_%s", prefix, address);
                PreferenceStore.getInstance().putValue("chooseDmrDevice", AesCipher.encryptToBase64(playerName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public MyMediaPlayer getPlayer() {
        return player;
    }

    public void setListener(PlayerLauncher listener) {
        this.listener = listener;
    }

    public PlayerLauncher getListener() {
        return listener;
    }

    /**
     * Leaves player null, so callers must set a new one; clearing IntCache also raises its
     * version.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stopProgress();
        }
        previousPlayer = player;
        player = null;
        IntCache.getInstance().clear();
        UnreadCountManager.getInstance().clear();
    }

    /**
     * Despite its name, this stops transport on the previous player, and only if that player was
     * DLNA.
     */
    public void resumePreviousDlna() {
        if (previousPlayer != null && previousPlayer.getPlayerType().equals("dlna_player")) {
            ((DlnaPlayer) previousPlayer).stopTransport();
        }
    }

    public boolean isPreferred() {
        return preferred;
    }

    /**
     * preferred follows DidlUtil.isTuituDevice for the given device and is recomputed on every
     * call.
     */
    public void setDevice(Device device) {
        this.device = device;
        preferred = DidlUtil.isTuituDevice(device);
    }

    public Device getDevice() {
        return device;
    }

    public boolean isRemotePlayer() {
        return player != null && "remote_player".equals(player.getPlayerType());
    }

    public boolean isDlnaPlayer() {
        return player != null && "dlna_player".equals(player.getPlayerType());
    }

    /**
     * Does nothing while a player is active or no name is stored, and needs a successful IM login.
     * A contact match breaks only the contact loop, so tribes are still checked; a matching tribe
     * then replaces the contact's player and returns.
     */
    public void connectRemotePlayer() {
        if (player != null) return;
        if (playerName == null || playerName.isEmpty()) return;

        YWIMCore ywimCore = ImCoreHolder.getImCore();
        if (ywimCore != null && ywimCore.getLoginState() == YWLoginState.success) {
            List<IYWDBContact> contacts = ContactTribeUtils.getContacts();
            List<YWTribe> tribes = ContactTribeUtils.getTribes();

            for (IYWDBContact contact : contacts) {
                String id = contact.getUserId();
                if (playerName.equals(String.format("Remote_%s", id))) {
                    getInstance().setPlayer(new RemoteMediaPlayer(contact));
                    EventBus.getDefault().post(new EventMessage.NameEvent(id));
                    break;
                }
            }

            for (YWTribe tribe : tribes) {
                long tribeId = tribe.getTribeId();
                if (playerName.equals(String.format("Remote_%s", String.valueOf(tribeId)))) {
                    getInstance().setPlayer(new RemoteMediaPlayer(tribe));
                    EventBus.getDefault().post(new EventMessage.NameEvent(String.valueOf(tribeId)));
                    return;
                }
            }
        }
    }

    /**
     * Meant to be called for each discovered device. It connects only when no player is active and
     * the stored name equals "Local_" plus this device's UDN, then posts a DeviceEvent just as
     * DeviceManager.selectDevice does.
     */
    public void connectLocalDevice(Device d) {
        if (player != null) return;
        if (playerName == null || playerName.isEmpty()) return;

        String deviceName = String.format("Local_%s", DidlUtil.getDeviceUdn(d));
        if (playerName.equals(deviceName)) {
            getInstance().setPlayer(new DlnaPlayer(d, MediaServerManager.getInstance().getUpnpService()));
            EventBus.getDefault().post(new EventMessage.DeviceEvent(d));
        }
    }
}
