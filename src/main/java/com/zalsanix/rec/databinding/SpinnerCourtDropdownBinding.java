/*
 * Binds spinner_court_dropdown, a layout made of a single TextView root. The binding exposes that
 * root through getRoot and has no child fields.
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

public final class SpinnerCourtDropdownBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private SpinnerCourtDropdownBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerCourtDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerCourtDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. The view is added through addView below, and only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.spinner_court_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerCourtDropdownBinding bind(@NonNull View rootView) {
    // Only a null check and a cast happen here. The root itself is the TextView, so there is no
    // child to look up and no missing-id message. A view of another class throws
    // ClassCastException at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SpinnerCourtDropdownBinding((TextView) rootView);
  }
}
