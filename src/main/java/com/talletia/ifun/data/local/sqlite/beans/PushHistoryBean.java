/*
 * Holds one push history record as a mutable bean with plain getters and setters, plus three
 * nested enums that each pair a category with a fixed integer code. The getType codes, not the
 * enum ordinals, are the numbers listed in the field comments. Nothing is validated: object fields
 * stay null and numeric fields stay 0 until set. toString prints every field except thumbnailPath,
 * and labels rowId as _id.
 */
package com.talletia.ifun.data.local.sqlite.beans;

public class PushHistoryBean {
    /**
     * Row key held as text. toString prints it under the label _id rather than rowId.
     */
    private String rowId;
    /**
     * 用户ID
     */
    private String userId;
    /**
     * 内容来源类型：1-手机本地；2-DMS媒体库；3-网络
     */
    private FromType fromType;
    /**
     * 投屏类型：1-本地投屏；2-远程推送
     */
    private PushType pushType;
    /**
     * 来源设备ID
     */
    private String fromDeviceId;
    /**
     * 当前推送目的地ID
     */
    private String toDeviceId;
    /**
     * 推送时间
     */
    private long pushTime;
    /**
     * 媒体内容地址
     */
    private String filePath;
    /**
     * 缩略图路径
     */
    private String thumbnailPath;
    /**
     * 媒体文件名称
     */
    private String fileName;
    /**
     * 文件大小
     */
    private long fileSize;
    /**
     * One of the MediaType constants. It is null until setMediaType is called.
     */
    private MediaType mediaType;

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public FromType getFromType() {
        return fromType;
    }

    public void setFromType(FromType fromType) {
        this.fromType = fromType;
    }

    public PushType getPushType() {
        return pushType;
    }

    public void setPushType(PushType pushType) {
        this.pushType = pushType;
    }

    public String getFromDeviceId() {
        return fromDeviceId;
    }

    public void setFromDeviceId(String fromDeviceId) {
        this.fromDeviceId = fromDeviceId;
    }

    public String getToDeviceId() {
        return toDeviceId;
    }

    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and enums print by constant name.
        // thumbnailPath is not part of the output.
        return "PushHistoryBean{" +
                "_id='" + rowId + '\'' +
                ", userId='" + userId + '\'' +
                ", fromType=" + fromType +
                ", pushType=" + pushType +
                ", fromDeviceId='" + fromDeviceId + '\'' +
                ", toDeviceId='" + toDeviceId + '\'' +
                ", pushTime=" + pushTime +
                ", filePath='" + filePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", mediaType=" + mediaType +
		'}';
    }

    /**
     * Codes 1 and 2 are the local and remote push values named in the pushType field comment.
     */
    public enum PushType {
        LOCAL_DLNA(1),
        REMOTE_IM(2);
        private int type;

        PushType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * OTHER is declared last but carries code 0, so its ordinal (3) and its getType (0) differ;
     * convert using getType, not ordinal.
     */
    public enum MediaType {
        IMAGE(1),
        VIDEO(2),
        AUDIO(3),
        OTHER(0);
        private int type;

        MediaType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Codes 1 to 3 follow the order of the fromType field comment, so OSS_SOURCE carries code 3,
     * which that comment calls network.
     */
    public enum FromType {
        LOCAL_SOURCE(1),
        DMS_SOURCE(2),
        OSS_SOURCE(3);
        private int type;

        FromType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
