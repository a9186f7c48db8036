/*
 * A post not yet published: visibility, text, local file paths, location, record id and time.
 * Equality compares content, filePaths, locatiion and time only, so visibility and recordId never
 * affect a match.
 */
package com.talletia.ifun.bean;

import java.io.Serializable;
import java.util.List;

public class UnPublishDynamicBean {
    /**
     * Defaults to PUBLIC, i.e. visibility 0.
     */
    public DynamicVisibility visibility = DynamicVisibility.PUBLIC;
    public String content;
    /**
     * List equality depends on order, so the same files in another order make a different draft.
     */
    public List<String> filePaths;
    public String locatiion; //发布时的坐标
    public String recordId;
    public String time; //发布时间

    /**
     * A draft still equals its earlier copy after recordId is set or visibility changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnPublishDynamicBean that = (UnPublishDynamicBean) o;

        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        if (filePaths != null ? !filePaths.equals(that.filePaths) : that.filePaths != null)
            return false;
        if(locatiion != null ? !locatiion.equals(that.locatiion): that.locatiion != null)
            return false;

        return time != null ? time.equals(that.time) : that.time == null;
    }

    @Override
    public int hashCode() {
        int result = content != null ? content.hashCode() : 0;
        result = 31 * result + (filePaths != null ? filePaths.hashCode() : 0);
        result = 31 * result + (locatiion != null ? locatiion.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }

    /**
     * PRIVATE is 1 and PUBLIC is 0, the same codes as DynamicBean.disclosureScope. Enum constants
     * are single shared instances, so isSelected set in one place is seen everywhere that constant
     * is used.
     */
    public enum DynamicVisibility implements Serializable{
        PRIVATE(1,"私密", "仅自己可见"),
        PUBLIC(0,"公开", "所有用户可见");

        private int visibility;
        private String name;
        public String explain;
        public boolean isSelected;

        DynamicVisibility(int visibility, String name){
            this.visibility = visibility;
            this.name = name;
        }

        DynamicVisibility(int visibility, String name, String explain){
            this.visibility = visibility;
            this.name = name;
            this.explain = explain;
        }

        public int getVisibility() {
            return visibility;
        }

        public String getName() {
            return name;
        }
    }
}
