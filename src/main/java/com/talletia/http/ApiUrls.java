/*
 * Holds the fixed addresses the HTTP layer calls, each built by appending a relative path to one
 * base address. The constants fall into server endpoints under user/ and circle/, a few endpoints
 * at the root, and static documents such as JSON, HTML and text files fetched from the same host.
 * A few endpoints carry a WordFilterField annotation naming a request field, nickName or content;
 * the code that reads that annotation is outside this class. Every value is a compile-time
 * constant, so code that uses one may have the string copied in at build time and must be rebuilt
 * after a change.
 */
package com.talletia.http;

import com.talletia.http.filter.WordFilterField;

/**
 * Only static constants are declared. The class holds no state, so nothing has to be created or
 * set up before its fields are read. Similar topics can map to different kinds of address:
 * PRIVACY_POLICY_URL is a static HTML document, while USER_PROTOCOL_URL is a user/ endpoint. When
 * adding a constant, compare the path with the comment above it to see which kind it is.
 */
public class ApiUrls {

    /**
     * Every other constant is this value followed by a path with no leading slash, so the trailing
     * slash here is what separates the two. Without it, ifun plus user/login would become
     * ifunuser/login. Pointing the whole app at another host means changing only this line.
     * USER_UNREGISTER_PROTOCOL_URL appends a path containing non-ASCII characters, and nothing in
     * this class percent-encodes it, so it reaches callers exactly as written.
     */
    private static final String BASE_URL = "http://www.app-server.example/ifun/";

    /**
     * 第三方账户配置
     */
    public static final String THIRD_PARTY_CONFIG_URL = BASE_URL + "doc/androidThird.json";
    /**
     * 长距离模式介绍
     */
    public static final String LONG_DISTANCE_GUIDE_URL = BASE_URL + "doc/longDistanceGuide.html";
    /**
     * 隐私政策和用户协议
     */
    public static final String PRIVACY_POLICY_URL = BASE_URL + "doc/PrivacyPolicyAndUserProtocol.html";
    /**
     * 获取临时证书
     */
    public static final String TEMPORARY_CERTIFICATE_URL = BASE_URL + "user/getTemporaryCertificate";
    /**
     * 教程
     */
    public static final String TUTORIAL_URL = BASE_URL + "tutor.html";

    /**
     * 退出
     */
    public static final String LOGOUT_URL = BASE_URL + "user/logout";
    /**
     * token登录
     */
    public static final String LOGIN_BY_TOKEN_URL = BASE_URL + "user/login/token";
    /**
     * 用于重新获取token
     */
    public static final String REFRESH_TOKEN_URL = BASE_URL + "user/refreshToken";
    /**
     * 普通登录
     */
    public static final String LOGIN_URL = BASE_URL + "user/login";
    /**
     * 第三方登录
     */
    public static final String OTHER_LOGIN_URL = BASE_URL + "user/otherLogin";
    /**
     * 注册
     */
    public static final String REGISTER_URL = BASE_URL + "user/register";
    /**
     * 修改密码
     */
    public static final String CHANGE_PASSWORD_URL = BASE_URL + "user/changePassword";
    /**
     * 设置密码
     */
    public static final String SET_PASSWORD_URL = BASE_URL + "user/setPassword";
    /**
     * 修改用户信息
     */
    @WordFilterField(words = "nickName")
    public static final String UPDATE_USER_INFO_URL = BASE_URL + "user/updateUserInfo";
    /**
     * 获取用户信息
     */
    public static final String GET_USER_INFO_URL = BASE_URL + "user/getUserInfo";
    /**
     * 隐私政策和用户协议
     */
    public static final String USER_PROTOCOL_URL = BASE_URL + "user/getUserProtocolAndPrivacyPolicy";
    /**
     * 判断用户是否已经被注册
     */
    public static final String IS_REGISTERED_URL = BASE_URL + "user/register/isRegistered";
    /**
     * 绑定手机号码
     */
    public static final String BIND_PHONE_URL = BASE_URL + "user/bindPhone";
    /**
     * 首次启动自动登录
     */
    public static final String AUTO_LOGIN_URL = BASE_URL + "user/autoLoginForFirstStart";

