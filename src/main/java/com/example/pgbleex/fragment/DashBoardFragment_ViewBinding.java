/*
 * Butter Knife binding for DashBoardFragment: the constructor finds two required views in the
 * inflated layout and assigns them, cast to their types, into the fragment's fields. unbind clears
 * those fields so the fragment no longer holds the views.
 */
package com.example.pgbleex.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.example.pgbleex.view.TouchImageView;
import com.belravan.companion.R;

public class DashBoardFragment_ViewBinding implements Unbinder {
  private DashBoardFragment target;

  public DashBoardFragment_ViewBinding(DashBoardFragment target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", TouchImageView.class);
    target.imageViewWatermark = Utils.findRequiredViewAsType(source, com.tratagroup.irxretailerdemo.R.id.imageViewWatermark, "field 'imageViewWatermark'", ImageView.class);
  }

  @Override
  public void unbind() {
    DashBoardFragment target = this.target;
    // target is set to null on the first unbind, so a second call throws here instead of clearing
    // the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.imageViewWatermark = null;
  }
}
