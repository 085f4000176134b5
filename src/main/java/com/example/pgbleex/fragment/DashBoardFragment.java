package com.example.pgbleex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.example.pgbleex.view.TouchImageView;
import com.tratagroup.irxretailerdemo.R;

/**
 * First page: the image of the page being written with the pen, over a watermark.
 */
public class DashBoardFragment extends Fragment {

    TouchImageView imageView;

    ImageView imageViewWatermark;

    public DashBoardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboard_fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }
}
