/*
 * Converts between decimal strings and ints carrying 12 fractional bits, so 4096 is 1.0, and
 * divides such values. RateFetcher parses rates with parseFixed, divides them with divideFixed and
 * turns the result back into text with formatFixed, which always prints four decimals.
 */
package unnamed;

public final class FixedPoint {
  static {
    int[] saturatesTo = {
      0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060,
      1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922,
      1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686,
      2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313,
      3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770,
      3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033,
      4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
  }

  private FixedPoint() {
  }

  // parse fixed point from string
  public static final int parseFixed(String str) {
    int s = 0;

    if (str.charAt(0) == '-') {
      s = 1;
    }

    String f = "-1";
    int d = str.indexOf('.');
    if (d >= 0) {
      f = str.substring(d + 1, str.length());
      while (f.length() < 4) {
        f = f + "0";
      }

      if (f.length() > 4) {
        f = f.substring(0, 4);
      }
    } else {
      d = str.length();
    }

    int r = Integer.parseInt(str.substring(s, d));
    r <<= 12;
    // Turns ten-thousandths into 1/4096ths. Eg. "1.5" gives 1<<12 = 4096 plus (5001<<12)/10000 =
    // 2048, so 6144. Without a point, f stays "-1" and this adds nothing.
    r += ((Integer.parseInt(f) + 1) << 12) / 10000;
    if (s == 1) {
      r = -r;
    }

    return r;
  }

  // format fixed point in string decimal
  public static final String formatFixed(int v) {
    String r = "";
    int n = 0;
    if (v < 0) {
      n = 1;
      v = -v;
    }

    int a = v >> 12;
    // Multiplies before shifting, turning the 12 fractional bits back into ten-thousandths. Eg.
    // 6144 gives a=1 and b=10000*2048>>12=5000, printed "1.5000".
    int b = 10000 * (v & 4095) >> 12;
    r = Integer.toString(b);

    while (r.length() < 4) {
      r = "0" + r;
    }

    return (n != 0 ? "-" : "") + Integer.toString(a) + "." + r;
  }

  // fixed point (12 fractional bits) division, pre-scaling large numbers to avoid overflow
  public static final int divideFixed(int number, int denom) {
    // 4096 is 1.0, so the number comes back unchanged. A denominator with no fractional bits
    // divides by its integer part, eg. 6144 over 8192 gives 6144/2=3072, or 0.75.
    if (denom == 4096) {
      return number;
    }

    if ((denom & 4095) == 0) {
      return number / (denom >> 12);
    }

    int shift = 0;
    int negative = 0;
    if (number < 0) {
      negative = 1;
      number = -number;
    }

    if (denom < 0) {
      denom = -denom;
      if (negative != 0) {
        negative = 0;
      } else {
        negative = 1;
      }
    }

    if (number > 413695) {
      shift = 3;
    }
    if (number > 4100095) {
      shift = 4;
    }
    if (number > 8257535) {
      shift = 6;
    }
    if (number > 32833535) {
      shift = 8;
    }
    if (number > 132120575) {
      shift = 10;
    }
    if (shift > 0) {
      int round = 2 << shift - 1;
      number += round;
      denom += round;
    }

    // Shifting the number up by 12-shift and the denominator down by shift still scales by 12 bits
    // overall. Eg. 6144 over 6144 with shift 0 gives 4096. Larger numbers take a larger shift,
    // trading precision for headroom.
    int quotient = (number << 12 - shift) / (denom >> shift);
    if (negative != 0) {
      quotient = -quotient;
    }

    return quotient;
  }
}
