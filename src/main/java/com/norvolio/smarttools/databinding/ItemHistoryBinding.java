/*
 * Binds one History entry row. inflate builds the row and hands it to bind, which fills the
 * detail, icon, time and toolName references or throws naming the first id that is missing.
 */
package com.norvolio.smarttools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvolio.smarttools.R;

/**
 * Typed references to the views of the item_history layout, one History entry;
 * bind either returns all of them non-null or throws, so callers never null-check the fields.
 */
public final class ItemHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detail;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView toolName;

  /**
   * Only bind calls this, so each field holds a view that was actually found.
   */
  private ItemHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView detail,
      @NonNull ImageView icon,
      @NonNull TextView time,
      @NonNull TextView toolName) {
    this.rootView = rootView;
    this.detail = detail;
    this.icon = icon;
    this.time = time;
    this.toolName = toolName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the row stays detached, and the layout_* attributes on its root view are
    // ignored.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params; the row joins it through
    // addView, and only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run detail, icon, time, toolName, and id is updated before each one. For example, if
    // time is missing, id is left at R.id.time and toolName is not searched.
    missingId: {
      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.toolName;
      TextView toolName = ViewBindings.findChildViewById(rootView, id);
      if (toolName == null) {
        break missingId;
      }

      // The root itself is cast rather than looked up; a non-LinearLayout root fails here with
      // ClassCastException.
      return new ItemHistoryBinding((LinearLayout) rootView, detail, icon, time, toolName);
    }
    // getResourceName turns the int id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
