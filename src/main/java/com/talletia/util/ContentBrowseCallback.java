/*
 * Runs a UPnP ContentDirectory Browse of a container's direct children, starting at index 0 and
 * sorted ascending by dc:title, and collects the reply into a MediaListHolder. The library calls
 * received with the DIDL content, and each container and item is wrapped as a MediaListItem. The
 * filled holder is posted on the EventBus with the container id and the refresh flag, as the event
 * type the view type selects. On failure it posts events that end the loading state and clear the
 * list, then shows a toast.
 */
package com.talletia.util;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.server.MediaListHolder;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.FirstChildPath;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;

public class ContentBrowseCallback extends Browse {
	private static Logger logger = Logger.getLogger(ContentBrowseCallback.class.getName());
	private Service service;
    private String parentId;
	private boolean refresh;
	private String browseType;

	private MediaListHolder contentList;

	/**
	 * viewType must be non-null because received compares it. Values other than "root",
	 * "image-item-", "audio-item-" and "video-item-" post no result event.
	 */
	public ContentBrowseCallback(Service service, String containerId, boolean refresh, String viewType) {
		super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", 0, null,
				new SortCriterion(true, "dc:title"));
		this.service = service;
		this.refresh = refresh;
		this.browseType = viewType;
        contentList = new MediaListHolder();
		parentId = containerId;
	}

	public void failure(ActionInvocation invocation, UpnpResponse operation,
                        String defaultMsg) {
        EventBus.getDefault().post(new EventMessage.ReadyEvent());
        EventBus.getDefault().post(new EventMessage.ClearListEvent());
		ToastDialogs.showWhiteToast(App.getApplication(), "获取数据失败，请刷新设备列表，重新选择！");
	}

	public void received(ActionInvocation actionInvocation, DIDLContent didl) {
        try {
         for(Container item : didl.getContainers()){
             // A container whose server reports no child count gets -1 and no first-child path.
             if(item.getChildCount() != null) {
                 contentList.addItem(new MediaListItem(item, service, item.getChildCount(), FirstChildPath.get(item)));
             } else {
                 contentList.addItem(new MediaListItem(item, service, -1));
             }
         }
         for(Item item : didl.getItems()){
            // Size comes from the first resource when it has one, otherwise -1.
            long fileSize = (item.getFirstResource() != null && item.getFirstResource().getSize() != null)
                    ? item.getFirstResource().getSize() : -1L;
            contentList.addFolder(new MediaListItem(item, service, fileSize));
            // 超过1000条后不再添加
            if (contentList.getMediaItems().size() > 1000) {
                break;
            }
         }
        } catch (Exception ex) {
            ex.printStackTrace();
            // An error while building the list marks the invocation as failed and runs the
            // library's failure path. The event below is still posted with whatever was collected.
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED,
                "Can't create list childs: " + ex, ex));
            failure(actionInvocation, null);
        }
	    if(browseType.equals("root")) {
            EventBus.getDefault().post(new EventMessage.ServerUpdateEvent(contentList, parentId, refresh));
        } else if(browseType.equals("image-item-")) {
            EventBus.getDefault().post(new EventMessage.ServerNoticeEvent(contentList, parentId, refresh));
        } else if(browseType.equals("audio-item-")) {
            EventBus.getDefault().post(new EventMessage.ServerDataEvent(contentList, parentId, refresh));
        } else if(browseType.equals("video-item-")) {
            EventBus.getDefault().post(new EventMessage.ServerStatusEvent(contentList, parentId, refresh));
        }
	}

	/**
	 * Browse status changes are ignored; only received and failure report back.
	 */
	public void updateStatus(Status status) {

	}
}
