/*
 * Binds the live-watch screen's views to typed fields. inflate loads R.layout.activity_live_watch,
 * whose root must be a FrameLayout, and passes it to bind. bind resolves three buttons, two text
 * inputs, a Media3 PlayerView and a status TextView by id, then hands them to the private
 * constructor. If any child is absent, no binding is built and a NullPointerException names the
 * first missing id.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

/**
 * Instances exist only through bind, so every public field refers to a view that was actually
 * found.
 */
public final class ActivityLiveWatchBinding implements ViewBinding {
        @NonNull
        private final FrameLayout rootView;
        @NonNull
        public final Button btnClose;
        @NonNull
        public final Button btnScan;
        @NonNull
        public final Button btnWatch;
        @NonNull
        public final EditText edtDate;
        @NonNull
        public final EditText edtDev;
        /**
         * A non-null value here only means the view exists; this class never attaches a player to
         * it.
         */
        @NonNull
        public final PlayerView playerView;
        @NonNull
        public final TextView statusText;

        /**
         * Just assigns the references; null checks have already been done in bind.
         */
        private ActivityLiveWatchBinding(@NonNull FrameLayout rootView, @NonNull Button btnClose,
                    @NonNull Button btnScan, @NonNull Button btnWatch, @NonNull EditText edtDate,
                    @NonNull EditText edtDev, @NonNull PlayerView playerView, @NonNull TextView statusText) {
                this.rootView = rootView;
                this.btnClose = btnClose;
                this.btnScan = btnScan;
                this.btnWatch = btnWatch;
                this.edtDate = edtDate;
                this.edtDev = edtDev;
                this.playerView = playerView;
                this.statusText = statusText;
        }

        @Override
        @NonNull
        public FrameLayout getRoot() {
                return rootView;
        }

        /**
         * Without a parent, the root gets no parent layout params and stays detached.
         */
        @NonNull
        public static ActivityLiveWatchBinding inflate(@NonNull LayoutInflater inflater) {
                return inflate(inflater, null, false);
        }

        /**
         * Passing parent with attachToRoot false still lets LayoutInflater size the root from the
         * parent; the view is attached manually only when attachToParent is true, and then parent
         * must be non-null.
         */
        @NonNull
        public static ActivityLiveWatchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                    boolean attachToParent) {
                View root = inflater.inflate(R.layout.activity_live_watch, parent, false);
                if (attachToParent) {
                        parent.addView(root);
                }
                return bind(root);
        }

        /**
         * Can bind an already inflated view as well; the search covers the descendants of
         * rootView, and a null result means the id is absent.
         */
        @NonNull
        public static ActivityLiveWatchBinding bind(@NonNull View rootView) {
                // Looks up each required child; the id of the first missing one is reported.
                int id;
                // Each break leaves id set to the lookup that failed; for example, if only edtDev
                // is missing, id ends as R.id.edtDev and playerView and statusText are never
                // searched.
                missingId: {
                        id = R.id.btnClose;
                        Button btnClose = ViewBindings.findChildViewById(rootView, id);
                        if (btnClose == null) {
                                break missingId;
                        }

                        id = R.id.btnScan;
                        Button btnScan = ViewBindings.findChildViewById(rootView, id);
                        if (btnScan == null) {
                                break missingId;
                        }

                        id = R.id.btnWatch;
                        Button btnWatch = ViewBindings.findChildViewById(rootView, id);
                        if (btnWatch == null) {
                                break missingId;
                        }

                        id = R.id.edtDate;
                        EditText edtDate = ViewBindings.findChildViewById(rootView, id);
                        if (edtDate == null) {
                                break missingId;
                        }

                        id = R.id.edtDev;
                        EditText edtDev = ViewBindings.findChildViewById(rootView, id);
                        if (edtDev == null) {
                                break missingId;
                        }

                        id = R.id.playerView;
                        PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
                        if (playerView == null) {
                                break missingId;
                        }

                        id = R.id.statusText;
                        TextView statusText = ViewBindings.findChildViewById(rootView, id);
                        if (statusText == null) {
                                break missingId;
                        }

                        // Reached only after all seven lookups succeed; the cast throws
                        // ClassCastException if the root is not a FrameLayout.
                        return new ActivityLiveWatchBinding((FrameLayout) rootView, btnClose, btnScan, btnWatch,
                                edtDate, edtDev, playerView, statusText);
                }
                // The numeric id is converted to its resource name so the exception message shows
                // which child is missing.
                String missingId = rootView.getResources().getResourceName(id);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
}
