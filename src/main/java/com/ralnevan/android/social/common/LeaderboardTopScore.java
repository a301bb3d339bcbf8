/*
 * Holds one leaderboard score entry: display text, user ID, rank and numeric value. It is filled
 * by the constructor, by setters, or by parsing a JSON object with the score keys from
 * Leaderboard.Field.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

public class LeaderboardTopScore 
{
	private String displayValue = "";
	private String userId = "";
	private int rank = 0;
	private double value = 0.0;
	
	public LeaderboardTopScore() {}
	 public LeaderboardTopScore (String displayValue, String userId, int rank, double value) 
	 {
	 	this.displayValue = displayValue;
	 	this.userId = userId;
	 	this.rank = rank;
	 	this.value = value;
	 }
	 	
    /**
     * Parsing runs after the field initializers, so every field ends up with the value
     * fromJsonObject reads.
     */
    public LeaderboardTopScore (JSONObject json) 
    {
       fromJsonObject(json);
    }
    
    public String getDisplayValue() {
    	return displayValue;
    }
    
    public String getUserId() {
    	return userId;
    }
    
    public int getRank() {
    	return rank;
    }
    
    public double getValue() {
    	return value;
    }    

    public void setDisplayValue(String displayValue){ this.displayValue = displayValue; }
    public void setUserId(String userId){ this.userId = userId; }
    public void setRank(int rank){ this.rank = rank; }
    public void setValue(double value){ this.value = value; }
	
    public void fromJsonObject(JSONObject json)
    {
		// A missing key gives an empty string for the strings and the explicit defaults 0 and 0.0
		// for rank and value; a rank of "abc", which cannot be read as a number, also gives 0.
		displayValue = json.optString(Leaderboard.Field.DISPLAY_VALUE.getKey());
		userId = json.optString(Leaderboard.Field.USER_ID.getKey());
		rank = json.optInt(Leaderboard.Field.RANK.getKey(), 0);
		value = json.optDouble(Leaderboard.Field.VALUE.getKey(), 0.0);
    }

    /** 
     * @desc    The toString representation of a leaderboard score. 
     */  
    @Override
    public String toString()
    {
        return "LeaderboardTopScore displayValue[" + displayValue + "] userId[" + userId + "] rank[" + rank + "] value[" + value + "]" ;
    }
}
