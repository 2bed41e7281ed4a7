/*
 * Stand-in for androidx.viewbinding:viewbinding's ViewBinding, which no registry here serves.
 * Only what the generated bindings in com.zalsanix.rec.databinding use.
 */
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

/** A generated binding: the root view of the layout it was inflated from. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
