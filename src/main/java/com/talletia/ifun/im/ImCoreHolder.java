/*
 * Holds the process-wide IM core in a static field and creates it lazily. init prepares the SDK
 * only in the main process, skipping the TCMS service process, and then builds the core from the
 * stored IM id. createCore attaches two static push listeners that forward P2P and tribe pushes to
 * ImMessages. getImCore retries init while the core is null, and the service getters pass a null
 * result on instead of throwing.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.alibaba.wxlib.util.SysUtil;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.CommonUtils;

import java.util.List;

public class ImCoreHolder {
  private static YWIMCore imCore = null;
  private static IYWP2PPushListener p2pPushListener = new IYWP2PPushListener() {
    public void onPushMessage(IYWContact contact, List<YWMessage> messages) {
      ImMessages.handleContactMessages(contact, messages);
    }
  };
  private static IYWTribePushListener tribePushListener = new IYWTribePushListener() {
    public void onPushMessage(YWTribe tribe, List<YWMessage> messages) {
      ImMessages.handleTribeMessages(tribe, messages);
    }
  };

  public static void init() {
    SysUtil.setApplication(App.getApplication());
    // Returns before any SDK setup in the TCMS service process; any other non-main process also
    // ends without a core.
    if (SysUtil.isTCMSServiceProcess(App.getApplication())) {
      return;
    }
    if (SysUtil.isMainProcess()) {
      AopConfigurator.initAdvice();
      YWAPI.init(App.getApplication(), "YOUR_APP_KEY");
      String id = CommonUtils.getImId();
      ImCoreHolder.createCore(id);
    }
  }

  public static void createCore(String userId) {
    // A null or empty id leaves imCore unchanged, so getImCore can still return null after init.
    if (!(userId == null || userId.isEmpty())) {
      imCore = YWAPI.createIMCore(userId, "YOUR_APP_KEY");
      registerPushListeners();
      YWAPI.enableSDKLogOutput(false);
    }
  }

  public static YWIMCore getImCore() {
    if (imCore == null) {
      Logger2.debug("DK", "imCore is null ,exec initIM --- " + (
          CommonUtils.getImId() == null ? "" : CommonUtils.getImId()));
      init();
    }
    return imCore;
  }

  public static IYWContactService getContactService() {
    YWIMCore core = getImCore();
    return (core != null) ? core.getContactService() : null;
  }

  public static IYWTribeService getTribeService() {
    YWIMCore core = getImCore();
    return (core != null) ? core.getTribeService() : null;
  }

  private static void registerPushListeners() {
    if (imCore != null) {
      IYWConversationService conversationService = imCore.getConversationService();
      // Removing before adding means each listener is registered once, even when createCore runs
      // again for the same core or a new one.
      conversationService.removeP2PPushListener(p2pPushListener);
      conversationService.addP2PPushListener(p2pPushListener);
      conversationService.removeTribePushListener(tribePushListener);
      conversationService.addTribePushListener(tribePushListener);
    }
  }
}
