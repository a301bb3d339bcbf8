/*
 * Process-wide factory that hands out the SDK's service interfaces from a concrete subclass chosen
 * by class name at run time. initialize loads that class by reflection and keeps only the first
 * instance, so later calls are ignored. Each static getter then asks the instance to create a
 * service, anew on every call. Calling a getter before initialize throws NullPointerException,
 * since the instance is still null.
 */
package jp.obdelor.webqroom.sdk;

import jp.obdelor.webqroom.notification.PayloadParser;

public abstract class SdkFactory {
  private static SdkFactory instance;

  public static void initialize(String implClassName) {
    if (instance == null) {
      try {
        // newInstance needs an accessible no-argument constructor, and the cast throws
        // ClassCastException if the named class does not extend SdkFactory.
        instance = (SdkFactory)Class.forName(implClassName).newInstance();
      } catch (IllegalAccessException e) {
        throw new RuntimeException("Can't happen!", e);
      } catch (InstantiationException e) {
        throw new RuntimeException("Can't happen!", e);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("SDKFactory class not found. Please check spelling: " + implClassName, e);
      }
    }
  }

  public static AuthFlow getAuthService() {
    return instance.createAuthService();
  }

  public static Authorizer getSocialService() {
    return instance.createSocialService();
  }

  public static Identity getUserService() {
    return instance.createUserService();
  }

  public static Sharer getPaymentService() {
    return instance.createPaymentService();
  }

  public static PayloadParser getNotificationService() {
    return instance.createNotificationService();
  }

  public static SocialService getShareService() {
    return instance.createShareService();
  }

  public abstract AuthFlow createAuthService();
  public abstract Authorizer createSocialService();
  public abstract Identity createUserService();
  public abstract Sharer createPaymentService();
  public abstract PayloadParser createNotificationService();
  public abstract SocialService createShareService();
}
