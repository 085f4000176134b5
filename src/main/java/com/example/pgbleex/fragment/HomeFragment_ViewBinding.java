/*
 * Butter Knife binding for HomeFragment: it looks up the required RecyclerView and empty-state
 * TextView in the inflated layout, assigns them to the fragment's fields, and clears those fields
 * again on unbind.
 */
package com.example.pgbleex.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tratagroup.irxretailerdemo.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    this.target = target;

    target.listViewNotification = Utils.findRequiredViewAsType(source, R.id.listViewNotification, "field 'listViewNotification'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'emptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    HomeFragment target = this.target;
    // A second unbind call throws here, because target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listViewNotification = null;
    target.emptyView = null;
  }
}
