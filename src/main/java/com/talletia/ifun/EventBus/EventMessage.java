/*
 * A set of small static event types, grouped under one outer class, that each carry a few values
 * between parts of the app. No nested type does more than store constructor arguments and return
 * them through fields or getters. Types without fields carry meaning only through their class, so
 * a receiver can tell them apart only by type. None of them share state. Most fields are public
 * and mutable, so any holder of an instance can change what later readers see. MuteEvent,
 * NetworkEvent and PlaybackEvent extend PayloadHolder and also carry its two media item fields.
 */
package com.talletia.ifun.EventBus;

import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.UnPublishDynamicBean;
import com.talletia.ifun.manager.UserManager;
import com.talletia.server.MediaListHolder;
import com.talletia.util.ContentDirectoryBrowser;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.message.control.IncomingActionRequestMessage;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.container.Container;

/**
 * The outer class has no fields or methods of its own; every event is referenced as
 * EventMessage.Name and created without an outer instance because each nested type is static.
 */
public    class EventMessage {

    /**
     * Wraps a jupnp TransportInfo. The field is public, so a receiver can replace it on the shared
     * instance.
     */
    public static class TransportInfoEvent {
        public TransportInfo transportInfo;

        public TransportInfoEvent(TransportInfo transportInfo) {
            this.transportInfo = transportInfo;
        }
    }

    /**
     * Wraps a jupnp PositionInfo in the same way.
     */
    public static class PositionInfoEvent {
        public PositionInfo positionInfo;

        public PositionInfoEvent(PositionInfo positionInfo) {
            this.positionInfo = positionInfo;
        }
    }

    /**
     * Keeps an incoming UPnP control request together with its invocation, so a receiver gets both
     * parts of one action in a single object.
     */
    public static class ActionRequestEvent {
        public IncomingActionRequestMessage request;
        public RemoteActionInvocation invocation;

        public ActionRequestEvent(IncomingActionRequestMessage request, RemoteActionInvocation invocation) {
            this.request = request;
            this.invocation = invocation;
        }
    }

    /**
     * The boolean and the message are stored independently; nothing here ties the message to
     * either flag value.
     */
    public static class FlagMessageEvent {
        public boolean flag;
        public String message;

        public FlagMessageEvent(boolean flag, String message) {
            this.flag = flag;
            this.message = message;
        }
    }

    /**
     * extra is a plain Object, so a receiver must cast it to whatever type the sender chose; a
     * wrong guess fails with ClassCastException at the cast.
     */
    public static class DynamicBeanEvent {
        public DynamicListBean.DynamicBean dynamicBean;
        public Object extra;

        public DynamicBeanEvent(DynamicListBean.DynamicBean dynamicBean, Object extra) {
            this.dynamicBean = dynamicBean;
            this.extra = extra;
        }
    }

    /**
     * Carries a publishing state together with the unpublished item it refers to.
     */
    public static class PublishDynamicMessage {
        public PublishState state;

        public PublishDynamicMessage(PublishState state, UnPublishDynamicBean bean) {
            this.state = state;
            this.bean = bean;
        }

        /**
         * Values get ordinals 0, 1 and 2 in declaration order, so reordering them changes
         * ordinal() results but not name-based switches.
         */
        public enum PublishState {
            PUBLISH, SUCCESS, FAILURE
        }

        /**
         * Declared after the enum, but field position has no effect; the constructor still assigns
         * it.
         */
        public UnPublishDynamicBean bean;
    }

    /**
     * Unlike most events here, its text can be changed after creation through setText. Every
     * receiver of one instance shares that change.
     */
    public static class TextEvent {

        private String text;

        public TextEvent(String text) {
            this.text = text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }


    /**
     * An empty marker; receivers react to its type alone.
     */
    public static class ClearListEvent {

    }


    /**
     * server and message are read only through getters, while success is a public field and can be
     * rewritten after posting.
     */
    public static class ServerStatusEvent {
        private MediaListHolder server;
        private String message;
        public boolean success;

