/*
 * Holds the views of one inflated tool-screen frame. Both inflate overloads build the tree and
 * hand it to bind, which looks each required child up by id and reports the first one it cannot
 * find. The references are final and taken once at bind time, so views added or swapped into the
 * tree later are not reflected here.
 */
package com.norvolio.smarttools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvolio.smarttools.R;

/**
 * Typed references to the views of the activity_tool layout, the frame of every tool screen;
 * bind either returns all of them non-null or throws, so callers never null-check the fields.
 */
public final class ActivityToolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adSlot;

  @NonNull
  public final LinearLayout appBar;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnFav;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView toolTitle;

  /**
   * Private, so bind is the only source of instances; rootView and root receive the same
   * LinearLayout object.
   */
  private ActivityToolBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout adSlot,
      @NonNull LinearLayout appBar, @NonNull ImageButton btnBack, @NonNull ImageButton btnFav,
      @NonNull LinearLayout content, @NonNull LinearLayout root, @NonNull ScrollView scroll,
      @NonNull TextView toolTitle) {
    this.rootView = rootView;
    this.adSlot = adSlot;
    this.appBar = appBar;
    this.btnBack = btnBack;
    this.btnFav = btnFav;
    this.content = content;
    this.root = root;
    this.scroll = scroll;
    this.toolTitle = toolTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityToolBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater drops the layout_* attributes of the layout's root view, and
    // the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching still lets the inflater build layout params for that
    // parent's type; the addView below does the attaching. A true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_tool, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityToolBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so breaking out of this block leaves id on the
    // first missing view, in field order. For example, if btnBack is absent, the message names
    // btnBack, and btnFav, content, scroll and toolTitle are never searched.
    missingId: {
      id = R.id.adSlot;
      FrameLayout adSlot = ViewBindings.findChildViewById(rootView, id);
      if (adSlot == null) {
        break missingId;
      }

      id = R.id.appBar;
      LinearLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFav;
      ImageButton btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The root itself serves as root with no lookup, so a root that is not a LinearLayout
      // fails here with ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.toolTitle;
      TextView toolTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolTitle == null) {
        break missingId;
      }

      // Reached only when every lookup found its view.
      return new ActivityToolBinding((LinearLayout) rootView, adSlot, appBar, btnBack, btnFav,
          content, root, scroll, toolTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as this exception, carrying the full resource name from
    // getResourceName, rather than as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
