/*
 * Mutable pair of a clip and a variable name; set returns this so a pooled instance can be filled
 * and used in one expression, and toString prints only the parts that are non-null.
 */
package jp.b.a.render;

public class MovieClipAndName
{
    private MovieClip movieClip;
    
    
    private String variableName;

    @Override
    public String toString()
    {
        return "MovieClipAndName ["
                + (movieClip != null //
                    ? "mc=" + movieClip.absoluteName + ", " : "")
                + (variableName != null //
                    ? "vname=" + variableName : "") + "]";
    }

    public MovieClipAndName set(MovieClip movieClip, String variableName)
    {
        this.movieClip = movieClip;
        this.variableName = variableName;
        return this;
    }
    
    public MovieClip getMovieClip()
    {
        return movieClip;
    }
    
    public String getVariableName()
    {
        return variableName;
    }

}
