/*
 * Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the interface that
 * generated bindings such as ActivityMainBinding implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
