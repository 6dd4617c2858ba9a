/*
 * Returns true only for the four known application IDs whose debug and validation flags,
 * validation base and endpoint all match exact expected strings; any other ID gets false.
 */
package gg.almerel.android;

final class FerryFeatureEligibility {
  private FerryFeatureEligibility() {}

  static boolean enabled(
      String applicationID,
      boolean debug,
      boolean validation,
      String validationBase,
      String configuredEndpoint) {
    // The non-validation build must have validation off and an empty validation base.
    if ("gg.almerel.android.foundation".equals(applicationID)) {
      return !validation
          && "".equals(validationBase)
          && "https://game.example/kolo/v2/ferry".equals(configuredEndpoint);
    }
    if ("gg.almerel.android.foundation.nuzlockevalidation".equals(applicationID)) {
      return debug
          && validation
          && "https://service.example/kolo-nuzlocke-validation-20260928/".equals(validationBase)
          && "https://service.example/kolo-nuzlocke-validation-20260928/v2/ferry"
              .equals(configuredEndpoint);
    }
    // Two validation application IDs share one base and endpoint, and both require debug and
    // validation to be on.
    return debug
        && validation
        && ("gg.almerel.android.foundation.chatvalidation".equals(applicationID)
            || "gg.almerel.android.foundation.ferrynativevalidation".equals(applicationID))
        && "https://service.example/kolo-validation-20260924/".equals(validationBase)
        && "https://service.example/kolo-validation-20260924/v2/ferry".equals(configuredEndpoint);
  }
}
