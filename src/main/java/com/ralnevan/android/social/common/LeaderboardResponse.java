package com.ralnevan.android.social.common;

import org.json.JSONObject;

public class LeaderboardResponse
{
    private String  id                  = "";
    private String  appId               = "";
    private String  title               = ""; 
    private String  scoreFormat         = ""; 
    private int		scorePrecision		= 0;
    private String  iconUrl             = ""; 
    private boolean allowLowerScore     = false;
    private boolean reverse             = false;
    private boolean archived            = false;
    private double	defaultScore        = 0.0;
    private String	published           = "";
    private String	updated             = "";
    
    public LeaderboardResponse() {}
    public LeaderboardResponse(String leaderboardId, String appId, String title, String format, int precision, String iconUrl,
                               boolean allowLowerScores, boolean reverse, boolean archived, double defaultScore, String published, String updated) 
    {
        this.id = leaderboardId;
        this.appId = appId;
        this.title = title;
        this.scoreFormat = format;
        this.scorePrecision = precision;
        this.iconUrl = iconUrl;
        this.allowLowerScore = allowLowerScores;
        this.reverse = reverse;
        this.archived = archived;
        this.defaultScore = defaultScore;
        this.published = published;
        this.updated = updated;
    }
    
    public LeaderboardResponse (JSONObject response) 
    {
       fromJsonObject(response);
    }
    
    public void fromJsonObject(JSONObject response)
    {
        id = response.optString("id");
        appId = response.optString("appId");
        title = response.optString("title"); 
        scoreFormat = response.optString("scoreFormat"); 
        scorePrecision = response.optInt("scorePrecision");
        iconUrl = response.optString("iconUrl"); 
        allowLowerScore = response.optBoolean("allowLowerScore");
        reverse = response.optBoolean("reverse");
        archived = response.optBoolean("archived");
        defaultScore = response.optDouble("defaultScore");
        published = response.optString("published");
        updated = response.optString("updated");
    }

    
    /** 
     * @desc    Returns the leaderboard identifier.
     * 	      
     * @return  String that identifies a leaderboard.
     */
    public String getId() 
    {
        return id;
    }
    
    /** 
     * @desc    Returns the Application identifier.
     *
     * @return  String that identifies an Application.
     */
    public String getAppId() 
    {
        return appId;
    }
    
    /**
     * @desc    Returns the leaderboard title.
     *
     * @return  String name of leaderboard.
     */ 
    public String getTitle() 
    {
        return title;
    }  
    
    /** 
     * @desc    Returns the Leaderboard's Score Format.
     *
     * @return  String containing the format used for the scores. 
     */
    public String getScoreFormat() 
    {
        return scoreFormat;
    }

    /** 
     * @desc    Returns the precision used for the scores.
     *
     * @return  Integer precision value.
     */
    public int getScorePrecision()
    {
        return scorePrecision;
    }
    
    /** 
     * @desc    Returns the URL of the leaderboard's icon.
     *
     * @return  String containing the address of the icon that symbolizes this leaderboard.
     */ 
    public String getIconUrl() 
    {
        return iconUrl;
    }
    
    /** 
     * @desc    Returns whether the leaderboard allows lower scores.
     *
     * @return  Boolean value of the allowLowerScore field.
     */
    public boolean getAllowLowerScore() 
    {
        return allowLowerScore;
    }
    
    /** 
     * @desc    Returns whether the leaderboard ranking is reversed.
     *
     * @return  Boolean value of the reverse field.
     */ 
    public boolean getReverse() 
    { 
        return reverse;
    }
    
    /** 
     * @desc    Returns whether the leaderboard is archived.
     *
     * @return  Boolean value of the archived field.
     */
    public boolean getArchived() 
    {
        return archived;
    }
    
    /** 
     * @desc    Returns the default score.
     *
     * @return A double value to be used as the default starting score.
     */
    public double getDefaultScore() 
    {
        return defaultScore;
    }
    
    /** 
     * @desc    Returns the time and date when the leaderboard was published.
     *
     * @return  String date value.
     */
    public String getPublished() 
    {
        return published;
    }
    
    /** 
     * @desc    Returns the time and date when the leaderboard was updated.
     *
     * @return  String date value.
     */
    public String getUpdated() 
    {
        return updated;
    }
    
    //Setters
    public void setId(String id){ this.id = id; }
    public void setAppId(String appId){ this.appId = appId; }
    public void setTitle(String title) { this.title = title; }
    public void setScoreFormat(String scoreFormat) { this.scoreFormat = scoreFormat; }
    public void setScorePrecision(int scorePrecision) { this.scorePrecision = scorePrecision; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public void setAllowLowerScore(boolean allowLowerScore) { this.allowLowerScore = allowLowerScore; }
    public void setReverse(boolean reverse) { this.reverse = reverse; }
    public void setArchived(boolean archived) { this.archived = archived; }
    public void setDefaultScore(double defaultScore) { this.defaultScore = defaultScore; }
    public void setPublished(String published) { this.published = published; }
    public void setUpdated(String updated) { this.updated = updated; }

    /** 
     * @desc    The toString representation of Leaderboard Response   
     */    
    @Override
    public String toString()
    {
        return "LeaderboardResponse id[" + id + "] appId[" + appId + "] title[" + title + "] scoreFormat[" + scoreFormat + "] scorePrecision[" + scorePrecision + "] iconUrl[" + iconUrl +  "] allowLowerScore[" + allowLowerScore +  "] reverse[" + reverse + "] archived[" + archived + "] defaultScore[" + defaultScore + "] published[" + published + "] updated[" + updated + "]" ;
    }
}