        public ServerStatusEvent(MediaListHolder server, String message, boolean success) {
            this.server = server;
            this.message = message;
            this.success = success;
        }

        public MediaListHolder getServer() {
            return server;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The same shape as ServerStatusEvent; only the class tells the two apart.
     */
    public static class ServerDataEvent {
        private MediaListHolder server;
        private String message;
        public boolean success;

        public ServerDataEvent(MediaListHolder server, String message, boolean success) {
            this.server = server;
            this.message = message;
            this.success = success;
        }

        public MediaListHolder getServer() {
            return server;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Again the same three values, kept apart from the other server events only by type.
     */
    public static class ServerNoticeEvent {
        private MediaListHolder server;
        private String message;
        public boolean success;

        public ServerNoticeEvent(MediaListHolder server, String message, boolean success) {
            this.server = server;
            this.message = message;
            this.success = success;
        }

        public MediaListHolder getServer() {
            return server;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The fourth type with the same holder, message and success triple.
     */
    public static class ServerUpdateEvent {
        private MediaListHolder server;
        private String message;
        public boolean success;

        public ServerUpdateEvent(MediaListHolder server, String message, boolean success) {
            this.server = server;
            this.message = message;
            this.success = success;
        }

        public MediaListHolder getServer() {
            return server;
        }

        public String getMessage() {
            return message;
        }
    }


    /**
     * A marker event with no data.
     */
    public static class LogoutEvent {

    }

    public static class ExitEvent {

    }

    public static class BooleanStateEvent {
        /**
         * The false initializer is always overwritten, because the only constructor assigns state.
         */
        private boolean state = false;

        public BooleanStateEvent(boolean state) {
            this.state = state;
        }

        public boolean getState() {
            return state;
        }
    }


    public static class TribeMembersEvent {

        /**
         * The empty list is replaced in the constructor, so getMembers returns exactly what was
         * passed, including null.
         */
        private List<YWTribeMember> members = new ArrayList<>();

        public TribeMembersEvent(List<YWTribeMember> members) {
            this.members = members;
        }

        public List<YWTribeMember> getMembers() {
            return members;
        }
    }

    public static class DeviceStateEvent {

        private Device device;
        private boolean connected;

        /**
         * Parameters come as connected then device, the reverse of the field order. The types
         * differ, so swapped arguments fail to compile.
         */
        public DeviceStateEvent(boolean connected, Device device) {
            this.device = device;
            this.connected = connected;
        }

        public Device getDevice() {
            return device;
        }

        public boolean getConnected() {
            return connected;
        }
    }

    /**
     * Pairs a string tag with a server holder. ServerLinkEvent, ServerTitleEvent and
     * ServerTextEvent below have the same two-field shape.
     */
    public static class ServerTagEvent {

        public String tag;
        public MediaListHolder server;

        public ServerTagEvent(String tag, MediaListHolder server) {
            this.tag = tag;
            this.server = server;
        }

    }

    public static class ServerLinkEvent {

        public String url;
        public MediaListHolder server;

        public ServerLinkEvent(String url, MediaListHolder server) {
            this.url = url;
            this.server = server;
        }

    }

    public static class ServerTitleEvent {

        public String title;
        public MediaListHolder server;

        public ServerTitleEvent(String title, MediaListHolder server) {
            this.title = title;
            this.server = server;
        }

    }

    public static class ServerTextEvent {

        public String text;
        public MediaListHolder server;

        public ServerTextEvent(String text, MediaListHolder server) {
            this.text = text;
            this.server = server;
        }

    }

    public static class ContainerAddEvent {

        public String title;
        public String id;
        public Container container;

        /**
         * The constructor takes id before title, while the fields are declared title first. Both
         * are Strings, so swapped arguments compile and silently exchange the values.
         */
        public ContainerAddEvent(String id, String title, Container container) {
            this.title = title;
            this.id = id;
            this.container = container;
        }
    }

    public static class ContainerRemoveEvent {

        public String title;
        public String id;
        public Container container;

        /**
         * The same id-then-title parameter order as ContainerAddEvent applies here.
         */
        public ContainerRemoveEvent(String id, String title, Container container) {
            this.title = title;
            this.id = id;
            this.container = container;
        }
    }

    public static class StringListEvent {

        /**
         * Package-private and never set by a constructor, so it stays null unless code in this
         * package assigns it.
         */
        ArrayList<String> items;

    }

    public static class ResumeEvent {

    }

    public static class PauseEvent {

    }

    public static class IndexEvent {

        public int index;

        public IndexEvent(int index) {
            this.index = index;
        }

    }

    public static class SaveEvent {

    }

    /**
     * Nothing checks that start is at most end; receivers get whatever range was passed.
     */
    public static class TimeRangeEvent {

        public long start;
        public long end;

        public TimeRangeEvent(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class ProgressEvent {

        public long position;
        public long duration;

        /**
         * No check ties position to duration. A receiver computing position / duration with long
         * arithmetic throws ArithmeticException when duration is 0.
         */
        public ProgressEvent(long position, long duration) {
            this.position = position;
            this.duration = duration;
        }

    }

    public static class IntValueEvent {

        /**
         * Readable both directly and through getValue, since the field is public.
         */
        public int value;

        public IntValueEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class LoadingEvent {

        public boolean loading;

        public LoadingEvent(boolean loading) {
            this.loading = loading;
        }
    }

    public static class VisibleChangeEvent {

        public boolean visible;

        public VisibleChangeEvent(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * The value is private and can only be read, so it cannot change after construction.
     */
    public static class DoubleEvent {

        private double value;

        public DoubleEvent(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    public static class ShowEvent {

    }

    public static class CloseEvent {

    }

    public static class ContentEvent {

        public String content;

        public ContentEvent(String content) {
            this.content = content;
        }
    }

    public static class TextIndexEvent {

        public String text;
        public int index;

        public TextIndexEvent(String text, int index) {
            this.text = text;
            this.index = index;
        }

    }

    public static class ConnectEvent {

    }

    public static class OpenEvent {

    }

    public static class SyncEvent {

    }

    public static class DeviceInfoEvent {

        /**
         * type is a bare int with no meaning defined here; receivers must agree on its values with
         * the sender.
         */
        private int type;
        private String name;
        private String address;

        public DeviceInfoEvent(int type, String name, String address) {
            this.type = type;
            this.name = name;
            this.address = address;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

    }

    /**
     * Both contact and message can be replaced through setters after the event is created.
     */
    public static class ChatMessageEvent {

        private IYWContact contact;
        private YWMessage message;

        public YWMessage getMessage() {
            return message;
        }

        public void setMessage(YWMessage message) {
            this.message = message;
        }

        public IYWContact getContact() {
            return contact;
        }

        public void setContact(IYWContact contact) {
            this.contact = contact;
        }

        public ChatMessageEvent(IYWContact contact, YWMessage message) {
            this.contact = contact;
            this.message = message;
        }
    }

    public static class PageEvent {

        public int page;

        public PageEvent(int page) {
            this.page = page;
        }

    }

    public static class TitleEvent {

        public String title;
        public String subtitle;

        public TitleEvent(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }

        /**
         * This form leaves subtitle null, so readers of subtitle must allow for null.
         */
        public TitleEvent(String title) {
            this.title = title;
        }

    }

    public static class ResultEvent {

        private ContentDirectoryBrowser result;

        public ResultEvent(ContentDirectoryBrowser result) {
            this.result = result;
        }

        public ContentDirectoryBrowser getResult() {
            return result;
        }
    }

    public static class ErrorEvent {

    }

    public static class LoginTypeEvent {

        public UserManager.LoginType loginType;

        public LoginTypeEvent(UserManager.LoginType type) {
            this.loginType = type;
        }
    }

    public static class SelectionEvent {

        public int position;
        public boolean selected;

        /**
         * Only selected is set; position stays 0 until someone assigns it.
         */
        public SelectionEvent(boolean selected) {
            this.selected = selected;
        }
    }

    public static class ScrollEvent {

        public int position;
        public boolean visible;

        /**
         * As in SelectionEvent, position keeps its default 0 unless assigned separately.
         */
        public ScrollEvent(boolean visible) {
            this.visible = visible;
        }
    }

    public static class ToggleEvent {

        public boolean enabled;

        public ToggleEvent(boolean enabled) {
            this.enabled = enabled;
        }

    }

    public static class CancelEvent {

    }

    public static class VisibilityEvent {
        private boolean visible;

        public VisibilityEvent(boolean visible) {
            this.visible = visible;
        }

        public boolean getVisible() {
            return visible;
        }
    }

    public static class RetryEvent {

    }

    public static class UrlEvent {

        public String url;

        public UrlEvent(String url) {
            this.url = url;
        }

    }

    public static class DeviceEvent {

        public Device device;

        public DeviceEvent(Device device) {
            this.device = device;
        }

    }

    public static class InfoEvent {

        public String name;
        public String address;
        public String type;

        /**
         * Unlike DeviceInfoEvent, type here is a String, and the parameter order is name, address,
         * type.
         */
        public InfoEvent(String name, String address, String type) {
            this.name = name;
            this.address = address;
            this.type = type;
        }
    }

    public static class KeywordEvent {

        public String keyword;

        public KeywordEvent(String keyword) {
            this.keyword = keyword;
        }
    }

    public static class ScanEvent {

    }

    public static class PrevEvent {

    }

    public static class TagEvent {

        public String tag;

        public TagEvent(String tag) {
            this.tag = tag;
        }
    }

    public static class PageSelectEvent {

        public int page;

        public PageSelectEvent(int page) {
            this.page = page;
        }

    }

    public static class CountEvent {

        public int count;

        public CountEvent(int count) {
            this.count = count;
        }

    }

    public static class NameEvent {

        public String name;

        public NameEvent(String name) {
            this.name = name;
        }

    }

    public static class NextEvent {

    }

    public static class SearchEvent {

    }

    public static class HideEvent {

    }

    public static class SettingEvent {

        public boolean enabled;

        public SettingEvent(boolean enabled) {
            this.enabled = enabled;
        }

    }

    public static class StopEvent {

    }

    public static class UpdateEvent {

    }

    public static class StartEvent {

    }

    public static class ReadyEvent {

    }

    /**
     * Through PayloadHolder it also carries payload and item, both null until set by their
     * setters.
     */
    public static class MuteEvent extends PayloadHolder {

        public boolean muted;

        public MuteEvent(boolean muted) {
            this.muted = muted;
        }
    }

    public static class NetworkEvent extends PayloadHolder {

        public boolean online;

        /**
         * The parameter named visible sets the online field.
         */
        public NetworkEvent(boolean visible) {
            this.online = visible;
        }
    }

    /**
     * Carries a playing flag plus the inherited payload and item.
     */
    public static class PlaybackEvent extends PayloadHolder {

        public boolean playing;

        public PlaybackEvent(boolean playing) {
            this.playing = playing;
        }
    }

    public static class FinishEvent {

    }

    public static class ResetEvent {

    }

    public static class FocusEvent {

        public boolean focused;

        public FocusEvent(boolean focused) {
            this.focused = focused;
        }

    }

    public static class DeleteEvent {

    }

    public static class TimeoutEvent {

    }

    /**
     * Despite its name, no type here extends it; it is an empty marker like the others.
     */
    public static class BaseEvent {

    }

    public static class ShareEvent {

    }

    public static class DeleteAllEvent {

    }

    public static class RefreshEvent {

    }

    /**
     * The remote contacts or tribes changed (posted sticky by the IM contact code).
     */
    public static class ClickEvent {

    }

    /**
     * A DMS list went back above its root.
     */
    public static class BackEvent {

    }

    /**
     * Cached IM messages were loaded.
     */
    public static class LoadEvent {

    }

}
