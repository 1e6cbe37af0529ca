/*
 * Turns an image into an 8-bit indexed image with one transparent palette slot. quantize reads
 * every pixel as ARGB and can blend it over a background color. It then makes the pixel opaque, or
 * replaces it with transparent white (0x00ffffff) according to the TransparencyMethod, and counts
 * each final value in a sorted histogram. reduceColorMap shrinks a large histogram, and the colors
 * left become the palette that setRGB maps the rewritten pixels onto.
 */
package com.sencha.tools.slicer;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

public class Quantizer {
  
  private static final Logger _logger = SenchaLogManager.getLogger();
  
  public interface PixelConverter {
    public Integer convert(Integer pixel);
  }

  /**
   * NONE has no case in quantize's switch, so with it every pixel stays opaque.
   */
  public static enum TransparencyMethod {
    ALPHA,
    BACKGROUND_PROXIMITY,
    NONE
  }
  
  public static double BACKGROUND_PROXIMITY_THRESHOLD = .05;
  public static double ALPHA_THRESHOLD = .1;
  public static final int COLOR_OPAQUE_WHITE = 0xffffffff;
  
  /**
   * Scales the fraction by the black-to-white distance sqrt(3 × 255²) ≈ 441.7, so the default 0.05
   * gives (int) 22.08 = 22.
   */
  private static int getBackgroundProximityThreshold() {
    return (int)(BACKGROUND_PROXIMITY_THRESHOLD * Math.sqrt( Math.pow(0xff, 2) + Math.pow(0xff, 2) + Math.pow(0xff, 2) ));
  }
  
  public static BufferedImage quantize (BufferedImage image, TransparencyMethod transparencyMethod, boolean normalizeAlphaToBackground) {
    return quantize(image, COLOR_OPAQUE_WHITE, transparencyMethod, normalizeAlphaToBackground);
  }
  
  public static BufferedImage quantize (BufferedImage image, int backgroundColor, TransparencyMethod transparencyMethod, boolean normalizeAlphaToBackground) {
    // Get Histogram of colors
    TreeMap<Integer,Integer> histogram = new TreeMap<Integer,Integer>(); 
    
    int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    
    // The default 0.1 gives (int) 25.5 = 25, so alpha 0 through 24 becomes transparent.
    int alphaThreshold = (int) (ALPHA_THRESHOLD * 0xff);
    
    int backgroundProximityThreshold = getBackgroundProximityThreshold();
    int backgroundR = ((backgroundColor >> 16)) & 0xff;
    int backgroundG = ((backgroundColor >> 8)) & 0xff;
    int backgroundB = (backgroundColor) & 0xff;
    
    for (int i=0; i<pixels.length; i++) {
      int pixel = pixels[i];

      int alpha = ((pixel >> 24)) & 0xff;
      int r = ((pixel >> 16)) & 0xff;
      int g = ((pixel >> 8)) & 0xff;
      int b = (pixel) & 0xff;
      
      // Blends each channel over the background by opacity; e.g. r = 0 at alpha 128 over white
      // gives 255 × 127/255 = 127. The min calls cap each channel at 255.
      if (normalizeAlphaToBackground) {
        double opacity = alpha/255.0;
        r = (int) ((backgroundR * (1 - opacity)) + (r * opacity));
        g = (int) ((backgroundG * (1 - opacity)) + (g * opacity));
        b = (int) ((backgroundB * (1 - opacity)) + (b * opacity));
        
        r = Math.min(r,0xff);
        g = Math.min(g,0xff);
        b = Math.min(b,0xff);
      }
      
      pixel = (0xff << 24) | (r << 16) | (g << 8) | b; // the pixel is made opaque here
      
      switch (transparencyMethod) {
        case ALPHA:
          // Tests the original alpha, so this works whether or not blending ran.
          if (alpha < alphaThreshold) {
            pixel = 0xffffff;
          }
          break;
          
        case BACKGROUND_PROXIMITY:
          int distanceToBackground = (int) Math.sqrt(Math.pow(backgroundR - r, 2) + Math.pow(backgroundG - g, 2) + Math.pow(backgroundB - b, 2));
          if (distanceToBackground <= backgroundProximityThreshold) {
            // Drops the alpha byte; when the background is white this equals the value the ALPHA
            // case writes.
            pixel = 0xffffff & backgroundColor;
          }
          break;
      }
      pixels[i] = pixel;
      
      Integer frequency = histogram.get(pixel);
      histogram.put(pixel, (frequency != null) ? ++frequency : 1);
    }
    
    // Reduce colormap to 256 entries
    TreeMap<Integer,Integer> transformedHistogram = reduceColorMap(histogram);
    
    // One spare slot so transparent white can be appended when no pixel produced it.
    int cmap[] = new int[transformedHistogram.size()+1];
    int i=0;
    int transparentWhiteIndex = -1;
    for (Integer rgb : transformedHistogram.keySet()) {
      if (rgb == 0xffffff) {
        transparentWhiteIndex = i;
      }
      
      cmap[i++] = (rgb != null) ? rgb : 0;
    }

    if (transparentWhiteIndex == -1) {
      transparentWhiteIndex = i;
      cmap[transparentWhiteIndex] = 0xffffff;
    }
    
    // hasAlpha is false, so entries are read as RGB and only transparentWhiteIndex is transparent.
    IndexColorModel colorModel = new IndexColorModel(8, cmap.length, cmap, 0, false, transparentWhiteIndex, DataBuffer.TYPE_BYTE);
    BufferedImage quantizedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, colorModel);
    quantizedImage.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
    
