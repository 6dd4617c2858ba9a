/*
 * Shows an overlay banner that announces an available update, with a Later button and a Download
 * button. show stores the update and a blocked flag, and refresh asks the notice policy whether
 * the banner should be visible. The insets listener records system bar, cutout and keyboard sizes
 * and requests a new layout. onMeasure computes a placement in density-independent units, using
 * the policy's gameplay frame or a top-centred box, and onLayout converts it to pixels.
 */
package gg.almerel.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// Banner announcing a newer app version, with Later and Download actions.
final class AndroidUpdateNotice extends FrameLayout {
  /**
   * Selects the placement path in onMeasure: the policy's gameplay frame, or a box centred at the
   * top.
   */
  private final boolean gameplay;
  private final LinearLayout card;
  private final TextView message;
  /**
   * Null means there is nothing to show; both buttons and refresh check it.
   */
  private KoloUpdateCheck.Update update;
  private boolean blocked;
  /**
   * Held in dp, not pixels; onLayout converts it with dp().
   */
  private KoloControlLayout.Rect placement;
  /**
   * Inset sizes in pixels, set by the insets listener.
   */
  private int left, top, right, bottom;

  AndroidUpdateNotice(Context context, boolean gameplay) {
    super(context);
    this.gameplay = gameplay;
    // The full-screen root does not take touches, while the card below is clickable, so taps on
    // the card are absorbed.
    setClickable(false);
    setFocusable(false);
    card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(12), dp(8), dp(12), dp(4));
    card.setClickable(true);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xdf261d38);
    background.setCornerRadius(dp(16));
    background.setStroke(dp(1), 0x887f6ba6);
    card.setBackground(background);
    card.setElevation(dp(6));

    message = new TextView(context);
    message.setTextColor(Color.WHITE);
    message.setTextSize(14);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    card.addView(message, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout actions = new LinearLayout(context);
    actions.setGravity(Gravity.END);
    Button later = button("Later");
    // Records a dismissal for this version code with the policy, then re-evaluates visibility.
    later.setOnClickListener(v -> {
      if (update != null) {
        KoloUpdateNoticePolicy.dismiss(update.versionCode);
      }
      refresh();
    });
    actions.addView(later, new LinearLayout.LayoutParams(-2, dp(44)));
    Button download = button("Download");
    download.setContentDescription("Download the latest Kolo app");
    download.setOnClickListener(v -> {
      if (update == null) {
        return;
      }
      try {
        // When no app can handle the view intent, a long toast shows the download address instead.
        context.startActivity(new Intent(
            Intent.ACTION_VIEW,
            android.net.Uri.parse("https://app-downloads.example/download/")));
      } catch (ActivityNotFoundException error) {
        Toast.makeText(
            context,
            "Open app-downloads.example/download/ to update Kolo.",
            Toast.LENGTH_LONG).show();
      }
    });
    actions.addView(download, new LinearLayout.LayoutParams(-2, dp(44)));
    card.addView(actions, new LinearLayout.LayoutParams(-1, -2));

    addView(card, new FrameLayout.LayoutParams(-2, -2));
    setVisibility(GONE);
    setOnApplyWindowInsetsListener((view, insets) -> {
      // On API 30 and later the keyboard and display cutout are included; older releases use the
      // system window insets.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        android.graphics.Insets value = insets.getInsets(
            WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime());
        left = value.left;
        right = value.right;
        top = value.top;
        bottom = value.bottom;
      } else {
        left = insets.getSystemWindowInsetLeft();
        right = insets.getSystemWindowInsetRight();
        top = insets.getSystemWindowInsetTop();
        bottom = insets.getSystemWindowInsetBottom();
      }
      requestLayout();
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    });
  }

  private Button button(String label) {
    Button button = new Button(getContext());
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTextSize(13);
    button.setMinWidth(dp(64));
    button.setMinimumWidth(dp(64));
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setPadding(dp(8), 0, dp(8), 0);
    button.setBackgroundColor(Color.TRANSPARENT);
    return button;
  }

  /**
   * A null value hides the banner but leaves the previous message text in place.
   */
  void show(KoloUpdateCheck.Update value, boolean blocked) {
    update = value;
    this.blocked = blocked;
    if (value != null) {
      message.setText("Kolo " + value.versionName + " is available. Download the latest app.");
    }
    refresh();
  }

  private void refresh() {
    // Visible only with an update whose version code and blocked flag the policy accepts.
    setVisibility(update != null && KoloUpdateNoticePolicy.visible(update.versionCode, blocked)
        ? VISIBLE : GONE);
    requestLayout();
  }

  private int dp(double value) {
    // Rounds density times value; for example, density 2.75 and 12 gives 33 pixels.
    return (int) Math.round(getResources().getDisplayMetrics().density * value);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    int height = MeasureSpec.getSize(heightSpec);
    // The overlay always takes the whole offered size; only the card inside is positioned.
    setMeasuredDimension(width, height);
    float density = getResources().getDisplayMetrics().density;
    // The smaller of 360dp and the width left after insets and a 24dp margin, never negative. For
    // example, at density 2 with a 1080-pixel width and no insets, this is min(720, 1032) = 720.
    int contentWidth = Math.max(0, Math.min(dp(360), width - left - right - dp(24)));
    card.measure(
        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.max(0, height - top - bottom), MeasureSpec.AT_MOST));
    if (gameplay) {
      KoloGameplayGeometry guide = new KoloGameplayGeometry(
          width / density, height / density, top / density, bottom / density,
          left / density, right / density);
      double notice = card.getMeasuredWidth() / density;
      // Up to 32 passes: the policy returns a frame for the card's height, and if its width
      // differs from the measured width, the card is measured again at that width, which can
      // change its height. The loop ends when the widths agree or the frame has no width.
      for (int pass = 0; pass < 32; pass++) {
        placement = KoloUpdateNoticePolicy.frame(
            guide, card.getMeasuredHeight() / density, notice);
        if (placement.w <= 0 || dp(placement.w) == card.getMeasuredWidth()) {
          break;
        }
        notice = placement.w;
        card.measure(
            MeasureSpec.makeMeasureSpec(dp(placement.w), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Math.max(0, height - top - bottom), MeasureSpec.AT_MOST));
      }
    } else {
      // Centres the card horizontally across the full width and places it 8dp below the top inset.
      placement = new KoloControlLayout.Rect(
          (width - contentWidth) / density / 2f,
          (top + dp(8)) / density,
          contentWidth / density,
          card.getMeasuredHeight() / density);
    }
    // A zero-width frame hides the card but keeps the overlay's own visibility unchanged.
    card.setVisibility(placement.w > 0 ? VISIBLE : INVISIBLE);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // placement stays null until the first measure pass, so layout skips the card before then.
    if (placement != null) {
      card.layout(dp(placement.x), dp(placement.y), dp(placement.right()), dp(placement.bottom()));
    }
  }
}
