/*
 * Mutable user profile: nickname, level, avatar and profile URLs, country, language and UserType.
 * Setters fill the fields, and only the user type has a getter here. ShareListener receives it.
 */
package jp.obdelor.webqroom.sdk;

public class UserInfo {
  private String nickname;
  private int level;
  private String avatarUrl;
  private String profileUrl;
  private String country;
  private String language;
  private UserType userType;

  public void setNickname(String s) {
    nickname = s;
  }

  public void setLevel(int i) {
    level = i;
  }

  public void setAvatarUrl(String s) {
    avatarUrl = s;
  }

  public void setProfileUrl(String s) {
    profileUrl = s;
  }

  public void setCountry(String s) {
    country = s;
  }

  public void setLanguage(String s) {
    language = s;
  }

  public UserType getUserType() {
    return userType;
  }
}