    return quantizedImage;
  }
  
  /**
   * Under 256 colors the histogram is returned unchanged. Otherwise colors that DefaultConverter
   * maps to one value are merged and their counts summed; with OneLSB, 0xff102030 and 0xff112131
   * both become 0xff112131, while 0x00ffffff maps to itself. Throws ExState when more than 256
   * remain.
   */
  private static TreeMap<Integer,Integer> reduceColorMap(TreeMap<Integer,Integer> histogram) {
    final int origSize = histogram.keySet().size();
    _logger.debug("input color map size is : {}", origSize);

    if (origSize < 256) {
      // nothing to do
      return histogram;
    }

    TreeMap<Integer, Set<Integer>> keyMap = new TreeMap<Integer, Set<Integer>>();
    TreeMap<Integer,Integer> transformed = new TreeMap<Integer,Integer>();
    
    // convert each pixel to its equivalent representative pixel to define the set of representative pixels
    for (Integer pixel : histogram.keySet()) {
      int newPixel = DefaultConverter.convert(pixel);
      
      Set<Integer> ints = keyMap.get(newPixel);
      if (ints == null) {
        ints = new HashSet<Integer>();
        keyMap.put(newPixel, ints);
      }
      ints.add(pixel);
    }
    
    // add up the counts for the representative pixels
    for (Integer key : keyMap.keySet()) {
      Set<Integer> ints = keyMap.get(key);
      int sum = 0;
      for (Integer i : ints) {
        sum += histogram.get(i);
      }
      transformed.put(key, sum);
    }
    
    
    final int newSize = transformed.keySet().size();
    
    _logger.debug("reduced color map size is : {}", newSize);
    
    if (newSize > 256) {
      throw new ExState("Could not reduce colormap to 8 bits").raise();
    }
    
    return transformed;
  }
  
  /**
   * Clears the lowest bit of R, G and B, keeping alpha, which leaves 128 levels per channel.
   */
  public static PixelConverter ZeroLSB = new PixelConverter() {
    @Override
    public Integer convert(Integer pixel) {
      int a = pixel >> 24 & 0xff;
      int r = pixel >> 16 & 0xff;
      int g = pixel >> 8 & 0xff;
      int b = pixel & 0xff;
      
      r &= 0xfe;
      g &= 0xfe;
      b &= 0xfe;
      
      int newPixel = (a << 24) | (r << 16) | (g << 8) | b;

      return newPixel;
    }
  };
  
  /**
   * Sets the lowest bit of R, G and B, keeping alpha.
   */
  public static PixelConverter OneLSB = new PixelConverter() {
    @Override
    public Integer convert(Integer pixel) {
      int a = pixel >> 24 & 0xff;
      int r = pixel >> 16 & 0xff;
      int g = pixel >> 8 & 0xff;
      int b = pixel & 0xff;
      
      r |= 0x1;
      g |= 0x1;
      b |= 0x1;
      
      int newPixel = (a << 24) | (r << 16) | (g << 8) | b;

      return newPixel;
    }
  };
  
  /**
   * Public and mutable, so reassigning it changes every later reduceColorMap call.
   */
  public static PixelConverter DefaultConverter = OneLSB;
}
