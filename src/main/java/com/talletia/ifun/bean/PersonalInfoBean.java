/*
 * Profile reply: avatar, name, gender, birthday, fan, concern and like counts, bound phone, alias
 * and qq/wx strings, with follow state exposed through IFocusState.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class PersonalInfoBean extends BaseHttpResultBean implements IFocusState {

    public String headUrl;
    public String nickName;
    public String gender;
    public String birthday;
    public int fansNum;
    public int concernsNum;
    public int likesNum;
    /**
     * Any positive value reads as followed in isFocusedOther.
     */
    public int isConcerned;
    public String bindedPhone;
    public String userAlias;
    public String qq;
    public String wx;


    @Override
    public boolean isFocusedOther() {
        return isConcerned > 0;
    }

    @Override
    public void setIsFocused(boolean isFocused) {
        // Writes back only 1 or 0, so a server value of 2 becomes 1 after toggling on.
        if(isFocused){
            this.isConcerned = 1;
        }else{
            this.isConcerned = 0;
        }
    }

    /**
     * Prints every field.
     */
    @Override
    public String toString() {
        return "PersonalInfoBean{" +
                "headUrl='" + headUrl + '\'' +
                ", nickName='" + nickName + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", fansNum=" + fansNum +
                ", concernsNum=" + concernsNum +
                ", likesNum=" + likesNum +
                ", isConcerned=" + isConcerned +
                ", bindedPhone='" + bindedPhone + '\'' +
                ", userAlias='" + userAlias + '\'' +
                ", qq='" + qq + '\'' +
                ", wx='" + wx + '\'' +
                '}';
    }
}
