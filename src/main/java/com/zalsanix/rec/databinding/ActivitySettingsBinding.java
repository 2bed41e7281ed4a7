/*
 * Holds direct references to the views of the activity_settings layout, so callers reach them as
 * fields instead of looking up ids again and again. An instance comes from either inflate method,
 * which inflates the layout and hands the root to bind, or from calling bind on a view tree that
 * already exists. bind looks up the 31 child views by id in a fixed order and builds the binding
 * only when every one is found. Otherwise it throws, naming the first id it could not find. The
 * root must be a ScrollView.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The layout's top view, private and reached only through getRoot. bind casts the view it is
   * given to ScrollView, so a root of any other type fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field here is final and set once in the constructor. bind reaches the
   * constructor only after every lookup returned non-null, so no field of a built binding is null.
   */
  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnBurnNetfront;

  @NonNull
  public final Button btnCosBackup;

  @NonNull
  public final Button btnDouyinPortrait;

  @NonNull
  public final Button btnDouyinPush;

  @NonNull
  public final Button btnDouyinUrl;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnExportLog;

  @NonNull
  public final Button btnOpenDir;

  @NonNull
  public final Button btnPickVenue;

  @NonNull
  public final Button btnSearchRecv;

  @NonNull
  public final Button btnStreamHost;

  @NonNull
  public final Button btnStreamNo;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final TextView hint;

  @NonNull
  public final TextView path;

  @NonNull
  public final LinearLayout rowCam;

  @NonNull
  public final LinearLayout rowCamWrap;

  @NonNull
  public final LinearLayout rowDouyinWrap;

  @NonNull
  public final LinearLayout rowMode;

  @NonNull
  public final LinearLayout rowSideRes;

  @NonNull
  public final LinearLayout rowSideResWrap;

  @NonNull
  public final Spinner spinnerCourt;

  @NonNull
  public final TextView txtCamHint;

  @NonNull
  public final TextView txtCosBackup;

  @NonNull
  public final TextView txtDouyinUrl;

  @NonNull
  public final TextView txtRecv;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtStreamHost;

  @NonNull
  public final TextView txtStreamNo;

  @NonNull
  public final TextView txtVenue;

  /**
   * Private, so every instance comes through bind. The parameters arrive in the same order bind
   * looks the views up, and each is stored as given with no further checks.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull Button btnBurnNetfront, @NonNull Button btnCosBackup,
      @NonNull Button btnDouyinPortrait, @NonNull Button btnDouyinPush,
      @NonNull Button btnDouyinUrl, @NonNull Button btnExit, @NonNull Button btnExportLog,
      @NonNull Button btnOpenDir, @NonNull Button btnPickVenue, @NonNull Button btnSearchRecv,
      @NonNull Button btnStreamHost, @NonNull Button btnStreamNo, @NonNull Button btnUpdate,
      @NonNull TextView hint, @NonNull TextView path, @NonNull LinearLayout rowCam,
      @NonNull LinearLayout rowCamWrap, @NonNull LinearLayout rowDouyinWrap,
      @NonNull LinearLayout rowMode, @NonNull LinearLayout rowSideRes,
      @NonNull LinearLayout rowSideResWrap, @NonNull Spinner spinnerCourt,
      @NonNull TextView txtCamHint, @NonNull TextView txtCosBackup, @NonNull TextView txtDouyinUrl,
      @NonNull TextView txtRecv, @NonNull TextView txtStatus, @NonNull TextView txtStreamHost,
      @NonNull TextView txtStreamNo, @NonNull TextView txtVenue) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBurnNetfront = btnBurnNetfront;
    this.btnCosBackup = btnCosBackup;
    this.btnDouyinPortrait = btnDouyinPortrait;
    this.btnDouyinPush = btnDouyinPush;
    this.btnDouyinUrl = btnDouyinUrl;
    this.btnExit = btnExit;
    this.btnExportLog = btnExportLog;
    this.btnOpenDir = btnOpenDir;
    this.btnPickVenue = btnPickVenue;
    this.btnSearchRecv = btnSearchRecv;
    this.btnStreamHost = btnStreamHost;
    this.btnStreamNo = btnStreamNo;
    this.btnUpdate = btnUpdate;
    this.hint = hint;
    this.path = path;
    this.rowCam = rowCam;
    this.rowCamWrap = rowCamWrap;
    this.rowDouyinWrap = rowDouyinWrap;
    this.rowMode = rowMode;
    this.rowSideRes = rowSideRes;
    this.rowSideResWrap = rowSideResWrap;
    this.spinnerCourt = spinnerCourt;
    this.txtCamHint = txtCamHint;
    this.txtCosBackup = txtCosBackup;
    this.txtDouyinUrl = txtDouyinUrl;
    this.txtRecv = txtRecv;
    this.txtStatus = txtStatus;
    this.txtStreamHost = txtStreamHost;
    this.txtStreamNo = txtStreamNo;
    this.txtVenue = txtVenue;
  }

  /**
   * Returns the ScrollView root held since construction, the same object on every call.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. With a null parent the inflater has nothing to build the root's
   * layout params from, so layout attributes on the root are not applied, and nothing is attached.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's layout params from it.
    // attachToRoot is always false here, so attaching, when asked for, happens only through
    // addView below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does the id lookups, so a layout that lacks an expected view fails here, not during
    // inflation. When attachToParent was true, the root is already inside parent by the time bind
    // throws.
    return bind(root);
  }

  /**
   * Works on any view tree shaped like activity_settings, not only one just inflated. Each call
   * returns a new binding, so two calls on the same tree give two bindings over the same views.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // Labeled block: any lookup that returns null breaks out past the return below, leaving id set
    // to the id just tried. Only the first missing view is reported. With both btnBack and
    // txtVenue missing, id is R.id.btnBack at the break and the message names btnBack alone.
    missingId: {
      // Lookups run in field order, and once an earlier view is missing no later view is searched
      // for.
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBurnNetfront;
      Button btnBurnNetfront = ViewBindings.findChildViewById(rootView, id);
      if (btnBurnNetfront == null) {
        break missingId;
      }

      id = R.id.btnCosBackup;
      Button btnCosBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnCosBackup == null) {
        break missingId;
      }

      id = R.id.btnDouyinPortrait;
      Button btnDouyinPortrait = ViewBindings.findChildViewById(rootView, id);
      if (btnDouyinPortrait == null) {
        break missingId;
      }

      id = R.id.btnDouyinPush;
      Button btnDouyinPush = ViewBindings.findChildViewById(rootView, id);
      if (btnDouyinPush == null) {
        break missingId;
      }

      id = R.id.btnDouyinUrl;
      Button btnDouyinUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnDouyinUrl == null) {
        break missingId;
      }

      id = R.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnExportLog;
      Button btnExportLog = ViewBindings.findChildViewById(rootView, id);
      if (btnExportLog == null) {
        break missingId;
      }

      id = R.id.btnOpenDir;
      Button btnOpenDir = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDir == null) {
        break missingId;
      }

      id = R.id.btnPickVenue;
      Button btnPickVenue = ViewBindings.findChildViewById(rootView, id);
      if (btnPickVenue == null) {
        break missingId;
      }

      id = R.id.btnSearchRecv;
      Button btnSearchRecv = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchRecv == null) {
        break missingId;
      }

      id = R.id.btnStreamHost;
      Button btnStreamHost = ViewBindings.findChildViewById(rootView, id);
      if (btnStreamHost == null) {
        break missingId;
      }

      id = R.id.btnStreamNo;
      Button btnStreamNo = ViewBindings.findChildViewById(rootView, id);
      if (btnStreamNo == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.path;
      TextView path = ViewBindings.findChildViewById(rootView, id);
      if (path == null) {
        break missingId;
      }

      id = R.id.rowCam;
      LinearLayout rowCam = ViewBindings.findChildViewById(rootView, id);
      if (rowCam == null) {
        break missingId;
      }

      id = R.id.rowCamWrap;
      LinearLayout rowCamWrap = ViewBindings.findChildViewById(rootView, id);
      if (rowCamWrap == null) {
        break missingId;
      }

      id = R.id.rowDouyinWrap;
      LinearLayout rowDouyinWrap = ViewBindings.findChildViewById(rootView, id);
      if (rowDouyinWrap == null) {
        break missingId;
      }

      id = R.id.rowMode;
      LinearLayout rowMode = ViewBindings.findChildViewById(rootView, id);
      if (rowMode == null) {
        break missingId;
      }

      id = R.id.rowSideRes;
      LinearLayout rowSideRes = ViewBindings.findChildViewById(rootView, id);
      if (rowSideRes == null) {
        break missingId;
      }

      id = R.id.rowSideResWrap;
      LinearLayout rowSideResWrap = ViewBindings.findChildViewById(rootView, id);
      if (rowSideResWrap == null) {
        break missingId;
      }

      // findChildViewById is generic, so the result is cast to Spinner at this assignment. A view
      // of another class with this id fails here with ClassCastException instead of taking the
      // missing-id path.
      id = R.id.spinnerCourt;
      Spinner spinnerCourt = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCourt == null) {
        break missingId;
      }

      id = R.id.txtCamHint;
      TextView txtCamHint = ViewBindings.findChildViewById(rootView, id);
      if (txtCamHint == null) {
        break missingId;
      }

      id = R.id.txtCosBackup;
      TextView txtCosBackup = ViewBindings.findChildViewById(rootView, id);
      if (txtCosBackup == null) {
        break missingId;
      }

      id = R.id.txtDouyinUrl;
      TextView txtDouyinUrl = ViewBindings.findChildViewById(rootView, id);
      if (txtDouyinUrl == null) {
        break missingId;
      }

      id = R.id.txtRecv;
      TextView txtRecv = ViewBindings.findChildViewById(rootView, id);
      if (txtRecv == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txtStreamHost;
      TextView txtStreamHost = ViewBindings.findChildViewById(rootView, id);
      if (txtStreamHost == null) {
        break missingId;
      }

      id = R.id.txtStreamNo;
      TextView txtStreamNo = ViewBindings.findChildViewById(rootView, id);
      if (txtStreamNo == null) {
        break missingId;
      }

      id = R.id.txtVenue;
      TextView txtVenue = ViewBindings.findChildViewById(rootView, id);
      if (txtVenue == null) {
        break missingId;
      }

      // Reached only when all 31 lookups succeeded. The cast requires the view passed to bind to
      // be a ScrollView, matching the rootView field.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBack, btnBurnNetfront,
          btnCosBackup, btnDouyinPortrait, btnDouyinPush, btnDouyinUrl, btnExit, btnExportLog,
          btnOpenDir, btnPickVenue, btnSearchRecv, btnStreamHost, btnStreamNo, btnUpdate, hint,
          path, rowCam, rowCamWrap, rowDouyinWrap, rowMode, rowSideRes, rowSideResWrap, spinnerCourt,
          txtCamHint, txtCosBackup, txtDouyinUrl, txtRecv, txtStatus, txtStreamHost, txtStreamNo,
          txtVenue);
    }
    // getResourceName gives the full "package:type/name" form, so the message names the exact
    // view, for example "com.zalsanix.rec:id/btnUpdate".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning a binding with null fields, keeps the @NonNull promise
    // on every public view field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
