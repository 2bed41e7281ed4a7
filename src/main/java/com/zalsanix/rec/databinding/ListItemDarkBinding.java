/*
 * Binds list_item_dark, whose whole layout is a single TextView. The binding has no child fields,
 * and getRoot returns that TextView.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalsanix.rec.R;

public final class ListItemDarkBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ListItemDarkBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemDarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching goes through addView, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_dark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemDarkBinding bind(@NonNull View rootView) {
    // No id lookups are needed here. bind only rejects a null view and casts, so a root that is
    // not a TextView throws ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListItemDarkBinding((TextView) rootView);
  }
}
