/*
 * Binds the item_media layout: a FrameLayout holding three AppCompatImageViews (badge, check and
 * thumb), a duration TextView and a plain View called mask. bind finds the five children by id in
 * the order badge, check, duration, mask, thumb. It builds the binding only when all five exist;
 * otherwise it throws, naming the first missing id.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView badge;

  @NonNull
  public final AppCompatImageView check;

  @NonNull
  public final TextView duration;

  /**
   * mask is held as a plain View, so a view of any class with that id satisfies the lookup. The
   * other children must cast to their declared types.
   */
  @NonNull
  public final View mask;

  @NonNull
  public final AppCompatImageView thumb;

  private ItemMediaBinding(@NonNull FrameLayout rootView, @NonNull AppCompatImageView badge,
      @NonNull AppCompatImageView check, @NonNull TextView duration, @NonNull View mask,
      @NonNull AppCompatImageView thumb) {
    this.rootView = rootView;
    this.badge = badge;
    this.check = check;
    this.duration = duration;
    this.mask = mask;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The inflated view is added to it through addView
    // just below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // Only the first absent view is reported. With check and thumb both missing, the message names
    // check.
    missingId: {
      id = R.id.badge;
      AppCompatImageView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.check;
      AppCompatImageView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.mask;
      // Typed View, so this lookup can fail only when the view is absent, never on the cast.
      View mask = ViewBindings.findChildViewById(rootView, id);
      if (mask == null) {
        break missingId;
      }

      id = R.id.thumb;
      AppCompatImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // Requires the root to be a FrameLayout. Any other root type throws ClassCastException here,
      // after all five lookups have succeeded.
      return new ItemMediaBinding((FrameLayout) rootView, badge, check, duration, mask, thumb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
