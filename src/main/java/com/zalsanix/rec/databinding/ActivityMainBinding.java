/*
 * Ties the views of the activity_main layout to typed final fields, so callers reach them without
 * repeated lookups. A caller either inflates the layout through one of the two inflate methods,
 * which both end in bind, or passes an already inflated root straight to bind. bind looks up each
 * required child by its resource id in a fixed order. It builds the binding only when every lookup
 * succeeds; otherwise it throws, naming the first id it could not find. The root is cast to
 * FrameLayout, so the layout's top element must be one.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

/**
 * Instances can't change: every field is final and is set once by the private constructor, so bind
 * and inflate are the only ways to get one.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; its FrameLayout type depends on the cast bind
   * applies to the view it is given.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below holds the child that bind found under the id of the same name; none is
   * null, because bind throws before constructing if any lookup fails.
   */
  @NonNull
  public final FrameLayout bandLeft;

  @NonNull
  public final FrameLayout bandRight;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final AppCompatImageButton btnGallery;

  @NonNull
  public final AppCompatButton btnPhoto;

  @NonNull
  public final AppCompatImageButton btnQr;

  @NonNull
  public final AppCompatButton btnRec;

  @NonNull
  public final AppCompatImageButton btnSettings;

  @NonNull
  public final AppCompatImageButton btnWatch;

  /**
   * Typed as plain View, so whatever view class the layout places under this id is accepted.
   */
  @NonNull
  public final View dot;

  @NonNull
  public final View flash;

  @NonNull
  public final ImageView ivNetfront;

  @NonNull
  public final ImageView ivSideZoom;

  @NonNull
  public final LinearLayout llPvOverlay;

  @NonNull
  public final LinearLayout mainRow;

  @NonNull
  public final TextureView preview;

  @NonNull
  public final FrameLayout previewFrame;

  @NonNull
  public final TextView state;

  @NonNull
  public final LinearLayout statusBox;

  @NonNull
  public final TextView timer;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvCamBadge;

  @NonNull
  public final TextView tvJudgeZoom;

  @NonNull
  public final TextView tvPvGame;

  @NonNull
  public final TextView tvPvNext;

  @NonNull
  public final TextView tvPvPlayersA;

  @NonNull
  public final TextView tvPvPlayersB;

  @NonNull
  public final TextView tvPvScoreA;

  @NonNull
  public final TextView tvPvScoreB;

  @NonNull
  public final TextView tvPvSideA;

  @NonNull
  public final TextView tvPvSideB;

  @NonNull
  public final TextView tvPvVs;

  @NonNull
  public final TextView tvSideTip;

  @NonNull
  public final TextView txtScore;

  /**
   * Views are matched to fields purely by position, and many parameters share the type TextView.
   * Swapping two of them, say tvPvScoreA and tvPvScoreB, in either this list or the call in bind
   * would still compile but wire each field to the other's view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bandLeft,
      @NonNull FrameLayout bandRight, @NonNull LinearLayout bottomBar,
      @NonNull AppCompatImageButton btnGallery, @NonNull AppCompatButton btnPhoto,
      @NonNull AppCompatImageButton btnQr, @NonNull AppCompatButton btnRec,
      @NonNull AppCompatImageButton btnSettings, @NonNull AppCompatImageButton btnWatch,
      @NonNull View dot, @NonNull View flash, @NonNull ImageView ivNetfront,
      @NonNull ImageView ivSideZoom, @NonNull LinearLayout llPvOverlay,
      @NonNull LinearLayout mainRow, @NonNull TextureView preview,
      @NonNull FrameLayout previewFrame, @NonNull TextView state,
      @NonNull LinearLayout statusBox, @NonNull TextView timer, @NonNull LinearLayout topBar,
      @NonNull TextView tvCamBadge, @NonNull TextView tvJudgeZoom, @NonNull TextView tvPvGame,
      @NonNull TextView tvPvNext, @NonNull TextView tvPvPlayersA, @NonNull TextView tvPvPlayersB,
      @NonNull TextView tvPvScoreA, @NonNull TextView tvPvScoreB, @NonNull TextView tvPvSideA,
      @NonNull TextView tvPvSideB, @NonNull TextView tvPvVs, @NonNull TextView tvSideTip,
      @NonNull TextView txtScore) {
    this.rootView = rootView;
    this.bandLeft = bandLeft;
    this.bandRight = bandRight;
    this.bottomBar = bottomBar;
    this.btnGallery = btnGallery;
    this.btnPhoto = btnPhoto;
    this.btnQr = btnQr;
    this.btnRec = btnRec;
    this.btnSettings = btnSettings;
    this.btnWatch = btnWatch;
    this.dot = dot;
    this.flash = flash;
    this.ivNetfront = ivNetfront;
    this.ivSideZoom = ivSideZoom;
    this.llPvOverlay = llPvOverlay;
    this.mainRow = mainRow;
    this.preview = preview;
    this.previewFrame = previewFrame;
    this.state = state;
    this.statusBox = statusBox;
    this.timer = timer;
    this.topBar = topBar;
    this.tvCamBadge = tvCamBadge;
    this.tvJudgeZoom = tvJudgeZoom;
    this.tvPvGame = tvPvGame;
    this.tvPvNext = tvPvNext;
    this.tvPvPlayersA = tvPvPlayersA;
    this.tvPvPlayersB = tvPvPlayersB;
    this.tvPvScoreA = tvPvScoreA;
    this.tvPvScoreB = tvPvScoreB;
    this.tvPvSideA = tvPvSideA;
    this.tvPvSideB = tvPvSideB;
    this.tvPvVs = tvPvVs;
    this.tvSideTip = tvSideTip;
    this.txtScore = txtScore;
  }

  /**
   * Returns the outermost inflated view rather than any child field; this is the view a caller
   * hands to setContentView or adds to a parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach, so the inflater has no parent to build the root's
   * layout_ attributes against.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a non-null parent the inflater can create layout params for the root even when
   * attachToParent is false.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here, because LayoutInflater returns the parent, not the
    // layout root, when it attaches; attaching by hand below keeps root pointing at the layout's
    // own top view, which bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent requires a non-null parent; with null, the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Whichever path ran, the binding is built from the layout root, so it is the same object the
    // parent now holds if one was attached.
    return bind(root);
  }

  /**
   * Accepts any view, inflated here or elsewhere, whose subtree holds every id looked up below;
   * the outcome is either a complete binding or an exception, never a partly filled one.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the id which failed survives the break and can be
    // turned into the error message.
    int id;
    // Leaving this block by break is the only way to reach the throw; the success path returns
    // from inside it. Lookups run in a fixed order, so when several views are missing the first
    // one in that order is reported. For example, if both btnQr and timer are absent, the message
    // names btnQr.
    missingId: {
      id = R.id.bandLeft;
      // The lookup's generic result takes its type from the variable. A view of another class
      // under this id throws ClassCastException here instead of taking the missing-id path.
      FrameLayout bandLeft = ViewBindings.findChildViewById(rootView, id);
      if (bandLeft == null) {
        break missingId;
      }

      id = R.id.bandRight;
      FrameLayout bandRight = ViewBindings.findChildViewById(rootView, id);
      if (bandRight == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      AppCompatImageButton btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btnPhoto;
      AppCompatButton btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.btnQr;
      AppCompatImageButton btnQr = ViewBindings.findChildViewById(rootView, id);
      if (btnQr == null) {
        break missingId;
      }

      id = R.id.btnRec;
      AppCompatButton btnRec = ViewBindings.findChildViewById(rootView, id);
      if (btnRec == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnWatch;
      AppCompatImageButton btnWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnWatch == null) {
        break missingId;
      }

      id = R.id.dot;
      // flash below is also looked up as a plain View, so these two checks fail only when the id
      // is absent, never on the view's class.
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.flash;
      View flash = ViewBindings.findChildViewById(rootView, id);
      if (flash == null) {
        break missingId;
      }

      id = R.id.ivNetfront;
      ImageView ivNetfront = ViewBindings.findChildViewById(rootView, id);
      if (ivNetfront == null) {
        break missingId;
      }

      id = R.id.ivSideZoom;
      ImageView ivSideZoom = ViewBindings.findChildViewById(rootView, id);
      if (ivSideZoom == null) {
        break missingId;
      }

      id = R.id.llPvOverlay;
      LinearLayout llPvOverlay = ViewBindings.findChildViewById(rootView, id);
      if (llPvOverlay == null) {
        break missingId;
      }

      id = R.id.mainRow;
      LinearLayout mainRow = ViewBindings.findChildViewById(rootView, id);
      if (mainRow == null) {
        break missingId;
      }

      id = R.id.preview;
      // The view under preview must be a TextureView; any other class fails at this assignment.
      TextureView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewFrame;
      FrameLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.statusBox;
      LinearLayout statusBox = ViewBindings.findChildViewById(rootView, id);
      if (statusBox == null) {
        break missingId;
      }

      id = R.id.timer;
      TextView timer = ViewBindings.findChildViewById(rootView, id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvCamBadge;
      TextView tvCamBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvCamBadge == null) {
        break missingId;
      }

      id = R.id.tvJudgeZoom;
      TextView tvJudgeZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvJudgeZoom == null) {
        break missingId;
      }

      id = R.id.tvPvGame;
      TextView tvPvGame = ViewBindings.findChildViewById(rootView, id);
      if (tvPvGame == null) {
        break missingId;
      }

      id = R.id.tvPvNext;
      TextView tvPvNext = ViewBindings.findChildViewById(rootView, id);
      if (tvPvNext == null) {
        break missingId;
      }

      id = R.id.tvPvPlayersA;
      TextView tvPvPlayersA = ViewBindings.findChildViewById(rootView, id);
      if (tvPvPlayersA == null) {
        break missingId;
      }

      id = R.id.tvPvPlayersB;
      TextView tvPvPlayersB = ViewBindings.findChildViewById(rootView, id);
      if (tvPvPlayersB == null) {
        break missingId;
      }

      id = R.id.tvPvScoreA;
      TextView tvPvScoreA = ViewBindings.findChildViewById(rootView, id);
      if (tvPvScoreA == null) {
        break missingId;
      }

      id = R.id.tvPvScoreB;
      TextView tvPvScoreB = ViewBindings.findChildViewById(rootView, id);
      if (tvPvScoreB == null) {
        break missingId;
      }

      id = R.id.tvPvSideA;
      TextView tvPvSideA = ViewBindings.findChildViewById(rootView, id);
      if (tvPvSideA == null) {
        break missingId;
      }

      id = R.id.tvPvSideB;
      TextView tvPvSideB = ViewBindings.findChildViewById(rootView, id);
      if (tvPvSideB == null) {
        break missingId;
      }

      id = R.id.tvPvVs;
      TextView tvPvVs = ViewBindings.findChildViewById(rootView, id);
      if (tvPvVs == null) {
        break missingId;
      }

      id = R.id.tvSideTip;
      TextView tvSideTip = ViewBindings.findChildViewById(rootView, id);
      if (tvSideTip == null) {
        break missingId;
      }

      // Last lookup in the sequence; reaching the return below means every field argument is
      // non-null.
      id = R.id.txtScore;
      TextView txtScore = ViewBindings.findChildViewById(rootView, id);
      if (txtScore == null) {
        break missingId;
      }

      // The cast runs only after all the child lookups have passed, so a root that is not a
      // FrameLayout throws ClassCastException even though every child was found. Arguments are
      // listed in the constructor's order.
      return new ActivityMainBinding((FrameLayout) rootView, bandLeft, bandRight, bottomBar,
          btnGallery, btnPhoto, btnQr, btnRec, btnSettings, btnWatch, dot, flash, ivNetfront,
          ivSideZoom, llPvOverlay, mainRow, preview, previewFrame, state, statusBox, timer, topBar,
          tvCamBadge, tvJudgeZoom, tvPvGame, tvPvNext, tvPvPlayersA, tvPvPlayersB, tvPvScoreA,
          tvPvScoreB, tvPvSideA, tvPvSideB, tvPvVs, tvSideTip, txtScore);
    }
    // Resources.getResourceName turns the numeric id into its package:type/entry name, so the
    // message names the missing view rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never hold a binding with an absent view,
    // so the non-null fields can be read without checks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
