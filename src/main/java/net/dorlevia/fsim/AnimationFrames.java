/*
 * Holds one animation's names, heading and flip flag, and builds frame image names from the frame
 * prefix, a frame number and the current time-of-day and cloud settings read from Settings2.
 * Callers create one instance per animation and ask it for each frame name when needed.
 */
package net.dorlevia.fsim;

public final class AnimationFrames {
  public String normalName;
  public String takeoffName;
  public String cruiseName;
  public String approachName;
  public String frameSuffix;
  public String framePrefix;
  public float headingDeg;
  public boolean flipped;
  
  /**
   * The arguments are not in field order: stringFrameName becomes framePrefix, frameSuffixName
   * becomes frameSuffix, and ff becomes flipped.
   */
  public AnimationFrames(String standardAnimationName, String takeoffAnimationName,
      String cruiseAnimationName, String approachAnimationName, String stringFrameName, String frameSuffixName,
      boolean ff, float headingDegParam) {
    normalName = standardAnimationName;
    takeoffName = takeoffAnimationName;
    cruiseName = cruiseAnimationName;
		approachName = approachAnimationName;
		framePrefix = stringFrameName;
		frameSuffix = frameSuffixName;
		headingDeg = headingDegParam;
		flipped = ff;
  }
  
  // set image file name based on settings
  public final String frameName(int xn) {
    // Night and overcast each add a tag between the prefix and the number. With prefix "Plane" and
    // xn 3, night with overcast gives PlaneCloudsNight3, overcast alone gives PlaneClouds3, night
    // alone gives PlaneNight3, and anything else gives Plane3.
    return Settings2.getInstance().timeOfDay == Def.TimeOfDay.NIGHT ? 
           Settings2.getInstance().clouds == Def.Clouds.OVERCAST ? String.format("%sCloudsNight%d", framePrefix, xn) : String.format("%sNight%d", framePrefix, xn) 
           : Settings2.getInstance().clouds == Def.Clouds.OVERCAST ? String.format("%sClouds%d", framePrefix, xn) : String.format("%s%d", framePrefix, xn);
  }
}
