/*
 * Binds the activity_videos layout: a LinearLayout root with three buttons, a RecyclerView and a
 * title TextView, exposed as final fields. inflate builds the view tree and passes it to bind.
 * bind looks each view up by id in field order and either builds the binding or throws, naming the
 * first id it could not find.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ActivityVideosBinding implements ViewBinding {
  /**
   * Reached only through getRoot. bind casts the passed view to LinearLayout, so any other root
   * type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnPcAddr;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView title;

  private ActivityVideosBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnClear, @NonNull Button btnPcAddr, @NonNull RecyclerView list,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnPcAddr = btnPcAddr;
    this.list = list;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. Attaching is done by addView below, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_videos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideosBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // A failed lookup breaks out with id still set to the id just tried. A tree lacking both list
    // and title stops at R.id.list, and the message names list only.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnPcAddr;
      Button btnPcAddr = ViewBindings.findChildViewById(rootView, id);
      if (btnPcAddr == null) {
        break missingId;
      }

      // bind sets no adapter or layout manager on the RecyclerView. It is found and stored like
      // any other child.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Runs after all five lookups succeed. The cast then requires the root to be a LinearLayout.
      return new ActivityVideosBinding((LinearLayout) rootView, btnBack, btnClear, btnPcAddr, list,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
