package gg.almerel.android;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Debug validation hook for the social exchange: routes named validation commands to the game
 * host and the exchange overlay while the game screen is in the foreground. Built only in debug
 * builds against the validation endpoints, and each target checks that again itself.
 */
final class SocialExchangeValidation {
  private final ProfileGameActivity activity;
  private final ProfileGameHost host;
  private final Supplier<AndroidSocialExchangeOverlay> overlay;
  private final Supplier<AndroidSocialExchangeOverlay.State> view;
  private boolean active;

  SocialExchangeValidation(ProfileGameActivity activity, ProfileGameHost host,
      Supplier<AndroidSocialExchangeOverlay> overlay,
      Supplier<AndroidSocialExchangeOverlay.State> view) {
    this.activity = activity;
    this.host = host;
    this.overlay = overlay;
    this.view = view;
  }

  /** True between onResume and onPause; commands are refused otherwise. */
  void active(boolean value) {
    active = value;
  }

  /**
   * Runs one command on the main thread and returns whether it was taken. "social_open" opens an
   * exchange with the named peer ("peer") when none is shown; every other "social_" command goes
   * to the overlay of the exchange that is shown.
   */
  boolean command(String name, Map<String,Object> args) throws IOException {
    if (!active || !BuildConfig.DEBUG || !KoloEndpoints.validation()) return false;
    if (name.equals("social_open")) {
      if (view.get() != null) return false;
      host.validationSocialOpen(activity, AccountJson.string(args, "peer"));
      return true;
    }
    AndroidSocialExchangeOverlay shown = overlay.get();
    return shown != null && view.get() != null && shown.validationCommand(name, args);
  }
}