    /**
     * 发布记录
     */
    @WordFilterField(words = "content")
    public static final String PUBLISH_RECORD_URL = BASE_URL + "circle/record/publish";
    /**
     * 发布记录（V1）
     */
    @WordFilterField(words = "content")
    public static final String PUBLISH_RECORD_V1_URL = BASE_URL + "circle/record/V1/publish";
    /**
     * 删除记录
     */
    public static final String DELETE_RECORD_URL = BASE_URL + "circle/record/delete";
    /**
     * 举报记录
     */
    public static final String REPORT_RECORD_URL = BASE_URL + "circle/record/report";
    /**
     * 添加喜欢
     */
    public static final String ADD_LIKE_URL = BASE_URL + "circle/like/add";
    /**
     * 取消喜欢
     */
    public static final String CANCEL_LIKE_URL = BASE_URL + "circle/like/cancel";
    /**
     * 获取喜欢列表
     */
    public static final String GET_LIKES_URL = BASE_URL + "circle/like/get";
    /**
     * 获取多屏圈记录
     */
    public static final String GET_RECORDS_URL = BASE_URL + "circle/record/get";
    /**
     * 发布评论
     */
    @WordFilterField(words = "content")
    public static final String PUBLISH_COMMENT_URL = BASE_URL + "circle/comment/publish";
    /**
     * 获取多屏圈记录评论
     */
    public static final String GET_COMMENTS_URL = BASE_URL + "circle/comment/get";
    /**
     * 删除评论
     */
    public static final String DELETE_COMMENT_URL = BASE_URL + "circle/comment/delete";
    /**
     * 举报评论
     */
    public static final String REPORT_COMMENT_URL = BASE_URL + "circle/comment/report";
    /**
     * 获取活动列表
     */
    public static final String GET_ACTIVITIES_URL = BASE_URL + "circle/getActivities";
    /**
     * 添加关注
     */
    public static final String ADD_CONCERN_URL = BASE_URL + "circle/concern/add";
    /**
     * 取消关注
     */
    public static final String CANCEL_CONCERN_URL = BASE_URL + "circle/concern/cancel";

    /**
     * 获取记录详情
     */
    public static final String GET_RECORD_DETAIL_URL = BASE_URL + "circle/record/getDetail";
    /**
     * 获取是否关注、是否喜欢
     */
    public static final String GET_CONCERN_AND_LIKE_URL = BASE_URL + "user/getIsConcernAndLike";
    /**
     * 获取用户记录列表
     */
    public static final String GET_USER_RECORDS_URL = BASE_URL + "user/getRecords";
    /**
     * 获取粉丝列表
     */
    public static final String GET_FANS_URL = BASE_URL + "user/getFans";
    /**
     * 获取关注列表
     */
    public static final String GET_CONCERNS_URL = BASE_URL + "user/getConcerns";
    /**
     * 举报用户
     */
    public static final String REPORT_USER_URL = BASE_URL + "user/report";
    /**
     * 用户注销（删除账号）
     */
    public static final String UNREGISTER_URL = BASE_URL + "user/unregister";

    /**
     * 【用户注销协议】
     */
    public static final String USER_UNREGISTER_PROTOCOL_URL = BASE_URL + "多屏推推用户注销协议.html";
    /**
     * 【个人信息收集清单】
     */
    public static final String PERSONAL_INFORMATION_GUIDE_URL = BASE_URL + "personalInformationGuide.html";
    /**
     * app的意见反馈
     */
    public static final String FEEDBACK_URL = BASE_URL + "feedback";
    /**
     * 版本升级检测
     */
    public static final String VERSION_URL = BASE_URL + "version";
    /**
     * 查询设备
     */
    public static final String QUERY_DEVICE_URL = BASE_URL + "queryDevice";
    /**
     * 获取弹窗开关
     */
    public static final String POP_OVER_SWITCH_URL = BASE_URL + "getPopOverSwitch";
    /**
     * 报名
     */
    public static final String ENTER_URL = BASE_URL + "user/enterfor";
    /**
     * 上报远程投屏
     */
    public static final String REPORT_REMOTE_SENDING_URL = BASE_URL + "user/reportRemoteSending";
    /**
     * 活动界面的链接
     */
    public static final String OPERATION_ACTIVITY_URL = BASE_URL + "images/OperationActivity1.html";
    /**
     * 此接口用于查询隐私政策是否有更新
     */
    public static final String QUERY_PRIVACY_POLICY_MODIFICATION_URL = BASE_URL + "queryPrivacyPolicyModification";
    /**
     * 敏感词
     */
    public static final String SENSITIVE_WORDS_URL = BASE_URL + "doc/sensitiveWords.txt";
}
