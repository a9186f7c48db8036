/*
 * A bottom list dialog offering five fixed report reasons. The list is built on the first call to
 * show and passed to the base class with setListDatas. Callers attach a ReportType and a carried
 * object with setWhat, and read them back with getReportType and getWhat when handling a choice.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 举报入口筛选框
 */

public class ReportTypeDialog extends BottomListDialog<BottomListDialog.SimpleItem> {
    private List<SimpleItem> mDatas;

    /**
     * Same label as the last item, so a chosen label can be compared against it.
     */
    public static final String OTHERS = "其他";

    public ReportTypeDialog(@NonNull Context context) {
        super(context);
    }

    private void initData() {
        mDatas = new ArrayList<>();
        mDatas.add(new SimpleItem("色情/暴力信息"));
        mDatas.add(new SimpleItem("广告信息"));
        mDatas.add(new SimpleItem("钓鱼/欺诈信息"));
        mDatas.add(new SimpleItem("诽谤造谣信息"));
        mDatas.add(new SimpleItem("其他"));
        setListDatas(mDatas);
    }

    @Override
    public void show() {
        if (mDatas == null) {
            initData();
        }
        super.show();
    }

    private Object mCarryObj;        //携带对象

    private ReportType mReportType;         //举报类型

    public static enum ReportType {
        DYNAMIC, COMMENT
    }

    public void setWhat(ReportType reportType, Object carryObj) {
        this.mReportType = reportType;
        this.mCarryObj = carryObj;
    }

    public Object getWhat() {
        return mCarryObj;
    }

    public ReportType getReportType() {
        return mReportType;
    }
}
