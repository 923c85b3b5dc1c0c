/*
 * Base for native VIP pages launched from the uni-app script. onCreate registers the page with
 * AppManager, then loads product items from the launch intent's options JSON, falling back to
 * products saved in shared preferences. It shows a loading dialog while no items exist.
 * NativeModule later pushes items through setData and payment outcomes through payResult.
 * Subclasses report user actions to the script through jsCallback, which uses the callback stored
 * statically in NativeModule.
 */
package io.dcloud.uniplugin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.util.AppManager;
import io.dcloud.util.Utils;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * The options' data array; stays null when neither the intent nor the saved products supply a
     * non-empty array.
     */
    protected JSONArray vipItems;
    protected JSONObject mOptions;

    protected void initVipItems() {
        // 初始化商品
        Intent intent = getIntent();
        String optionStr = intent.getStringExtra("options");
        // Without an options extra nothing is loaded, not even the saved products.
        if (optionStr != null) {
            mOptions = JSON.parseObject(optionStr);
            JSONArray data = mOptions.getJSONArray("data");
            // An empty or missing array is replaced by what sendProducts last saved, and mOptions
            // is replaced along with it.
            if (data == null || data.size() == 0) {
                // 获取保存的商品
                SharedPreferences products = getSharedPreferences("products", MODE_PRIVATE);
                String productsStr = products.getString("products", "");
                if (!TextUtils.isEmpty(productsStr)) {
                    mOptions = JSON.parseObject(productsStr);
                    data = mOptions.getJSONArray("data");
                }
            }
            if (data != null && data.size() > 0) {
                vipItems = data;
            }
        }
    }


    /**
     * Action 1 means the user started an order, so a progress dialog is shown until payResult
     * hides it. invokeAndKeepAlive leaves the callback usable for later events. Nothing happens
     * when no script callback is registered.
     */
    protected void jsCallback(JSONObject respond) {
        if (NativeModule.jsCallback != null) {
            NativeModule.jsCallback.invokeAndKeepAlive(respond);
            if (respond != null && respond.containsKey("action") && respond.getIntValue("action") == 1) {
                Utils.showProgressDialog(this, "下单中。。。");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.addActivity(this);
        initVipItems();
        // The loading dialog stays up until setData or payResult hides it, or until onResume hides
        // it on a page that has items or skips loading.
        if (needShowLoad() && (vipItems == null || vipItems.size() == 0)) {
            Utils.showProgressDialog(this, "加载中。。。");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.finishActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A page still waiting for its items keeps the loading dialog until setData.
        if (!needShowLoad() || (vipItems != null && vipItems.size() > 0)) {
            Utils.hideProgressDialog();
        }
    }

    public void payResult(JSONObject options) {
        Utils.hideProgressDialog();
        Log.i("hsf","=========payResult--options:"+options);
        // Code 1 is success: the page optionally opens WeChat binding and then closes. Any other
        // code shows msg or a default message. Without a code, only the progress dialog is hidden.
        if (options.containsKey("code")) {
            if (options.getIntValue("code") == 1) {
                if (options.containsKey("showBindDialog") && options.getBoolean("showBindDialog")){
                    WxLoginActivity.startActivity(this);
                }
                finish();
            } else {
                String msg = "支付异常，稍后再试";
                if (options.containsKey("msg")) {
                    msg = options.getString("msg");
                }
                Toast.makeText(AppManager.currentActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void setData(JSONObject mOptions) {
        vipItems = mOptions.getJSONArray("data");
        Utils.hideProgressDialog();
    }

    /**
     * Subclasses override this with false to skip the loading dialog.
     */
    protected boolean needShowLoad() {
        return true;
    }
}
