/*
 * Declares two feed-loading calls: loading the first page for a uid, and loading more for that uid
 * after a given recordId.
 */
package com.talletia.ifun.presenter;

public interface DynamicListApi {
    void loadDynamics(String uid);
    void loadMoreDynamics(String uid,String recordId);
}
