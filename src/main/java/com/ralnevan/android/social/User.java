package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User data model.
 * 
 */
public class User
{
    public enum Field
    {
        ID("id"),
        DISPLAY_NAME("displayName"),
        NICKNAME("nickname"),
        ABOUT_ME("aboutMe"),
        AGE("age"),
        BIRTHDAY("birthday"),
        GENDER("gender"),
        GRADE("grade"),
        HAS_APP("hasApp"),
        THUMBNAIL_URL("thumbnailUrl"),
        JOB_TYPE("jobType"),
        BLOOD_TYPE("bloodType"),
        IS_VERIFIED("isVerified"),
        IS_FAMOUS("isFamous");
                
        private String mKey;
        
        private Field( String key )
        {
            mKey = key;
        }
        
        public final String getKey()
        {
            return mKey;
        }
    }
    
	private String id = "";
	private String displayName = "";
	private String nickname = "";
	private String aboutMe = "";
	private int age = 0;
	private String birthday = "";
	private String gender = "";
	private int grade = 0;
	private boolean hasApp = false;
	private String thumbnailUrl = "";
    private String jobType = "";
    private String bloodType = "";
	private boolean verified = false;
	private boolean famous = false;

	/**
	 * Creates JSONArray from an array of Fields.
	 * 
	 * @param fields
	 *            The array of fields
	 */
	public static JSONArray fieldsToJsonArray(Field[] fields) {
		JSONArray result = new JSONArray();
		if (fields == null) {
			throw new IllegalArgumentException(
					"The fields argument for " +
					"User.fieldsToJsonArray() is null.");
		} else {
			for (Field value : fields) {
				result.put(value.getKey());
			}
		}
		return result;
	}

	/**
	 * Returns the user ID.
	 */
	public String getId() {
		return id;
	}

    /**
     * Sets the user ID.
     */
    public void setId(String id) {
       this.id = id;
    }

    /**
	 * Returns the display name.
	 */
	public String getDisplayName() {
		return displayName;
	}

    /**
     * Sets the display name.
     */
    public void setDisplayName(String displayName) {
       this.displayName = displayName;
    }

	/**
	 * Returns the nickname.
	 */
	public String getNickname() {
		return nickname;
	}

    /**
     * Sets the nickname.
     */
    public void setNickname(String nickname) {
       this.nickname = nickname;
    }

    /**
	 * Returns the aboutMe field.
	 */
	public String getAboutMe() {
		return aboutMe;
	}

    /**
     * Sets the aboutMe field.
     */
    public void setAboutMe(String aboutMe) {
       this.aboutMe = aboutMe;
    }

	/**
	 * Returns the age of the user.
	 */
	public int getAge() {
		return age;
	}

    /**
     * Sets the age of the user.
     */
    public void setAge(int age) {
       this.age = age;
    }

    /**
	 * Returns birthday.
	 */
	public String getBirthday() {
		return birthday;
	}

    /**
     * Sets birthday.
     */
    public void setBirthday(String birthday) {
       this.birthday = birthday;
    }

	/**
	 * Returns gender.
	 */
	public String getGender() {
		return gender;
	}

    /**
     * Sets the gender.
     */
    public void setGender(String gender) {
       this.gender = gender;
    }

	/**
	 * Returns the grade.
	 */
	public int getGrade() {
		return grade;
	}

    /**
     * Sets the grade.
     */
    public void setGrade(int grade) {
       this.grade = grade;
    }

    /**
	 * Returns whether the user is using the app.
	 */
    public boolean isHasApp() {
        return hasApp;
    }

    /**
     * Sets whether the user is using the app.
     */
    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

	/**
	 * Returns the thumbnail URL.
	 */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

    /**
     * Sets the thumbnail URL.
     */
    public void setThumbnailUrl(String thumbnailUrl) {
       this.thumbnailUrl = thumbnailUrl;
    }

	/**
	 * Returns the job type.
	 */
	public String getJobType() {
		return jobType;
	}

    /**
     * Sets the job type.
     */
    public void setJobType(String jobType) {
       this.jobType = jobType;
    }

	/**
	 * Returns the blood type.
	 */
	public String getBloodType() {
		return bloodType;
	}

    /**
     * Sets the blood type.
     */
    public void setBloodType(String bloodType) {
       this.bloodType = bloodType;
    }

	/**
	 * Returns whether the user is verified.
	 */
	public boolean isVerified() {
		return verified;
	}

