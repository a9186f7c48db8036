/*
 * Static helpers over the IM SDK's contact and tribe (group) services, fetched from ImCoreHolder
 * on every call. The add, accept, delete, disband and fetchAllTribes calls pass the SDK a caller
 * callback or, when that is null, a FriendsUpdateCallback. If the service is unavailable they
 * report through that callback's onError right away, with 1000 for contacts and 1001 for tribes.
 * registerListeners turns SDK contact and tribe notifications into sticky ClickEvents for the UI,
 * and the tribe member operations chain into fetchTribeMembersFromServer, which answers with a
 * TribeMembersEvent or an ExitEvent. Lookups read the SDK caches and fall back to empty lists or
 * the raw id, while remark names and avatar URLs live in PreferenceStore under id-suffixed keys.
 */
package com.talletia.ifun.im;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactCacheUpdateListener;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.device.PlayerManager;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ContactTribeUtils {

    /**
     * Sends a friend request carrying the user's own display name and the fixed reason "tuitui". A
     * peer running registerListeners accepts requests with that reason automatically in
     * onVerifyAddRequest.
     */
    public static void addContact(String userId, IWxCallback iWxCallback) {
        if (iWxCallback == null) {
            iWxCallback = new FriendsUpdateCallback();
        }
        IYWContactService contactService = ImCoreHolder.getContactService();
        if (contactService != null) {
            contactService.addContact(userId, "YOUR_APP_KEY", SelfContact.getInstance().getShowName(), "tuitui", iWxCallback);
        } else {
            // This failure is reported synchronously on the caller's thread, unlike the SDK path,
            // which answers later.
            iWxCallback.onError(1000, "ContactService is null.");
        }
    }

    /**
     * Accepts a pending request from userId (the true flag) with no message. onVerifyAddRequest
     * calls it with a null callback, so that result goes to a FriendsUpdateCallback.
     */
    public static void acceptContactRequest(String userId, IWxCallback iWxCallback) {
        if (iWxCallback == null) {
            iWxCallback = new FriendsUpdateCallback();
        }
        IYWContactService contactService = ImCoreHolder.getContactService();
        if (contactService != null) {
            contactService.ackAddContact(userId, "YOUR_APP_KEY", true, null, iWxCallback);
        } else {
            iWxCallback.onError(1000, "ContactService is null.");
        }
    }

    /**
     * Unlike the contact calls, the SDK takes the callback first and the tribe id second here.
     */
    public static void disbandTribe(long tribeId, IWxCallback iWxCallback) {
        if (iWxCallback == null) {
            iWxCallback = new FriendsUpdateCallback();
        }
        IYWTribeService tribeService = ImCoreHolder.getTribeService();
        if (tribeService!=null){
            tribeService.disbandTribe(iWxCallback,tribeId);
        }else {
            iWxCallback.onError(1001, "TribeService is null.");
        }
    }

    /**
     * Removes userId from the friend list. The other side learns of it through its
     * onDeleteOKNotify, which also drops the stored avatar key.
     */
    public static void deleteContact(String userId, IWxCallback iWxCallback) {
        if (iWxCallback == null) {
            iWxCallback = new FriendsUpdateCallback();
        }
        IYWContactService contactService = ImCoreHolder.getContactService();
        if (contactService != null) {
            contactService.delContact(userId, "YOUR_APP_KEY", iWxCallback);
        } else {
            iWxCallback.onError(1000, "ContactService is null.");
        }
    }

    /**
     * Builds one contact-operation listener, one cache-update listener and one tribe listener, and
     * attaches them only if the IM core already exists. Call it after the core is created, because
     * when the core is null nothing is registered and this method does not retry.
     */
    public static void registerListeners() {
        IYWContactOperateNotifyListener listener = new IYWContactOperateNotifyListener() {
            @Override
            public void onVerifyAddRequest(IYWContact ywContact, String reason) {
                // Only requests whose reason matches addContact's marker, ignoring case, are
                // accepted automatically. Other requests stay pending and post no UI event.
                if(reason!=null && reason.equalsIgnoreCase("tuitui")){
                    ContactTribeUtils.acceptContactRequest(ywContact.getUserId(), null);
                }
            }

            @Override
            public void onAcceptVerifyRequest(IYWContact ywContact) {
                Logger2.debug("ImLog",ywContact.getUserId()+
                        "accept your request "+ywContact.getShowName());
                // The event is sticky, so a screen that subscribes after this notification still
                // receives the refresh signal.
                EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
            }

            @Override
            public void onSyncAddOKNotify(IYWContact ywContact) {

            }

            @Override
            public void onDeleteOKNotify(IYWContact ywContact) {
                ToastDialogs.showWhiteToast(App.getApplication(), ywContact.getUserId()+"delete you");
                EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
                // Removes the avatar URL stored by getContactAvatar, so that entry is not reused
                // for the deleted user.
                PreferenceStore.getInstance().remove(ywContact.getUserId()+"head");
            }

            @Override
            public void onNotifyAddOK(IYWContact ywContact) {

            }

            @Override
            public void onDenyVerifyRequest(IYWContact ywContact) {
                Logger2.debug("ImLog",ywContact.getUserId()+"deny your request");

            }
        };
        IYWContactCacheUpdateListener cacheUpdateListener = new IYWContactCacheUpdateListener() {
            @Override
            public void onFriendCacheUpdate(String s, String s1) {
                // getContacts re-reads the cache, so the logged count reflects the update just
                // reported.
                Logger2.debug("ImLog","friends cache changed, friends num: " + getContacts().size());

            }
        };

        IYWTribeChangeListener tribeChangeListener = new IYWTribeChangeListener() {
            @Override
            public void onInvite(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                Logger2.debug("ImLog",ywTribe.getTribeName()+"invite you "+ywTribeMember.getUserId());
                EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
            }

            @Override
            public void onUserJoin(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                Logger2.debug("ImLog",ywTribe.getTribeName()+" has a new member "+ywTribeMember.getUserId());
                EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
                // Besides posting the UI event, this reloads the whole tribe list from the server
                // through a default FriendsUpdateCallback.
                fetchAllTribes(null);
            }

            @Override
            public void onUserQuit(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                Logger2.debug("ImLog",ywTribe.getTribeName()+"has a member quit "+ywTribeMember.getUserId());
            }

            @Override
            public void onUserRemoved(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                Logger2.debug("ImLog",ywTribe.getTribeName()+" removed a member "+ywTribeMember.getUserId());
                EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
            }

            @Override
            public void onTribeDestroyed(YWTribe ywTribe) {
                Logger2.debug("ImLog",ywTribe.getTribeName()+" is destroyed");
                String tribeId = String.valueOf(ywTribe.getTribeId());
                // Stores 0 under the bare tribe id as the key. That key has no suffix, unlike the
                // "remark" and "head" keys.
                PreferenceStore.getInstance().putValue(tribeId,0);
                EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
            }

            @Override
            public void onTribeManagerChanged(YWTribe ywTribe, YWTribeMember ywTribeMember) {

            }

            @Override
            public void onTribeInfoUpdated(YWTribe ywTribe) {
                Logger2.debug("ImLog",ywTribe.getTribeName()+" is updated");
                EventBus.getDefault().postSticky(new EventMessage.ClickEvent());

            }

            @Override
            public void onTribeRoleChanged(YWTribe ywTribe, YWTribeMember ywTribeMember) {

            }
        };

        // The tribe list is requested from the server with a null callback before the tribe
        // listener is attached, so the outcome of that request is not reported here.
        if (ImCoreHolder.getImCore()!=null){
            IYWContactService contactService = ImCoreHolder.getImCore().getContactService();
            contactService.removeContactOperateNotifyListener(listener);
            contactService.addContactOperateNotifyListener(listener);
            contactService.removeContactCacheUpdateListener(cacheUpdateListener);
            contactService.addContactCacheUpdateListener(cacheUpdateListener);
            IYWTribeService tribeService = ImCoreHolder.getImCore().getTribeService();
            tribeService.getAllTribesFromServer(null);
            tribeService.removeTribeListener(tribeChangeListener);
            tribeService.addTribeListener(tribeChangeListener);
        }
    }



    /**
     * Pulls contacts from the server and, on success, only logs each cached user id. Errors are
     * ignored and no event is posted.
     */
    public static void syncContacts() {
        if (ImCoreHolder.getImCore()!=null){
            final IYWContactService contactService = ImCoreHolder.getImCore().getContactService();
            if (contactService!=null){
                contactService.syncContacts(new IWxCallback() {
                    @Override
                    public void onSuccess(Object... objects) {
                        for (IYWDBContact dbContact : contactService.getContactsFromCache()){
                            Logger2.debug("SyncLog","联系人D "+dbContact.getUserId());
                        }
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onProgress(int i) {

                    }
                });
            }
        }
    }

    /**
     * Works like syncContacts, but on success it writes the cached list back through
     * asynchronousSyncContactsToCacheAndDB and posts a sticky ClickEvent. Errors post the same
     * event, so the UI refreshes either way, but nothing is posted when the core or the service is
     * missing.
     */
    public static void refreshContacts(){
        if (ImCoreHolder.getImCore()!=null){
            final IYWContactService contactService = ImCoreHolder.getImCore().getContactService();
            if (contactService!=null){
                contactService.syncContacts(new IWxCallback() {
                    @Override
                    public void onSuccess(Object... objects) {
                        List<IYWDBContact> db = contactService.getContactsFromCache();
                        contactService.asynchronousSyncContactsToCacheAndDB(db,new FriendsUpdateCallback());
                        EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
                    }

                    @Override
                    public void onError(int i, String s) {
                        EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
                    }

                    @Override
                    public void onProgress(int i) {

                    }
                });
            }
        }
    }

    /**
     * Requests every tribe from the server. Results arrive only in the callback; this method
     * returns nothing, and getTribes reads the SDK's cached list.
     */
    public static void fetchAllTribes(IWxCallback iWxCallback) {
        if (iWxCallback == null) {
            iWxCallback = new FriendsUpdateCallback();
        }
        IYWTribeService tribeService1 = ImCoreHolder.getTribeService();
        if (tribeService1 != null) {
            tribeService1.getAllTribesFromServer(iWxCallback);
        } else {
            iWxCallback.onError(1001, "TribeService is null.");
        }

    }

    /**
     * Never returns null: a missing service or a null cache yields a new empty list, so callers
     * such as findContactOrTribe can iterate over the result directly.
     */
    public static List<IYWDBContact> getContacts() {
        IYWContactService contactService = ImCoreHolder.getContactService();
        List<IYWDBContact> ywDBContacts1;
        if (contactService == null) {
            ywDBContacts1 = new ArrayList<>();
        } else {
            ywDBContacts1 = contactService.getContactsFromCache();
            if (ywDBContacts1 == null) {
                ywDBContacts1 = new ArrayList<>();
            }
        }
        return ywDBContacts1;
    }

    public static List<YWTribe> getTribes() {
        IYWTribeService tribeService = ImCoreHolder.getTribeService();
        List<YWTribe> ywTribes;
        if (tribeService!=null){
            ywTribes = tribeService.getAllTribes();
            if (ywTribes==null){
                ywTribes = new ArrayList<>();
            }
        }else {
            ywTribes = new ArrayList<>();
        }
        return ywTribes;
    }

    /**
     * Returns null when the id is not a decimal long (for example "abc") or when the service is
     * absent. For "42" it asks the SDK for tribe 42, which may also return null.
     */
    public static YWTribe getTribe(String tribeId){
        long id = 0;
        try {
            id = Long.parseLong(tribeId);
        } catch (NumberFormatException e) {
            return null;
        }
        YWTribe tribe = null;
        IYWTribeService tribeService = ImCoreHolder.getTribeService();
        if (tribeService!=null){
            tribe = tribeService.getTribe(id);
        }
        return tribe;
    }

    /**
     * Reads members through getMembers and posts a non-sticky TribeMembersEvent built from the
     * first result cast to a member list. A missing service or an error posts no event; an error
     * only writes a log line.
     */
    public static void fetchTribeMembers(final long tribeId){
        IYWTribeService tribeService1 = ImCoreHolder.getTribeService();
        if (tribeService1 != null) {
            tribeService1.getMembers(new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    EventBus.getDefault().post(new EventMessage.TribeMembersEvent((List<YWTribeMember>) objects[0]));
                    Logger2.debug("ImLog",tribeId+" get tribe members  "+((List<YWTribeMember>) objects[0]).size());
                }

                @Override
                public void onError(int i, String s) {
                    Logger2.debug("ImLog",tribeId+" get tribe members error "+s);
                }

                @Override
                public void onProgress(int i) {

                }
            },tribeId);
        }
    }

    /**
     * Server variant used after member changes. Success posts a sticky TribeMembersEvent, while a
     * missing core, a missing service or an error posts a sticky ExitEvent.
     */
    public static void fetchTribeMembersFromServer(final long tribeId){
        if (ImCoreHolder.getImCore()==null){
            EventBus.getDefault().postSticky(new EventMessage.ExitEvent());
            return;
        }
        IYWTribeService tribeService1 = ImCoreHolder.getImCore().getTribeService();
        if (tribeService1 != null) {
            tribeService1.getMembersFromServer(new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    EventBus.getDefault().postSticky(new EventMessage.TribeMembersEvent((List<YWTribeMember>) objects[0]));
                    Logger2.debug("ImLog",tribeId+"s get tribe members  "+((List<YWTribeMember>) objects[0]).size());
                }

                @Override
                public void onError(int i, String s) {
                    Logger2.debug("ImLog",tribeId+"s get tribe members error "+s);
                    EventBus.getDefault().postSticky(new EventMessage.ExitEvent());
                }

                @Override
                public void onProgress(int i) {

                }
            },tribeId);
        }else {
            EventBus.getDefault().postSticky(new EventMessage.ExitEvent());
        }
    }

    /**
     * After a successful expel, the member list is reloaded from the server, so the UI gets a
     * fresh TribeMembersEvent instead of editing its own list. Each failure path posts a
     * non-sticky ExitEvent.
     */
    public static void removeTribeMember(final long tribeId, final YWTribeMember member){
        if (ImCoreHolder.getImCore()==null){
            EventBus.getDefault().post(new EventMessage.ExitEvent());
            return;
        }
        IYWTribeService tribeService = ImCoreHolder.getImCore().getTribeService();
        if (tribeService!=null)
            tribeService.expelMember(tribeId, member, new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    fetchTribeMembersFromServer(tribeId);
                }

                @Override
                public void onError(int i, String s) {
                    EventBus.getDefault().post(new EventMessage.ExitEvent());
                    Logger2.debug("ImLog","del tribe member "+member.getShowName()+" error "+s);
                }

                @Override
                public void onProgress(int i) {

                }
            });
        else {
            EventBus.getDefault().post(new EventMessage.ExitEvent());
        }
    }

    /**
     * The single contact is wrapped in a list because inviteMembers takes a collection. On
     * success, members are reloaded the same way as in removeTribeMember.
     */
    public static void inviteTribeMember(final long tribeId, IYWDBContact contact){
        if (ImCoreHolder.getImCore()==null){
            EventBus.getDefault().post(new EventMessage.ExitEvent());
            return;
        }
        IYWTribeService tribeService = ImCoreHolder.getImCore().getTribeService();
        if (tribeService!=null){
            List<IYWContact> contacts = new ArrayList<>();
            contacts.add(contact);
            tribeService.inviteMembers(tribeId, contacts, new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    Logger2.debug("ImLog","invite member success "+objects[0]);
                    fetchTribeMembersFromServer(tribeId);
                }

                @Override
                public void onError(int i, String s) {
                    EventBus.getDefault().post(new EventMessage.ExitEvent());
                    Logger2.debug("ImLog","invite member error "+s);
                }

                @Override
                public void onProgress(int i) {

                }
            });
        }else {
            EventBus.getDefault().post(new EventMessage.ExitEvent());
        }
    }

    /**
     * Changes the tribe name, passing an empty string as the last argument. The outcome is posted
     * as a BooleanStateEvent: false when the core or service is missing or the call fails, true on
     * success.
     */
    public static void updateTribeInfo(final long tribeId, String name) {
        if (ImCoreHolder.getImCore()==null){
            EventBus.getDefault().post(new EventMessage.BooleanStateEvent(false));
            return;
        }
        IYWTribeService tribeService = ImCoreHolder.getImCore().getTribeService();
        if (tribeService==null){
            EventBus.getDefault().post(new EventMessage.BooleanStateEvent(false));
        }else {
            tribeService.modifyTribeInfo(new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    EventBus.getDefault().post(new EventMessage.BooleanStateEvent(true));
                }

                @Override
                public void onError(int i, String s) {
                    EventBus.getDefault().post(new EventMessage.BooleanStateEvent(false));
                    Logger2.debug("ImLog","modify tribe info error "+s);
                }

                @Override
                public void onProgress(int i) {

                }
            },tribeId,name,"");
        }

    }

    /**
     * Looks for a name in this order: a remark saved under contactId+"remark", then the profile
     * name of a cached contact whose id matches ignoring case, then the id itself. For example,
     * with no remark and no cached match, "bob" comes back as "bob".
     */
    public static String getDisplayName(String contactId) {
        String name = (String) PreferenceStore.getInstance().getValue(contactId+"remark","");
        if (name.isEmpty()){
            IYWContactService contactService = ImCoreHolder.getContactService();
            List<IYWDBContact> contacts = contactService == null ? null : contactService.getContactsFromCache();
            if (contacts!=null){
                for (IYWDBContact contact : contacts){
                    // The first match ends the search, and its profile name is returned as is.
                    if (contact.getUserId().equalsIgnoreCase(contactId))
                        return ((Contact)contact).getUserProfileName();
                }
            }
            name = contactId;
        }
        return name;
    }

    /**
     * Same lookup as getDisplayName without the remark step, so a saved remark never changes this
     * result.
     */
    public static String getContactNickname(String contactId){
        IYWContactService contactService = ImCoreHolder.getContactService();
        List<IYWDBContact> contacts = contactService == null ? null : contactService.getContactsFromCache();
        if (contacts!=null){
            for (IYWDBContact contact : contacts){
                if (contact.getUserId().equalsIgnoreCase(contactId))
                    return ((Contact)contact).getUserProfileName();
            }
        }
        return contactId;

    }

    /**
     * Returns null if the core, the service or the profile is unavailable, and returns the raw
     * path if it is null or empty. Otherwise the first call for a contact appends "?t=" plus the
     * current milliseconds and saves that URL under contactId+"head". Later calls return the saved
     * URL until onDeleteOKNotify removes the key.
     */
    public static String getContactAvatar(String contactId) {
        IYWContact contact = null;
        try {
            // Any exception, including one from a null core, is swallowed and turned into a null
            // result.
            contact = ImCoreHolder.getImCore().getContactService()
                    .getContactProfileInfo(contactId,"YOUR_APP_KEY");
            if (contact==null)
                return null;
        } catch (Exception e) {
            return null;
        }
        String absUrl = contact.getAvatarPath();
        if (absUrl==null || absUrl.isEmpty())
            return absUrl;
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        String key = contactId+"head";
        if (preferenceStore.contains(key)){
            absUrl = (String) preferenceStore.getValue(key,absUrl);
        }else {
            // The timestamp query gives this URL a different form from the bare path, so loaders
            // that cache by URL treat it as a new image.
            absUrl = absUrl+"?t="+System.currentTimeMillis();
            PreferenceStore.getInstance().putValue(key,absUrl);
        }
        return absUrl;
    }

    /**
     * Contacts are searched before tribes, so an id that equals both a user id and a tribe's
     * numeric id resolves to the contact. An empty or null id returns null without reading either
     * cache.
     */
    public static Object findContactOrTribe(String target_id) {
        if (TextUtils.isEmpty(target_id))
            return null;
        List<IYWDBContact> contacts = getContacts();
        List<YWTribe> tribes = getTribes();
        for (IYWDBContact contact : contacts){
            if (target_id.equals(contact.getUserId()))
                return contact;
        }
        for (YWTribe tribe : tribes){
            if (target_id.equals(String.valueOf(tribe.getTribeId())))
                return tribe;
        }
        return null;
    }

    /**
     * Installs a RemoteMediaPlayer for the target and posts a NameEvent with its id. Any non-null
     * target returns true; a target that is neither a contact nor a tribe keeps the empty-string
     * id.
     */
    public static boolean openChat(Object target) {
        if (target==null)
            return false;
        String id = "";
        if (target instanceof IYWDBContact)
            id = ((IYWDBContact)target).getUserId();
        else if (target instanceof YWTribe)
            id = String.valueOf(((YWTribe) target).getTribeId());
        // The player is set before the event is posted, so subscribers that react to NameEvent
        // find it already in place.
        PlayerManager.getInstance()
                .setPlayer(new RemoteMediaPlayer(target));
        EventBus.getDefault().post(new EventMessage.NameEvent(id));
        return true;
    }
}
