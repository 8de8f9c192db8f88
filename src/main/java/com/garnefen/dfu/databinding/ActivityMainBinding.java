/*
 * Binds the views of the activity_main layout to typed, non-null fields so callers can use them
 * without their own lookups. Either inflate method builds the layout and hands its root to bind,
 * which looks up each required child by id in a fixed order and stops at the first one that is
 * absent. If every child is found, bind passes the root and all children to the private
 * constructor, which stores them in final fields. If one is absent, bind throws a
 * NullPointerException naming that id. A finished binding does not change afterwards.
 */
package com.garnefen.dfu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.garnefen.dfu.R;

/**
 * Holds one final reference per required view, so code that uses the layout reads fields instead
 * of repeating id lookups and casts.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root of the inflated layout, returned by getRoot; bind stores the same object here and in
   * scrollRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnAction;

  @NonNull
  public final MaterialButton btnAdvanced;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnCopyLog;

  @NonNull
  public final MaterialButton btnEnterDfu;

  @NonNull
  public final MaterialButton btnGetInfo;

  @NonNull
  public final MaterialButton btnLeaveDfu;

  @NonNull
  public final MaterialButton btnProgram;

  @NonNull
  public final MaterialButton btnSelectFile;

  @NonNull
  public final MaterialButton btnVerify;

  @NonNull
  public final MaterialCardView cardDevice;

  @NonNull
  public final MaterialCardView cardProgress;

  @NonNull
  public final MaterialCardView cardUpdate;

  @NonNull
  public final View dotStatus;

  @NonNull
  public final ImageView ivResultIcon;

  @NonNull
  public final LinearLayout layoutAdvanced;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutResult;

  @NonNull
  public final LinearLayout layoutRoot;

  @NonNull
  public final LinearLayout layoutSteps;

  @NonNull
  public final LinearLayout layoutVersions;

  @NonNull
  public final LinearLayout layoutWarning;

  @NonNull
  public final LottieAnimationView lottieChecking;

  @NonNull
  public final LottieAnimationView lottieUsb;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final ScrollView scrollLog;

  /**
   * Not found by id like the other fields: bind casts the root itself, so this and getRoot() are
   * always the same object.
   */
  @NonNull
  public final NestedScrollView scrollRoot;

  @NonNull
  public final TextView stepDot1;

  @NonNull
  public final TextView stepDot2;

  @NonNull
  public final TextView stepDot3;

  @NonNull
  public final TextView stepDot4;

  @NonNull
  public final View stepLine1;

  @NonNull
  public final View stepLine2;

  @NonNull
  public final View stepLine3;

  @NonNull
  public final TextView tvCurrentVersion;

  @NonNull
  public final TextView tvDeviceDetails;

  @NonNull
  public final TextView tvDeviceStatus;

  @NonNull
  public final TextView tvLatestVersion;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvProgressDetail;

  @NonNull
  public final TextView tvProgressLabel;

  @NonNull
  public final TextView tvResultMessage;

  @NonNull
  public final TextView tvResultTitle;

  @NonNull
  public final TextView tvUpdateInfo;

  /**
   * Private, so bind is the only way to get an instance, and every field it receives has already
   * been checked for null. The arguments are positional and many share a type, so a change in
   * their order here or in bind's call would still compile but bind views to the wrong fields.
   */
  private ActivityMainBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnAction,
      @NonNull MaterialButton btnAdvanced, @NonNull MaterialButton btnClearLog,
      @NonNull MaterialButton btnCopyLog, @NonNull MaterialButton btnEnterDfu,
      @NonNull MaterialButton btnGetInfo, @NonNull MaterialButton btnLeaveDfu,
      @NonNull MaterialButton btnProgram, @NonNull MaterialButton btnSelectFile,
      @NonNull MaterialButton btnVerify, @NonNull MaterialCardView cardDevice,
      @NonNull MaterialCardView cardProgress, @NonNull MaterialCardView cardUpdate,
      @NonNull View dotStatus, @NonNull ImageView ivResultIcon,
      @NonNull LinearLayout layoutAdvanced, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutResult, @NonNull LinearLayout layoutRoot,
      @NonNull LinearLayout layoutSteps, @NonNull LinearLayout layoutVersions,
      @NonNull LinearLayout layoutWarning, @NonNull LottieAnimationView lottieChecking,
      @NonNull LottieAnimationView lottieUsb, @NonNull LinearProgressIndicator progressBar,
      @NonNull ScrollView scrollLog, @NonNull NestedScrollView scrollRoot,
      @NonNull TextView stepDot1, @NonNull TextView stepDot2, @NonNull TextView stepDot3,
      @NonNull TextView stepDot4, @NonNull View stepLine1, @NonNull View stepLine2,
      @NonNull View stepLine3, @NonNull TextView tvCurrentVersion,
      @NonNull TextView tvDeviceDetails, @NonNull TextView tvDeviceStatus,
      @NonNull TextView tvLatestVersion, @NonNull TextView tvLog,
      @NonNull TextView tvProgressDetail, @NonNull TextView tvProgressLabel,
      @NonNull TextView tvResultMessage, @NonNull TextView tvResultTitle,
      @NonNull TextView tvUpdateInfo) {
    // Fields are final and set once here, so a binding cannot be pointed at other views later;
    // binding a new layout means building a new instance.
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnAdvanced = btnAdvanced;
    this.btnClearLog = btnClearLog;
    this.btnCopyLog = btnCopyLog;
    this.btnEnterDfu = btnEnterDfu;
    this.btnGetInfo = btnGetInfo;
    this.btnLeaveDfu = btnLeaveDfu;
    this.btnProgram = btnProgram;
    this.btnSelectFile = btnSelectFile;
    this.btnVerify = btnVerify;
    this.cardDevice = cardDevice;
    this.cardProgress = cardProgress;
    this.cardUpdate = cardUpdate;
    this.dotStatus = dotStatus;
    this.ivResultIcon = ivResultIcon;
    this.layoutAdvanced = layoutAdvanced;
    this.layoutHeader = layoutHeader;
    this.layoutResult = layoutResult;
    this.layoutRoot = layoutRoot;
    this.layoutSteps = layoutSteps;
    this.layoutVersions = layoutVersions;
    this.layoutWarning = layoutWarning;
    this.lottieChecking = lottieChecking;
    this.lottieUsb = lottieUsb;
    this.progressBar = progressBar;
    this.scrollLog = scrollLog;
    this.scrollRoot = scrollRoot;
    this.stepDot1 = stepDot1;
    this.stepDot2 = stepDot2;
    this.stepDot3 = stepDot3;
    this.stepDot4 = stepDot4;
    this.stepLine1 = stepLine1;
    this.stepLine2 = stepLine2;
    this.stepLine3 = stepLine3;
    this.tvCurrentVersion = tvCurrentVersion;
    this.tvDeviceDetails = tvDeviceDetails;
    this.tvDeviceStatus = tvDeviceStatus;
    this.tvLatestVersion = tvLatestVersion;
    this.tvLog = tvLog;
    this.tvProgressDetail = tvProgressDetail;
    this.tvProgressLabel = tvProgressLabel;
    this.tvResultMessage = tvResultMessage;
    this.tvResultTitle = tvResultTitle;
    this.tvUpdateInfo = tvUpdateInfo;
  }

  /**
   * Gives the activity the view to show, typically through setContentView, with no lookup done
   * here.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root comes back detached and the caller
   * must add it to a window or container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and, on request, attaches it to parent before binding its children.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // parent, which bind needs. Passing parent still lets the inflater create layout params for
    // the root that suit that container.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflating. When attachToParent is true, parent must not be
    // null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attaching, so a missing child id causes a throw even though the
    // root was already added to parent.
    return bind(root);
  }

  /**
   * Accepts any already-inflated root, for example one the framework built itself. The root must
   * be a NestedScrollView; otherwise the casts further down throw ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets each failed lookup jump straight to the error code at its end, and
    // only a full pass reaches the return. id always keeps the last id tried, so after a break it
    // names the view that was not found.
    missingId: {
      // id is set before each lookup, not after, so the error message refers to the view whose
      // lookup just failed.
      id = R.id.btnAction;
      // findChildViewById returns null when the root has no descendant with this id. Its generic
      // result is cast at this assignment, so a view of another class under this id would throw
      // ClassCastException here.
      MaterialButton btnAction = ViewBindings.findChildViewById(rootView, id);
      // Lookups run in a fixed order and stop at the first miss. If btnAdvanced and tvLog were
      // both absent, the break happens at btnAdvanced, and tvLog is never looked up or reported.
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnAdvanced;
      MaterialButton btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      MaterialButton btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnEnterDfu;
      MaterialButton btnEnterDfu = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterDfu == null) {
        break missingId;
      }

      id = R.id.btnGetInfo;
      MaterialButton btnGetInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnGetInfo == null) {
        break missingId;
      }

      id = R.id.btnLeaveDfu;
      MaterialButton btnLeaveDfu = ViewBindings.findChildViewById(rootView, id);
      if (btnLeaveDfu == null) {
        break missingId;
      }

      id = R.id.btnProgram;
      MaterialButton btnProgram = ViewBindings.findChildViewById(rootView, id);
      if (btnProgram == null) {
        break missingId;
      }

      id = R.id.btnSelectFile;
      MaterialButton btnSelectFile = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectFile == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.cardDevice;
      MaterialCardView cardDevice = ViewBindings.findChildViewById(rootView, id);
      if (cardDevice == null) {
        break missingId;
      }

      id = R.id.cardProgress;
      MaterialCardView cardProgress = ViewBindings.findChildViewById(rootView, id);
      if (cardProgress == null) {
        break missingId;
      }

      id = R.id.cardUpdate;
      MaterialCardView cardUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cardUpdate == null) {
        break missingId;
      }

      // Declared only as View, so any view class under this id passes the check; the same holds
      // for stepLine1 to stepLine3.
      id = R.id.dotStatus;
      View dotStatus = ViewBindings.findChildViewById(rootView, id);
      if (dotStatus == null) {
        break missingId;
      }

      id = R.id.ivResultIcon;
      ImageView ivResultIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivResultIcon == null) {
        break missingId;
      }

      id = R.id.layoutAdvanced;
      LinearLayout layoutAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdvanced == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layoutResult;
      LinearLayout layoutResult = ViewBindings.findChildViewById(rootView, id);
      if (layoutResult == null) {
        break missingId;
      }

      id = R.id.layoutRoot;
      LinearLayout layoutRoot = ViewBindings.findChildViewById(rootView, id);
      if (layoutRoot == null) {
        break missingId;
      }

      id = R.id.layoutSteps;
      LinearLayout layoutSteps = ViewBindings.findChildViewById(rootView, id);
      if (layoutSteps == null) {
        break missingId;
      }

      id = R.id.layoutVersions;
      LinearLayout layoutVersions = ViewBindings.findChildViewById(rootView, id);
      if (layoutVersions == null) {
        break missingId;
      }

      id = R.id.layoutWarning;
      LinearLayout layoutWarning = ViewBindings.findChildViewById(rootView, id);
      if (layoutWarning == null) {
        break missingId;
      }

      id = R.id.lottieChecking;
      LottieAnimationView lottieChecking = ViewBindings.findChildViewById(rootView, id);
      if (lottieChecking == null) {
        break missingId;
      }

      id = R.id.lottieUsb;
      LottieAnimationView lottieUsb = ViewBindings.findChildViewById(rootView, id);
      if (lottieUsb == null) {
        break missingId;
      }

      // Missing here means no descendant with this id anywhere under the root, not just among its
      // direct children.
      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scrollLog;
      ScrollView scrollLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollLog == null) {
        break missingId;
      }

      // No lookup or null check is needed because the root itself fills this slot. Since no id is
      // set here, id still holds R.id.scrollLog, but it is reset before the next lookup that can
      // fail.
      NestedScrollView scrollRoot = (NestedScrollView) rootView;

      // Lookups resume after the root cast and go on in the same order until the last field is
      // found.
      id = R.id.stepDot1;
      TextView stepDot1 = ViewBindings.findChildViewById(rootView, id);
      if (stepDot1 == null) {
        break missingId;
      }

      id = R.id.stepDot2;
      TextView stepDot2 = ViewBindings.findChildViewById(rootView, id);
      if (stepDot2 == null) {
        break missingId;
      }

      id = R.id.stepDot3;
      TextView stepDot3 = ViewBindings.findChildViewById(rootView, id);
      if (stepDot3 == null) {
        break missingId;
      }

      id = R.id.stepDot4;
      TextView stepDot4 = ViewBindings.findChildViewById(rootView, id);
      if (stepDot4 == null) {
        break missingId;
      }

      id = R.id.stepLine1;
      View stepLine1 = ViewBindings.findChildViewById(rootView, id);
      if (stepLine1 == null) {
        break missingId;
      }

      id = R.id.stepLine2;
      View stepLine2 = ViewBindings.findChildViewById(rootView, id);
      if (stepLine2 == null) {
        break missingId;
      }

      id = R.id.stepLine3;
      View stepLine3 = ViewBindings.findChildViewById(rootView, id);
      if (stepLine3 == null) {
        break missingId;
      }

      id = R.id.tvCurrentVersion;
      TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tvDeviceDetails;
      TextView tvDeviceDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceDetails == null) {
        break missingId;
      }

      id = R.id.tvDeviceStatus;
      TextView tvDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceStatus == null) {
        break missingId;
      }

      id = R.id.tvLatestVersion;
      TextView tvLatestVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvLatestVersion == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvProgressDetail;
      TextView tvProgressDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressDetail == null) {
        break missingId;
      }

      id = R.id.tvProgressLabel;
      TextView tvProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressLabel == null) {
        break missingId;
      }

      id = R.id.tvResultMessage;
      TextView tvResultMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvResultMessage == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      // This is the last lookup; passing its check means every required view was found, and only
      // then is the instance built.
      id = R.id.tvUpdateInfo;
      TextView tvUpdateInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateInfo == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as scrollRoot, in the same order the
      // constructor declares.
      return new ActivityMainBinding((NestedScrollView) rootView, btnAction, btnAdvanced,
          btnClearLog, btnCopyLog, btnEnterDfu, btnGetInfo, btnLeaveDfu, btnProgram, btnSelectFile,
          btnVerify, cardDevice, cardProgress, cardUpdate, dotStatus, ivResultIcon,
          layoutAdvanced, layoutHeader, layoutResult, layoutRoot, layoutSteps, layoutVersions,
          layoutWarning, lottieChecking, lottieUsb, progressBar, scrollLog, scrollRoot, stepDot1,
          stepDot2, stepDot3, stepDot4, stepLine1, stepLine2, stepLine3, tvCurrentVersion,
          tvDeviceDetails, tvDeviceStatus, tvLatestVersion, tvLog, tvProgressDetail,
          tvProgressLabel, tvResultMessage, tvResultTitle, tvUpdateInfo);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full resource name,
    // so the message names the view, for example the tvLog entry, rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException rather than a checked exception, so
    // callers are not forced to catch it and the app fails as soon as the layout and this class
    // disagree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
