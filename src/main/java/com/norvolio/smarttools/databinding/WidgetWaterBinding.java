/*
 * Binds the views of the widget_water layout to typed fields. The inflate methods inflate the
 * layout, attach it to a parent if asked, and then pass the result to bind. bind looks up each
 * required child by ID and hands them all to the private constructor. The root LinearLayout serves
 * both as getRoot's value and as waterRoot. If any child is missing, bind throws instead of
 * returning a partly filled object.
 */
package com.norvolio.smarttools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvolio.smarttools.R;

public final class WidgetWaterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView waterAdd;

  @NonNull
  public final LinearLayout waterHeader;

  @NonNull
  public final ImageView waterIcon;

  @NonNull
  public final TextView waterName;

  @NonNull
  public final ProgressBar waterProgress;

  @NonNull
  public final ProgressBar waterProgressDark;

  /**
   * The same object as rootView, taken from the root rather than looked up as a child.
   */
  @NonNull
  public final LinearLayout waterRoot;

  @NonNull
  public final TextView waterSub;

  @NonNull
  public final TextView waterSubBtn;

  private WidgetWaterBinding(@NonNull LinearLayout rootView, @NonNull TextView waterAdd,
      @NonNull LinearLayout waterHeader, @NonNull ImageView waterIcon,
      @NonNull TextView waterName, @NonNull ProgressBar waterProgress,
      @NonNull ProgressBar waterProgressDark, @NonNull LinearLayout waterRoot,
      @NonNull TextView waterSub, @NonNull TextView waterSubBtn) {
    this.rootView = rootView;
    this.waterAdd = waterAdd;
    this.waterHeader = waterHeader;
    this.waterIcon = waterIcon;
    this.waterName = waterName;
    this.waterProgress = waterProgress;
    this.waterProgressDark = waterProgressDark;
    this.waterRoot = waterRoot;
    this.waterSub = waterSub;
    this.waterSubBtn = waterSubBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetWaterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is returned detached, and its layout parameters are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetWaterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view itself. The parent only supplies layout parameters, and
    // adding the view is done explicitly below, so a null parent with attachToParent true fails at
    // addView.
    View root = inflater.inflate(R.layout.widget_water, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetWaterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path below. Because id is
    // updated before every lookup, it still holds the ID that failed, so the message names that
    // view.
    missingId: {
      id = R.id.water_add;
      TextView waterAdd = ViewBindings.findChildViewById(rootView, id);
      if (waterAdd == null) {
        break missingId;
      }

      id = R.id.water_header;
      LinearLayout waterHeader = ViewBindings.findChildViewById(rootView, id);
      if (waterHeader == null) {
        break missingId;
      }

      id = R.id.water_icon;
      ImageView waterIcon = ViewBindings.findChildViewById(rootView, id);
      if (waterIcon == null) {
        break missingId;
      }

      id = R.id.water_name;
      TextView waterName = ViewBindings.findChildViewById(rootView, id);
      if (waterName == null) {
        break missingId;
      }

      id = R.id.water_progress;
      ProgressBar waterProgress = ViewBindings.findChildViewById(rootView, id);
      if (waterProgress == null) {
        break missingId;
      }

      id = R.id.water_progress_dark;
      ProgressBar waterProgressDark = ViewBindings.findChildViewById(rootView, id);
      if (waterProgressDark == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so bind throws ClassCastException when given a
      // view that is not a LinearLayout.
      LinearLayout waterRoot = (LinearLayout) rootView;

      id = R.id.water_sub;
      TextView waterSub = ViewBindings.findChildViewById(rootView, id);
      if (waterSub == null) {
        break missingId;
      }

      id = R.id.water_sub_btn;
      TextView waterSubBtn = ViewBindings.findChildViewById(rootView, id);
      if (waterSubBtn == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as waterRoot, which keeps the two
      // fields the same object.
      return new WidgetWaterBinding((LinearLayout) rootView, waterAdd, waterHeader, waterIcon,
          waterName, waterProgress, waterProgressDark, waterRoot, waterSub, waterSubBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
