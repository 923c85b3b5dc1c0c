/*
 * Shows a paywall with three VIP plans: it renders each plan from the inherited vipItems array,
 * tracks which plan is selected, and shows a fixed-length countdown that starts in onCreate and is
 * cancelled in onDestroy. vipInfo holds the user's current expiry dates and decides whether paying
 * for plan 1 or 2 is blocked. Clicks on plans, the pay button and the buttons of two retention
 * dialogs all go through onClick. Results go back through an event envelope of event_id, action
 * and data.
 */
package io.dcloud.uniplugin;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.dialog.VipRedPacketDialog;
import io.dcloud.dialog.VipWelfareDialog;
import io.dcloud.util.statusbarutils.StatusBarUtil;

import java.math.BigDecimal;

import uni.dcloud.io.uniplugin_module.R;

public class VipActivity extends BaseActivity implements View.OnClickListener {

    private View rlItem0;
    private View rlItem1;
    private View rlItem2;
    private View ivBottom0;
    private View ivBottom1;
    private View ivBottom2;
    private TextView tvDescribe0;
    private TextView tvDescribe1;
    private TextView tvDescribe2;
    private TextView tvTitle0;
    private TextView tvTitle1;
    private TextView tvTitle2;
    private TextView tvPriceLabel0;
    private TextView tvPriceLabel1;
    private TextView tvPriceLabel2;
    private TextView tvPrice0;
    private TextView tvPrice1;
    private TextView tvPrice2;
    private TextView tvUnit0;
    private TextView tvUnit1;
    private TextView tvUnit2;
    private TextView tvOldPrice0;
    private TextView tvOldPrice1;
    private TextView tvOldPrice2;
    private View ivDiscounts;
    private ImageView ivVipDesc;
    private TextView tvDay;
    private TextView tvHour;
    private TextView tvMinute;
    private TextView tvSecond;
    private TextView tvPrice;
    private JSONObject vipInfo;

    /**
     * Counts down from a fixed 166050000 ms, which is 1 day, 22 h, 7 min and 30 s, so every new
     * activity restarts from that value. It ticks once per second.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(166050000L, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Peels off days, then hours, minutes and seconds in turn, each time subtracting what
            // was taken. For example, 90061000 ms gives 1 day, 1 h, 1 min and 1 s. The long day
            // operand keeps the products from int overflow.
            long day = millisUntilFinished / (1000 * 60 * 60 * 24);
            millisUntilFinished = millisUntilFinished - (1000 * 60 * 60 * 24 * day);
            long hour = millisUntilFinished / (1000 * 60 * 60);
            millisUntilFinished = millisUntilFinished - (1000 * 60 * 60 * hour);
            long minute = millisUntilFinished / (1000 * 60);
            millisUntilFinished = millisUntilFinished - (1000 * 60 * minute);
            long second = millisUntilFinished / 1000;

            tvDay.setText("距离活动结束" + day + "天");
            // Pads single digits to two places, so 7 shows as "07".
            tvHour.setText((hour > 9 ? "" : "0") + hour);
            tvMinute.setText((minute > 9 ? "" : "0") + minute);
            tvSecond.setText((second > 9 ? "" : "0") + second);
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Index into vipItems of the selected plan, from 0 to 2. It drives every selected or
     * unselected style in setDataToView.
     */
    private int currentIndex = 0;

    /**
     * Selecting a plan redraws all three cards and the bottom bar rather than just the two that
     * changed.
     */
    private void changeItem(int index) {
        currentIndex = index;
        setDataToView();
    }

    /**
     * Gives the per-day cost from price over the total days, counting a vipDayUnit of "1" as
     * 30-day months. For example, price 3000, count 3, unit "1" gives 90 days and "33.33元/天" after
     * half-up rounding to 2 places. vipDayUnit must be present. A total of 0 days makes the float
     * Infinity, which BigDecimal rejects with NumberFormatException.
     */
    private String getDesc(JSONObject item) {
        int price = item.getIntValue("price");
        int vipDayCount = item.getIntValue("vipDayCount");
        String vipDayUnit = item.getString("vipDayUnit");
        int count = vipDayUnit.equals("1") ? vipDayCount * 30 : vipDayCount;
        float value = (float) price / count;
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/天";
    }

