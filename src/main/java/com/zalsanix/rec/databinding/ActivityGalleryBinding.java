/*
 * Binds the gallery screen's views to typed fields. inflate loads R.layout.activity_gallery and
 * hands the new root to bind. bind can also be called directly on a view that already exists. It
 * finds each child by id, then passes all of them to the private constructor. Every field is set
 * once in that constructor and never reassigned, so a caller can hold these references for as long
 * as it keeps the binding.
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

/**
 * Holds one final reference per bound child plus the root; instances come only from bind, because
 * the constructor is private.
 */
public final class ActivityGalleryBinding implements ViewBinding {
        /**
         * The root is kept private and exposed through getRoot; it is typed LinearLayout because
         * bind casts the view it receives to that class.
         */
        @NonNull
        private final LinearLayout rootView;
        @NonNull
        public final Button btnBack;
        @NonNull
        public final Button btnDeleteSel;
        @NonNull
        public final Button btnSelAll;
        @NonNull
        public final Button btnSelect;
        @NonNull
        public final Button btnUploadPc;
        @NonNull
        public final TextView empty;
        /**
         * Like every public field here, this list is non-null in practice, because bind never
         * reaches the constructor when any lookup returned null.
         */
        @NonNull
        public final RecyclerView list;
        @NonNull
        public final TextView selCount;
        @NonNull
        public final LinearLayout selectBar;
        @NonNull
        public final Button tabAll;
        @NonNull
        public final Button tabPhoto;
        @NonNull
        public final Button tabVideo;
        @NonNull
        public final TextView title;

        /**
         * Only stores the references; all null checking has already happened in bind, which is the
         * sole caller.
         */
        private ActivityGalleryBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
                    @NonNull Button btnDeleteSel, @NonNull Button btnSelAll, @NonNull Button btnSelect,
                    @NonNull Button btnUploadPc, @NonNull TextView empty, @NonNull RecyclerView list,
                    @NonNull TextView selCount, @NonNull LinearLayout selectBar, @NonNull Button tabAll,
                    @NonNull Button tabPhoto, @NonNull Button tabVideo, @NonNull TextView title) {
                this.rootView = rootView;
                this.btnBack = btnBack;
                this.btnDeleteSel = btnDeleteSel;
                this.btnSelAll = btnSelAll;
                this.btnSelect = btnSelect;
                this.btnUploadPc = btnUploadPc;
                this.empty = empty;
                this.list = list;
                this.selCount = selCount;
                this.selectBar = selectBar;
                this.tabAll = tabAll;
                this.tabPhoto = tabPhoto;
                this.tabVideo = tabVideo;
                this.title = title;
        }

        /**
         * Returns the same view bind received, narrowed to LinearLayout through the covariant
         * return type.
         */
        @Override
        @NonNull
        public LinearLayout getRoot() {
                return rootView;
        }

        /**
         * With no parent, the root gets no parent-derived layout params and is not attached
         * anywhere.
         */
        @NonNull
        public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
                return inflate(inflater, null, false);
        }

        /**
         * With attachToParent true, parent must be non-null, or addView throws
         * NullPointerException.
         */
        @NonNull
        public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                    boolean attachToParent) {
                // The parent is passed while attachToRoot is false, so LayoutInflater builds
                // layout params from the parent without adding the view yet.
                View root = inflater.inflate(R.layout.activity_gallery, parent, false);
                if (attachToParent) {
                        // Adding the view here rather than through inflate means the root is added
                        // only when attachToParent is true.
                        parent.addView(root);
                }
                return bind(root);
        }

        /**
         * Accepts any view whose subtree holds all thirteen ids; ViewBindings.findChildViewById
         * searches the descendants of rootView and returns null when an id has no match.
         */
        @NonNull
        public static ActivityGalleryBinding bind(@NonNull View rootView) {
                // Looks up each required child; the id of the first missing one is reported.
                int id;
                // The labeled block is a single failure exit: each failed lookup breaks out with
                // id still holding the id just tried, which skips the constructor call.
                missingId: {
                        // Lookups run in this fixed order. For example, if btnBack is found but
                        // btnDeleteSel is not, id was last set to R.id.btnDeleteSel, so the
                        // message names btnDeleteSel and no later id is looked up.
                        id = R.id.btnBack;
                        Button btnBack = ViewBindings.findChildViewById(rootView, id);
                        if (btnBack == null) {
                                break missingId;
                        }

                        id = R.id.btnDeleteSel;
                        Button btnDeleteSel = ViewBindings.findChildViewById(rootView, id);
                        if (btnDeleteSel == null) {
                                break missingId;
                        }

                        id = R.id.btnSelAll;
                        Button btnSelAll = ViewBindings.findChildViewById(rootView, id);
                        if (btnSelAll == null) {
                                break missingId;
                        }

                        id = R.id.btnSelect;
                        Button btnSelect = ViewBindings.findChildViewById(rootView, id);
                        if (btnSelect == null) {
                                break missingId;
                        }

                        id = R.id.btnUploadPc;
                        Button btnUploadPc = ViewBindings.findChildViewById(rootView, id);
                        if (btnUploadPc == null) {
                                break missingId;
                        }

                        id = R.id.empty;
                        TextView empty = ViewBindings.findChildViewById(rootView, id);
                        if (empty == null) {
                                break missingId;
                        }

                        id = R.id.list;
                        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
                        if (list == null) {
                                break missingId;
                        }

                        id = R.id.selCount;
                        TextView selCount = ViewBindings.findChildViewById(rootView, id);
                        if (selCount == null) {
                                break missingId;
                        }

                        id = R.id.selectBar;
                        LinearLayout selectBar = ViewBindings.findChildViewById(rootView, id);
                        if (selectBar == null) {
                                break missingId;
                        }

                        id = R.id.tabAll;
                        Button tabAll = ViewBindings.findChildViewById(rootView, id);
                        if (tabAll == null) {
                                break missingId;
                        }

                        id = R.id.tabPhoto;
                        Button tabPhoto = ViewBindings.findChildViewById(rootView, id);
                        if (tabPhoto == null) {
                                break missingId;
                        }

                        id = R.id.tabVideo;
                        Button tabVideo = ViewBindings.findChildViewById(rootView, id);
                        if (tabVideo == null) {
                                break missingId;
                        }

                        id = R.id.title;
                        TextView title = ViewBindings.findChildViewById(rootView, id);
                        if (title == null) {
                                break missingId;
                        }

                        // Reached only when all thirteen lookups succeeded; the cast throws
                        // ClassCastException if rootView is not a LinearLayout.
                        return new ActivityGalleryBinding((LinearLayout) rootView, btnBack, btnDeleteSel,
                                btnSelAll, btnSelect, btnUploadPc, empty, list, selCount, selectBar, tabAll, tabPhoto,
                                tabVideo, title);
                }
                // getResourceName turns the numeric id into its package:type/name form, so the
                // message is readable.
                String missingId = rootView.getResources().getResourceName(id);
                // A missing child therefore fails at bind time instead of surfacing later as a
                // null field.
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
}
