/*
 * Shows the payment-failure layout, with no arguments, state or listeners.
 */
package com.norteno.dahai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norteno.dahai.R;

/**
 * 支付失败 Fragment
 */
public class PayFailFragment extends BaseFragment {
    
    /**
     * Takes no arguments, so nothing needs restoring when the system recreates it.
     */
    public static PayFailFragment newInstance() {
    
        return new PayFailFragment();
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_pay_fail, container, false);
        return view;
    }
}
