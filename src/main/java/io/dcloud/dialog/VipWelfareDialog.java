/*
 * Welfare promotion dialog. Close dismisses it, but pay leaves it open and only forwards the
 * click, so the host listener decides what happens after a pay tap. Both clicks reach the listener
 * when one is set.
 */
package io.dcloud.dialog;

import android.view.View;

import uni.dcloud.io.uniplugin_module.R;

/**
 *  福利促单
 */
public class VipWelfareDialog extends BaseDialogFragment {

    private View.OnClickListener clickListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_vip_welfare;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.welfare_dialog_close).setOnClickListener(this);
        view.findViewById(R.id.welfare_dialog_pay).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.welfare_dialog_close){
            dismiss();
        }
        if (clickListener != null)
            clickListener.onClick(v);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