    /**
     * Builds the unit suffix, for example "/3个月" for count 3 with unit "1", or "/7天" for any other
     * unit.
     */
    private String getVipDayUnit(JSONObject item) {
        return "/" + item.getString("vipDayCount") + (item.getString("vipDayUnit").equals("1") ? "个月" : "天");
    }

    /**
     * Because back is consumed, the page can only be left through the close and dialog path in
     * onClick.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the back key; other keys are reported as unhandled
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.setLightStatusBar(this, true, true);
        // initView must run before setDataToView, which writes into the found views. If vipItems
        // is still empty, the first render is skipped and happens later in setData.
        setContentView(R.layout.activity_vip);
        initView();
        setDataToView();
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check lets a second onDestroy pass without effect. Cancelling stops onTick from
        // writing to views after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void initView() {
        rlItem0 = findViewById(R.id.rlItem0);
        rlItem0.setOnClickListener(this);
        rlItem1 = findViewById(R.id.rlItem1);
        rlItem1.setOnClickListener(this);
        rlItem2 = findViewById(R.id.rlItem2);
        rlItem2.setOnClickListener(this);
        ivBottom0 = findViewById(R.id.ivBottom0);
        ivBottom1 = findViewById(R.id.ivBottom1);
        ivBottom2 = findViewById(R.id.ivBottom2);
        tvDescribe0 = findViewById(R.id.tvDescribe0);
        tvDescribe1 = findViewById(R.id.tvDescribe1);
        tvDescribe2 = findViewById(R.id.tvDescribe2);
        tvTitle0 = findViewById(R.id.tvTitle0);
        tvTitle1 = findViewById(R.id.tvTitle1);
        tvTitle2 = findViewById(R.id.tvTitle2);
        tvPriceLabel0 = findViewById(R.id.tvPriceLabel0);
        tvPriceLabel1 = findViewById(R.id.tvPriceLabel1);
        tvPriceLabel2 = findViewById(R.id.tvPriceLabel2);
        tvPrice0 = findViewById(R.id.tvPrice0);
        tvPrice1 = findViewById(R.id.tvPrice1);
        tvPrice2 = findViewById(R.id.tvPrice2);
        tvUnit0 = findViewById(R.id.tvUnit0);
        tvUnit1 = findViewById(R.id.tvUnit1);
        tvUnit2 = findViewById(R.id.tvUnit2);
        tvOldPrice0 = findViewById(R.id.tvOldPrice0);
        tvOldPrice1 = findViewById(R.id.tvOldPrice1);
        tvOldPrice2 = findViewById(R.id.tvOldPrice2);
        ivDiscounts = findViewById(R.id.ivDiscounts);
        ivVipDesc = findViewById(R.id.ivVipDesc);
        tvDay = findViewById(R.id.tvDay);
        tvHour = findViewById(R.id.tvHour);
        tvMinute = findViewById(R.id.tvMinute);
        tvSecond = findViewById(R.id.tvSecond);
        tvPrice = findViewById(R.id.tvPrice);

        // Close and pay have no fields of their own; they are only told apart by id in onClick.
        findViewById(R.id.ivClose).setOnClickListener(this);
        findViewById(R.id.llPay).setOnClickListener(this);

    }

    /**
     * Wraps the payload in an envelope: action is 1 to pay and -1 when the user leaves, and
     * event_id names the screen or dialog the event came from. The envelope is passed to the
     * inherited single-argument jsCallback.
     */
    private void jsCallback(int action, String event_id, Object data) {
        JSONObject item = new JSONObject();
        item.put("event_id", event_id);
        item.put("action", action);
        item.put("data", data);
        jsCallback(item);
    }

    /**
     * Replaces vipInfo only when the options carry that key. Otherwise the earlier value stays.
     */
    private void initVipInfo(JSONObject options) {
        if (options != null && options.containsKey("vipInfo"))
            vipInfo = options.getJSONObject("vipInfo");
    }

    /**
     * A plan-1 membership counts as active only when vipEndAt1 exists and is non-empty.
     */
    private boolean isVip1(JSONObject vipInfo) {
        if (vipInfo == null) return false;
        return vipInfo.containsKey("vipEndAt1") && !TextUtils.isEmpty(vipInfo.getString("vipEndAt1"));
    }

