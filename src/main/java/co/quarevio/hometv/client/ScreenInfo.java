/*
 * Takes a one-time snapshot of a display's metrics in the constructor and derives dp sizes,
 * diagonal and a density bucket from it. The getters only return the stored values and do not
 * follow later display changes.
 */
package co.quarevio.hometv.client;

import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenInfo
{
  private DisplayMetrics dm = new DisplayMetrics();
  private int width, height, dpi;
  private int widthDP, heightDP;
  private float densityFactor;
  private double diag;
  private Density density;
  
  public ScreenInfo(Display display)
  {
    display.getMetrics(dm);
    width = dm.widthPixels;
    height = dm.heightPixels;
    dpi = dm.densityDpi;
    densityFactor = dm.density;
    // Must run after width, height and dpi are assigned, because calculateDiagonal reads them.
    diag = calculateDiagonal();
    density = Density.fromInt(dpi);
    
    // Pixels divided by the density factor and rounded, e.g. 1920 px at factor 2.0 gives 960 dp.
    widthDP = Math.round(width / densityFactor);
    heightDP = Math.round(height / densityFactor);
  }
  
  public int getWidth()
  {
    return width;
  }
  
  public int getHeight()
  {
    return height;
  }
  
  public int getWidthDP()
  {
    return widthDP;
  }
  
  public int getHeightDP()
  {
    return heightDP;
  }
  
  public int getDPI()
  {
    return dpi;
  }
  
  public float getDensityFactor()
  {
    return densityFactor;
  }
  
  public Density getDensity()
  {
    return density;
  }
  
  public double getDiagonalLength()
  {
    return diag;
  }

  public String getResolution()
  {
    return width+"x"+height;
  }
  
  public String getSize()
  {
    return diag+"''";
  }
  
  public String toString()
  {
    return getResolution()+", "+getSize()+" ["+getDensity().asString()+"]";
  }
  
  /**
   * Pixel diagonal over dots per inch, rounded to one decimal: 1920x1080 at 320 dpi gives
   * sqrt(4852800) ≈ 2202.9 px, / 320 ≈ 6.88, shown as 6.9.
   */
  private double calculateDiagonal()
  {
    double diag = Math.sqrt(height*height + width*width) / dpi;
    diag = Math.round(diag * 10.0) / 10.0;
    return diag;
  }
  
  public static enum Density
  {
    DENSITY_LOW(DisplayMetrics.DENSITY_LOW),
    DENSITY_MEDIUM(DisplayMetrics.DENSITY_MEDIUM),
    DENSITY_TV(DisplayMetrics.DENSITY_TV),
    DENSITY_HIGH(DisplayMetrics.DENSITY_HIGH),
    DENSITY_XHIGH(DisplayMetrics.DENSITY_XHIGH),
    DENSITY_XXHIGH(DisplayMetrics.DENSITY_XXHIGH);
    
    private final int val;
    public int toInt() { return val; }
    public String asString()
    { 
      // Takes the text after the underscore, so DENSITY_XHIGH becomes "xhigh".
      return this.name().split("_")[1].toLowerCase();
    }
    
    public static Density fromInt(int d)
    {
      // Any dpi that matches no bucket exactly is reported as DENSITY_MEDIUM.
      return d == DENSITY_LOW.toInt()?      DENSITY_LOW:
             d == DENSITY_MEDIUM.toInt()?   DENSITY_MEDIUM:
             d == DENSITY_TV.toInt()?       DENSITY_TV:
             d == DENSITY_HIGH.toInt()?     DENSITY_HIGH:
             d == DENSITY_XHIGH.toInt()?    DENSITY_XHIGH:
             d == DENSITY_XXHIGH.toInt()?   DENSITY_XXHIGH:
              DENSITY_MEDIUM;
    }
    
    private Density(int density) { this.val = density; }
  }
}
