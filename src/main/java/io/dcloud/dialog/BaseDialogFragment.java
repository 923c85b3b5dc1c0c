/*
 * Base for the plugin's dialog fragments: onCreateView removes the title and makes the window
 * background transparent, then inflates the subclass layout. It calls initView before initData, so
 * initData can use views bound in initView. Subclasses receive their own button clicks as the
 * View.OnClickListener.
 */
package io.dcloud.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs, so its window can be styled here
        // before the content is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去除DialogFragment的边框，上下左右都顶格显示
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(getLayoutId(), container);
        initView(view);
        initData();
        return view;
    }

    protected abstract int getLayoutId();


    protected abstract void initView(View view);

    protected abstract void initData();
}