    /**
     * Sets whether the user is verified.
     */
    public void setIsVerified(boolean verified) {
       this.verified = verified;
    }

    /**
	 * Returns whether the user is famous.
	 */
	public boolean isFamous() {
		return famous;
	}

    /**
     * Sets whether the user is famous.
     */
    public void setIsFamous(boolean famous) {
       this.famous = famous;
    }

	/**
     * Strips the prefix before the ':' from the userId, e.g.
     *     ralnevan:12345 -> 12345 
     */
    public static String stripUserId(String userId)
    {
        if (userId == null) return null;

        if (userId.contains(":")) {
           String[] groups = userId.split(":");
           return groups[1];
        } else {
           return userId;
        }
    }

    //
    // Helper methods
    //

	/**
	 * Deserializes a user from JSON
	 * 
	 * @param json
	 *            The JSONObject
	 * @return The created model
	 */
	public static User createFromJson(JSONObject json) {
		User result = new User();
		result.setFromJson(json);
		return result;
	}

	public void setFromJson(JSONObject json) {
		this.setId(stripUserId(json.optString(User.Field.ID.getKey())));
        this.setDisplayName(json.optString(User.Field.DISPLAY_NAME.getKey()));
        this.setNickname(json.optString(User.Field.NICKNAME.getKey()));
        this.setAboutMe(json.optString(User.Field.ABOUT_ME.getKey()));
        this.setAge(json.optInt(User.Field.AGE.getKey()));
        this.setBirthday(json.optString(User.Field.BIRTHDAY.getKey()));
        this.setGender(json.optString(User.Field.GENDER.getKey()));
        this.setGrade(json.optInt(User.Field.GRADE.getKey()));
        this.setHasApp(json.optBoolean(User.Field.HAS_APP.getKey()));
        this.setThumbnailUrl(json.optString(User.Field.THUMBNAIL_URL.getKey()));
        this.setJobType(json.optString(User.Field.JOB_TYPE.getKey()));
        this.setBloodType(json.optString(User.Field.BLOOD_TYPE.getKey()));
        this.setIsVerified(json.optBoolean(User.Field.IS_VERIFIED.getKey()));
        this.setIsFamous(json.optBoolean(User.Field.IS_FAMOUS.getKey()));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
            json.put(User.Field.ID.getKey(), this.getId());
            json.put(User.Field.DISPLAY_NAME.getKey(), this.getDisplayName());
            json.put(User.Field.NICKNAME.getKey(), this.getNickname());
            json.put(User.Field.ABOUT_ME.getKey(), this.getAboutMe());
            json.put(User.Field.AGE.getKey(), this.getAge());
            json.put(User.Field.BIRTHDAY.getKey(), this.getBirthday());
            json.put(User.Field.GENDER.getKey(), this.getGender());
            json.put(User.Field.GRADE.getKey(), this.getGrade());
            json.put(User.Field.HAS_APP.getKey(), this.isHasApp());
            json.put(User.Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
            json.put(User.Field.JOB_TYPE.getKey(), this.getJobType());
            json.put(User.Field.BLOOD_TYPE.getKey(), this.getBloodType());
            json.put(User.Field.IS_VERIFIED.getKey(), this.isVerified());
            json.put(User.Field.IS_FAMOUS.getKey(), this.isFamous());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public JSONObject toJsonForUnity() 
	{
		JSONObject json = new JSONObject();
		try 
		{		
            json.put(User.Field.ID.getKey(), this.getId());
            json.put(User.Field.DISPLAY_NAME.getKey(), this.getDisplayName());
            json.put(User.Field.NICKNAME.getKey(), this.getNickname());
            json.put(User.Field.ABOUT_ME.getKey(), this.getAboutMe());
            json.put(User.Field.AGE.getKey(), this.getAge());
            json.put(User.Field.BIRTHDAY.getKey(), this.getBirthday());
            json.put(User.Field.GENDER.getKey(), this.getGender());
            json.put(User.Field.HAS_APP.getKey(), this.isHasApp());
            json.put(User.Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
            json.put(User.Field.JOB_TYPE.getKey(), this.getJobType());
            json.put(User.Field.BLOOD_TYPE.getKey(), this.getBloodType());
            json.put(User.Field.IS_VERIFIED.getKey(), this.isVerified());
            json.put(User.Field.IS_FAMOUS.getKey(), this.isFamous());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
