/*
 * Binds the item_session layout: a LinearLayout root with upload and delete buttons, name and meta
 * TextViews, and a nested LinearLayout called files. inflate produces the tree and passes it to
 * bind. bind finds the five children by id in a fixed order and either returns the binding or
 * throws, naming the first id not found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ItemSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDel;

  @NonNull
  public final Button btnUpload;

  /**
   * files is a LinearLayout inside the root. bind only finds it and neither adds nor removes any
   * of its children.
   */
  @NonNull
  public final LinearLayout files;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView name;

  private ItemSessionBinding(@NonNull LinearLayout rootView, @NonNull Button btnDel,
      @NonNull Button btnUpload, @NonNull LinearLayout files, @NonNull TextView meta,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.btnDel = btnDel;
    this.btnUpload = btnUpload;
    this.files = files;
    this.meta = meta;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for the root's layout params only. Adding the root to parent happens
    // through addView below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // Lookup order is btnDel, btnUpload, files, meta, name. A row missing both meta and name
    // reports meta.
    missingId: {
      id = R.id.btnDel;
      Button btnDel = ViewBindings.findChildViewById(rootView, id);
      if (btnDel == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.files;
      LinearLayout files = ViewBindings.findChildViewById(rootView, id);
      if (files == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, the type getRoot promises.
      return new ItemSessionBinding((LinearLayout) rootView, btnDel, btnUpload, files, meta, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
