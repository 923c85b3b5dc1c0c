/*
 * Red-packet retention dialog. Its close and pay buttons both dismiss it before the host listener
 * is called, so the listener runs while the dialog is already closing. initData has nothing to
 * load.
 */
package io.dcloud.dialog;

import android.view.View;

import uni.dcloud.io.uniplugin_module.R;

/**
 * VIP 挽留-> 红包弹窗
 */
public class VipRedPacketDialog extends BaseDialogFragment {

    private View.OnClickListener clickListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_vip_red_packet;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.red_dialog_close).setOnClickListener(this);
        view.findViewById(R.id.red_dialog_pay).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both ids are checked so that paying also closes the dialog, not only the close button.
        if (v.getId() == R.id.red_dialog_close || v.getId() == R.id.red_dialog_pay)
            dismiss();
        if (clickListener != null)
            clickListener.onClick(v);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
