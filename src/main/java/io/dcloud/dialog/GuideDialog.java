/*
 * Retention dialog that shows a price line and passes clicks on its close, pay and protocol views
 * to a listener supplied by the host. Call setPrice before show, because initData reads the price
 * from the arguments bundle. The dialog never dismisses itself, and with no listener set its
 * clicks do nothing.
 */
package io.dcloud.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 硬核挽留弹窗
 */
public class GuideDialog extends BaseDialogFragment {

    private View.OnClickListener clickListener;
    private TextView tvPrice;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_guide;
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.guide_dialog_close).setOnClickListener(this);
        view.findViewById(R.id.guide_dialog_pay).setOnClickListener(this);
        view.findViewById(R.id.tvProtocol).setOnClickListener(this);
        tvPrice = view.findViewById(R.id.tvPrice);
    }

    @Override
    protected void initData() {
        String price = getArguments().getString("price");
        // With a price of 9.9 the label reads 9.9元/全科永久VIP.
        tvPrice.setText(price + "元/全科永久VIP");
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onClick(v);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Stores the price in a fresh arguments bundle, replacing any earlier arguments.
     */
    public void setPrice(String price) {
        Bundle bundle = new Bundle();
        bundle.putString("price", price);
        setArguments(bundle);
    }
}