    /**
     * All three of vipEndAt2, vipEndAt3 and vipEndAt4 must be non-empty; one blank date makes this
     * false.
     */
    private boolean isVip234(JSONObject vipInfo) {
        if (vipInfo == null) return false;
        return vipInfo.containsKey("vipEndAt2") && !TextUtils.isEmpty(vipInfo.getString("vipEndAt2"))
                && vipInfo.containsKey("vipEndAt3") && !TextUtils.isEmpty(vipInfo.getString("vipEndAt3"))
                && vipInfo.containsKey("vipEndAt4") && !TextUtils.isEmpty(vipInfo.getString("vipEndAt4"));
    }

    private void setDataToView() {
        // The loop below reads indices 0 to 2, so three entries are expected once this guard
        // passes.
        if (vipItems == null || vipItems.size() < 1) return;
        ivDiscounts.setVisibility(currentIndex == 0 ? View.VISIBLE : View.GONE);
        // Chooses the description image by selection: index 1 gives icon_vip_1, index 2 gives
        // icon_vip_234, and any other index, including 0, keeps icon_vip_1234.
        int discount = R.mipmap.icon_vip_1234;
        if (currentIndex == 1) {
            discount = R.mipmap.icon_vip_1;
        } else if (currentIndex == 2) {
            discount = R.mipmap.icon_vip_234;
        }

        ivVipDesc.setBackgroundResource(discount);

        for (int i = 0; i < 3; i++) {
            JSONObject item = vipItems.getJSONObject(i);
            // Card 0 is the lifetime plan: its price shows in the description, and its big price
            // and unit are the fixed text "0.01" and "/天", not item data.
            if (i == 0) {
                rlItem0.setBackgroundResource(currentIndex == 0 ? R.mipmap.icon_vip_item_s : R.mipmap.icon_vip_item_n);
                ivBottom0.setBackgroundResource(currentIndex == 0 ? R.mipmap.icon_vip_bottom_s : R.mipmap.icon_vip_bottom_n);
                tvDescribe0.setText(item.getString("price") + "元/终身");
                tvDescribe0.setTextColor(getResources().getColor(currentIndex == 0 ? R.color.white : R.color.red_FF5346));
                tvTitle0.setText(item.getString("title"));
                int color = getResources().getColor(currentIndex == 0 ? R.color.red_FB5105 : R.color.black_161B1D);
                tvPriceLabel0.setTextColor(color);
                tvPrice0.setText("0.01");
                tvPrice0.setTextColor(color);
                tvUnit0.setText("/天");
                tvUnit0.setTextColor(color);
                // oldPrice is divided by 100 with integer division, so 19950 shows as 199.
                tvOldPrice0.setText("原价" + (item.getIntValue("oldPrice") / 100));
                // setFlags replaces all paint flags with strikethrough and anti-aliasing.
                tvOldPrice0.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else if (i == 1) {
                rlItem1.setBackgroundResource(currentIndex == 1 ? R.mipmap.icon_vip_item_s : R.mipmap.icon_vip_item_n);
                ivBottom1.setBackgroundResource(currentIndex == 1 ? R.mipmap.icon_vip_bottom_s : R.mipmap.icon_vip_bottom_n);
                // Cards 1 and 2 show the per-day rate from getDesc and the plan length from
                // getVipDayUnit.
                tvDescribe1.setText(getDesc(item));
                tvDescribe1.setTextColor(getResources().getColor(currentIndex == 1 ? R.color.white : R.color.red_FF5346));
                tvTitle1.setText(item.getString("title"));
                int color = getResources().getColor(currentIndex == 1 ? R.color.red_FB5105 : R.color.black_161B1D);
                tvPriceLabel1.setTextColor(color);
                tvPrice1.setText(item.getString("price"));
                tvPrice1.setTextColor(color);
                tvUnit1.setText(getVipDayUnit(item));
                tvUnit1.setTextColor(color);
                tvOldPrice1.setText("原价" + (item.getIntValue("oldPrice") / 100));
                tvOldPrice1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else if (i == 2) {
                rlItem2.setBackgroundResource(currentIndex == 2 ? R.mipmap.icon_vip_item_s : R.mipmap.icon_vip_item_n);
                ivBottom2.setBackgroundResource(currentIndex == 2 ? R.mipmap.icon_vip_bottom_s : R.mipmap.icon_vip_bottom_n);
                tvDescribe2.setText(getDesc(item));
                tvDescribe2.setTextColor(getResources().getColor(currentIndex == 2 ? R.color.white : R.color.red_FF5346));
                tvTitle2.setText(item.getString("title"));
                int color = getResources().getColor(currentIndex == 2 ? R.color.red_FB5105 : R.color.black_161B1D);
                tvPriceLabel2.setTextColor(color);
                tvPrice2.setText(item.getString("price"));
                tvPrice2.setTextColor(color);
                tvUnit2.setText(getVipDayUnit(item));
                tvUnit2.setTextColor(color);
                tvOldPrice2.setText("原价" + (item.getIntValue("oldPrice") / 100));
                tvOldPrice2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
        }

        // The bottom bar shows an expiry date when the selected timed plan is still active,
        // otherwise the title and price.
        JSONObject item = vipItems.getJSONObject(currentIndex);
        if (currentIndex == 1 && isVip1(vipInfo)) {
            tvPrice.setText(vipInfo.getString("vipEndAt1") + "到期");
        } else if (currentIndex == 2 && isVip234(vipInfo)) {
            // Plan 2 shows only vipEndAt2, even though isVip234 requires all three dates.
            tvPrice.setText(vipInfo.getString("vipEndAt2") + "到期");
        } else {
            tvPrice.setText(item.getString("title") + "  ¥" + item.getString("price"));
        }
    }

    private void showVipRedPacketDialog() {
        VipRedPacketDialog vipRedPacketDialog = new VipRedPacketDialog();
        vipRedPacketDialog.setClickListener(this);
        // The dialog is not cancelable, so it can only close through its buttons. Their ids are
        // handled in onClick through this activity as the listener.
        vipRedPacketDialog.setCancelable(false);
        vipRedPacketDialog.show(getSupportFragmentManager(), "vipRedPacketDialog");
    }

    private void showVipWelfareDialog() {
        VipWelfareDialog vipWelfareDialog = new VipWelfareDialog();
        vipWelfareDialog.setClickListener(this);
        vipWelfareDialog.setCancelable(false);
        vipWelfareDialog.show(getSupportFragmentManager(), "vipWelfareDialog");
    }

    @Override
    public void onClick(View v) {
        // With no plans loaded, any click just closes the page.
        if (vipItems == null || vipItems.size() < 1) {
            finish();
            return;
        }

        int id = v.getId();
        if (id == R.id.rlItem0) {
            changeItem(0);
        } else if (id == R.id.rlItem1) {
            changeItem(1);
        } else if (id == R.id.rlItem2) {
            changeItem(2);
        } else if (id == R.id.ivClose) {
            showVipWelfareDialog();
        } else if (id == R.id.welfare_dialog_close) {
            showVipRedPacketDialog();
        } else if (id == R.id.red_dialog_close) {
            finish();
            jsCallback(-1, "red_packet_retention_dialog", null);
        } else if (id == R.id.llPay) {
            // Buying plan 1 or 2 is refused while the matching membership is active, under the
            // same rules the bottom bar uses.
            if ((currentIndex == 1 && isVip1(vipInfo)) || (currentIndex == 2 && isVip234(vipInfo))) {
                Toast.makeText(this, "vip还未到期，请到期后再购买！！！", Toast.LENGTH_LONG).show();
            } else {
                jsCallback(1, "common_pay_page", vipItems.get(currentIndex));
            }
        } else if (id == R.id.welfare_dialog_pay) {
            jsCallback(1, "limited_lifetime_pay_dialog", vipItems.get(0));
        }
    }

    @Override
    protected void setData(JSONObject result) {
        super.setData(result);
        // Drawing happens before vipInfo is read from this result, so the bottom bar reflects the
        // previous vipInfo until the next changeItem.
        setDataToView();
        initVipInfo(result);
    }

    @Override
    protected void initVipItems() {
        super.initVipItems();
        // vipInfo is read from mOptions after the base class has set up vipItems.
        initVipInfo(mOptions);
    }
}
