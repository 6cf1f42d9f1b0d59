/*
 * Plain Button subclass with the three standard view constructors, so it can be created from code
 * or from layout XML. It adds no behaviour of its own.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * アプリ共通ボタン。色はBaseFragment.customizeViewColorなどで設定する
 */
public class MMButton extends Button {

    public MMButton(Context context) {
        super(context);
    }

    public MMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MMButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
