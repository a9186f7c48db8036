package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.talletia.http.ApiUrls;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.http.TokenRequestParams;
import com.talletia.ifun.R;
import com.talletia.ifun.bean.PersonalInfoBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HttpGetUserInfo;
import com.talletia.ifun.manager.UserManager;

/**
 * Edits the current user's nickname, gender and birthday (user/getUserInfo, user/updateUserInfo;
 * the nickname goes through the word filter).
 */
public class ModifyPersionInfoActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameEdit;
    private EditText genderEdit;
    private EditText birthdayEdit;

    @Override
    protected String getPageName() {
        return "修改个人信息界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_info);
        nameEdit = findView(R.id.modify_info_name_et);
        genderEdit = findView(R.id.modify_info_gender_et);
        birthdayEdit = findView(R.id.modify_info_birthday_et);
        findViewById(R.id.modify_info_back_tv).setOnClickListener(this);
        findViewById(R.id.modify_info_save_tv).setOnClickListener(this);
        HttpGetUserInfo request = new HttpGetUserInfo();
        request.setData(UserManager.getInstance().getUserInfo().uid);
        HttpFacade.postAsync(request, new MessageHttpCallback<PersonalInfoBean>() {
            @Override
            public void onSuccess(PersonalInfoBean info) {
                nameEdit.setText(info.nickName);
                genderEdit.setText(info.gender);
                birthdayEdit.setText(info.birthday);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.modify_info_back_tv) {
            finish();
            return;
        }
        final TokenRequestParams params = new TokenRequestParams();
        params.put("nickName", nameEdit.getText().toString().trim());
        params.put("gender", genderEdit.getText().toString().trim());
        params.put("birthday", birthdayEdit.getText().toString().trim());
        showDefaultLoading();
        HttpFacade.postAsync(ApiUrls.UPDATE_USER_INFO_URL, params, BaseHttpResultBean.class, new MessageHttpCallback<BaseHttpResultBean>() {
            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(BaseHttpResultBean result) {
                UserInfoEntity user = UserManager.getInstance().getUserInfo();
                // The filter may have masked words of the nickname, so the sent value is kept.
                user.nickname = params.get("nickName");
                user.gender = params.get("gender");
                user.birthday = params.get("birthday");
                UserManager.getInstance().setUserInfo(user);
                showMessage("保存成功", 0);
                finish();
            }
        });
    }
}
