/*
 * Implements decimal floating-point numbers stored as a long mantissa times ten to a long
 * exponent. It supports addition, multiplication, long division, comparisons and a natural
 * logarithm computed by series. To align exponents, operations scale one mantissa up by 10 while
 * it stays below limit, and otherwise scale the other mantissa down, so low digits can be lost. A
 * sentinel with both fields at Long.MAX_VALUE stands for NaN and is returned for invalid input or
 * overflow. Mp4Parser uses log, divide and toLong to size a bit field.
 */
package decoder.mp4;

public final class VlcTable {
    /**
     * isNaN compares both fields against this sentinel; methods return copies of it rather than
     * the shared object.
     */
    private static final VlcTable NAN = new VlcTable(Long.MAX_VALUE, Long.MAX_VALUE);
    public static final VlcTable PI;
    public static final VlcTable ZERO;
    public static final VlcTable ONE;
    public static final VlcTable HALF_PI;
    public static final VlcTable SIXTH_PI;
    public static final VlcTable NEG_LN2;
    public static final VlcTable LN2;
    public long mantissa;
    public long exponent;
    /**
     * Equal to Long.MAX_VALUE / 100, so a mantissa below it can be multiplied by 10 without
     * overflowing.
     */
    private long limit = 92233720368547758L;

    static {
        // These constants are built but their results are discarded.
        new VlcTable(1732050807568877294L, -18L);
        ZERO = new VlcTable();
        ONE = new VlcTable(1L);
        new VlcTable(271828182845904512L, -17L);
        new VlcTable(2302585092994045684L, -18L);
        // Holds -0.6931471805599453094 as a mantissa times 10^-19.
        NEG_LN2 = new VlcTable(-6931471805599453094L, -19L);
        // log depends on NEG_LN2, so NEG_LN2 must be assigned above this line.
        LN2 = log(new VlcTable(2L));
        PI = new VlcTable(3141592653589793238L, -18L);
        // HALF_PI is taken from PI before the multiplyLong calls below, because multiply can
        // rescale PI's mantissa in place; here PI/2/3 gives SIXTH_PI.
        HALF_PI = PI.divideLong(2L);
        HALF_PI.divideLong(2L);
        SIXTH_PI = HALF_PI.divideLong(3L);
        SIXTH_PI.divideLong(2L);
        PI.multiplyLong(2L);
        PI.multiplyLong(4L);
    }

    public VlcTable() {
        this.exponent = 0L;
        this.mantissa = 0L;
    }

    public VlcTable(long value) {
        this.mantissa = value;
        this.exponent = 0L;
    }

    /**
     * A zero mantissa is stored with exponent 0, whatever exponent is passed.
     */
    private VlcTable(long mantissa, long exponent) {
        this.mantissa = mantissa;
        if (this.mantissa == 0L) {
            this.exponent = 0L;
            return;
        }
        this.exponent = exponent;
    }

    private VlcTable(VlcTable other) {
        this.mantissa = other.mantissa;
        this.exponent = this.mantissa == 0L ? 0L : other.exponent;
    }

    /**
     * Scales the mantissa to exponent 0 and truncates toward zero for negative exponents; for
     * example, mantissa 4858 with exponent -3 gives 4.
     */
    public final long toLong() {
        long exp = this.exponent;
        long value = this.mantissa;
        while (exp != 0L) {
            if (exp < 0L) {
                value /= 10L;
                exp += 1L;
                continue;
            }
            value *= 10L;
            exp -= 1L;
        }
        return value;
    }

    private boolean isNaN() {
        if (this.mantissa == NAN.mantissa && this.exponent == NAN.exponent) {
            return true;
        }
        return false;
    }

    /**
     * normalize runs on this object, so printing strips trailing zeros from the stored mantissa.
     * Examples: 12345 at exponent -2 prints 123.45, 5 at -3 prints 0.005, 12 at 6 prints 1.2E7,
     * and 12 at 2 prints 1200.
     */
    public final String toString() {
        if (this.isNaN()) {
            return "NaN";
        }
        this.normalize();
        String digits = new Long(this.mantissa).toString();
        int length = digits.length();
        boolean negative = false;
        if (this.mantissa < 0L) {
            negative = true;
            digits = digits.substring(1, length);
            length--;
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (this.exponent < 0L) {
            int decimals = (int) Math.abs(this.exponent);
            if (decimals < length) {
                stringBuffer.append(digits.substring(0, length - decimals));
                stringBuffer.append(".");
                stringBuffer.append(digits.substring(length - decimals));
            } else {
                stringBuffer.append(digits);
                for (int n = 0; n < decimals - length; n++) {
                    stringBuffer.insert(0, "0");
                }
                stringBuffer.insert(0, "0.");
            }
        } else if (length + this.exponent > 6L) {
            // Scientific notation for large values
            stringBuffer.append(digits.charAt(0));
            if (digits.length() > 1) {
                stringBuffer.append(".");
                stringBuffer.append(digits.substring(1));
            } else {
                stringBuffer.append(".0");
            }
            stringBuffer.append(new StringBuffer().append("E").append(length - 1 + this.exponent).toString());
        } else {
            stringBuffer.append(digits);
            for (int n = 0; n < this.exponent; n++) {
                stringBuffer.append("0");
            }
        }
        String result = stringBuffer.toString();
        if (negative) {
            result = new StringBuffer().append("-").append(result).toString();
        }
        return result;
    }

    /**
     * Neither operand is changed. Example: 1.5 (15, -1) plus 2 (2, 0) scales 2 to 20 at exponent
     * -1 and returns 35 at exponent -1, which is 3.5.
     */
    private VlcTable add(VlcTable other) {
        if (other.isApproxEqual(ZERO)) {
            return new VlcTable(this);
        }
        long exp = this.exponent;
        long otherExp = other.exponent;
        long man = this.mantissa;
        long otherMan = other.mantissa;
        // Bring both operands to the same exponent
        while (exp != otherExp) {
            if (exp > otherExp) {
                if (Math.abs(man) < this.limit) {
                    man *= 10L;
                    exp -= 1L;
                    continue;
                }
                otherMan /= 10L;
                otherExp += 1L;
                continue;
            }
            if (exp < otherExp) {
                if (Math.abs(otherMan) < this.limit) {
                    otherMan *= 10L;
                    otherExp -= 1L;
                    continue;
                }
                man /= 10L;
                exp += 1L;
            }
        }
        // If the aligned sum would overflow, both mantissas lose one digit and the exponent rises
        // once; if the sum still overflows, the result is NaN.
        if (man > 0L && otherMan > Long.MAX_VALUE - man || man < 0L && otherMan < Long.MIN_VALUE - man) {
            man /= 10L;
            exp += 1L;
            otherMan /= 10L;
        }
        if (man > 0L && otherMan > Long.MAX_VALUE - man) {
            return new VlcTable(NAN);
        }
        if (man < 0L && otherMan < Long.MIN_VALUE - man) {
            return new VlcTable(NAN);
        }
        return new VlcTable(man + otherMan, exp);
    }

    private VlcTable subtract(VlcTable other) {
        if (other.isApproxEqual(ZERO)) {
            return new VlcTable(this.mantissa, this.exponent);
        }
        return this.add(new VlcTable(-other.mantissa, other.exponent));
    }

    private VlcTable multiplyLong(long factor) {
        return this.multiply(new VlcTable(factor, 0L));
    }

    /**
     * Unlike add and divide, this works on the operands' own fields. Signs are removed and then
     * restored, and while the product would pass Long.MAX_VALUE the larger mantissa is divided by
     * 10 and its exponent raised, and that change stays. A zero operand gives ZERO and a factor
     * equal to ONE gives a copy. Example: 3×10^18 times 4 fails the check, so this becomes 3×10^17
     * at exponent 1, giving 12×10^17 at exponent 1.
     */
    private VlcTable multiply(VlcTable other) {
        if (!other.isApproxEqual(ZERO) && !this.isApproxEqual(ZERO)) {
            if (other.isApproxEqual(ONE)) {
                return new VlcTable(this);
            }
            boolean negative = this.mantissa < 0L;
            if (negative) {
                this.mantissa = -this.mantissa;
            }
            boolean otherNegative = other.mantissa < 0L;
            if (otherNegative) {
                other.mantissa = -other.mantissa;
            }
            // Scale down the larger operand until the product fits
            while (true) {
                if (other.mantissa > this.mantissa) {
                    if (Long.MAX_VALUE / this.mantissa < other.mantissa) {
                        other.mantissa /= 10L;
                        other.exponent += 1L;
                        continue;
                    }
                } else if (Long.MAX_VALUE / other.mantissa < this.mantissa) {
                    this.mantissa /= 10L;
                    this.exponent += 1L;
                    continue;
                }
                break;
            }
            if (negative) {
                this.mantissa = -this.mantissa;
            }
            if (otherNegative) {
                other.mantissa = -other.mantissa;
            }
            long productExponent = this.exponent + other.exponent;
            long productMantissa = this.mantissa * other.mantissa;
            return new VlcTable(productMantissa, productExponent);
        }
        return new VlcTable(ZERO);
    }

    private VlcTable divideLong(long divisor) {
        return this.divide(new VlcTable(divisor, 0L));
    }

    /**
     * Base-10 long division. Each step adds remainder / divisor to the running quotient, then
     * multiplies the remainder by 10 and lowers the exponent. It stops when the remainder is 0 or
     * the quotient passes Long.MAX_VALUE / 10, and a remainder too large to scale shortens the
     * divisor instead. Example: 1 / 4 gives quotients 0, 2, 25 at exponents 0, -1, -2, so the
     * result is 25×10^-2 = 0.25. A zero divisor gives NaN and a zero dividend gives ZERO.
     */
    public final VlcTable divide(VlcTable divisor) {
        if (divisor.isApproxEqual(ONE)) {
            return new VlcTable(this);
        }
        long exp = this.exponent;
        long divisorExp = divisor.exponent;
        long divisorMan = divisor.mantissa;
        if (divisorMan == 0L) {
            return new VlcTable(NAN);
        }
        long remainder = this.mantissa;
        if (remainder == 0L) {
            return new VlcTable(ZERO);
        }
        long accumulated = 0L;
        long quotient;
        // Long division, one decimal digit per step
        while (true) {
            quotient = accumulated + remainder / divisorMan;
            if ((remainder %= divisorMan) == 0L || Math.abs(quotient) > 922337203685477580L) {
                break;
            }
            if (Math.abs(remainder) > 922337203685477580L) {
                divisorMan /= 10L;
                divisorExp += 1L;
            } else {
                remainder *= 10L;
                exp -= 1L;
            }
            accumulated = quotient * 10L;
        }
        VlcTable result = new VlcTable(quotient, exp - divisorExp);
        result.normalize();
        return result;
    }

    /**
     * Moves trailing decimal zeros into the exponent, so 1200 at exponent 0 becomes 12 at exponent
     * 2. Zero is returned early because 0 % 10 is 0 and the loop would never end.
     */
    private void normalize() {
        if (this.mantissa == 0L) {
            return;
        }
        while (this.mantissa % 10L == 0L) {
            this.mantissa /= 10L;
            this.exponent += 1L;
        }
    }

    /**
     * Aligns exponents the same way add does, then compares the aligned mantissas.
     */
    private boolean isGreater(VlcTable other) {
        long exp = this.exponent;
        long otherExp = other.exponent;
        long man = this.mantissa;
        long otherMan = other.mantissa;
        while (exp != otherExp) {
            if (exp > otherExp) {
                if (Math.abs(man) < this.limit) {
                    man *= 10L;
                    exp -= 1L;
                    continue;
                }
                otherMan /= 10L;
                otherExp += 1L;
                continue;
            }
            if (exp < otherExp) {
                if (Math.abs(otherMan) < this.limit) {
                    otherMan *= 10L;
                    otherExp -= 1L;
                    continue;
                }
                man /= 10L;
                exp += 1L;
            }
        }
        if (man > otherMan) {
            return true;
        }
        return false;
    }

    private boolean isLess(VlcTable other) {
        long exp = this.exponent;
        long otherExp = other.exponent;
        long man = this.mantissa;
        long otherMan = other.mantissa;
        while (exp != otherExp) {
            if (exp > otherExp) {
                if (Math.abs(man) < this.limit) {
                    man *= 10L;
                    exp -= 1L;
                    continue;
                }
                otherMan /= 10L;
                otherExp += 1L;
                continue;
            }
            if (exp < otherExp) {
                if (Math.abs(otherMan) < this.limit) {
                    otherMan *= 10L;
                    otherExp -= 1L;
                    continue;
                }
                man /= 10L;
                exp += 1L;
            }
        }
        if (man < otherMan) {
            return true;
        }
        return false;
    }

    /**
     * Values count as equal when both mantissas are zero, when both fields match, or when the
     * mantissas match after alignment. Because alignment can drop low digits of one operand,
     * values that differ only in those digits also count as equal.
     */
    private boolean isApproxEqual(VlcTable other) {
        long exp = this.exponent;
        long otherExp = other.exponent;
        long man = this.mantissa;
        long otherMan = other.mantissa;
        if (man == 0L && otherMan == 0L || man == otherMan && exp == otherExp) {
            return true;
        }
        long difference = exp - otherExp;
        // Exponents too far apart are treated as unequal
        if (difference >= -20L && difference <= 20L) {
            while (exp != otherExp) {
                if (exp > otherExp) {
                    if (Math.abs(man) < this.limit) {
                        man *= 10L;
                        exp -= 1L;
                        continue;
                    }
                    otherMan /= 10L;
                    otherExp += 1L;
                    continue;
                }
                if (exp < otherExp) {
                    if (Math.abs(otherMan) < this.limit) {
                        otherMan *= 10L;
                        otherExp -= 1L;
                        continue;
                    }
                    man /= 10L;
                    exp += 1L;
                }
            }
            if (man == otherMan) {
                return true;
            }
            return false;
        }
        return false;
    }

    private VlcTable negate() {
        return new VlcTable(-this.mantissa, this.exponent);
    }

    /**
     * Expects a value between 0 and 1. It doubles the value k times until it is at least 1, then
     * halves it once so that half lies in [0.5, 1), using ln(value) = ln(half) - (k - 1)·ln 2.
     * Example: 0.25 doubles twice to 1, so half is 0.5 and one NEG_LN2 is added, giving ln 0.25.
     */
    private static VlcTable computeLog(VlcTable value) {
        if (!value.isGreater(ZERO)) {
            return new VlcTable(NAN);
        }
        VlcTable sum = new VlcTable(ZERO);
        int doublings = 0;
        while (value.isGreater(ZERO) && value.isLess(ONE)) {
            value = value.multiplyLong(2L);
            doublings++;
        }
        VlcTable half = value.divideLong(2L);
        doublings--;
        VlcTable ratio = half.subtract(ONE).divide(half.add(ONE));
        VlcTable power = new VlcTable(ratio);
        VlcTable ratioSquared = power.multiply(ratio);
        // Series over odd powers of the ratio
        for (long l = 1L; l < 50L; l += 2L) {
            // Adds r^n / n for n = 1, 3, ..., 49, which is 25 terms, where r = (half - 1)/(half +
            // 1); power gains a factor of r² each step.
            sum = sum.add(power.divideLong(l));
            power = power.multiply(ratioSquared);
        }
        VlcTable result = sum.multiplyLong(2L);
        for (int n = 0; n < doublings; n++) {
            result = result.add(NEG_LN2);
        }
        return result;
    }

    /**
     * Values above 1 use ln x = -ln(1/x), so the series gets an argument below 1. NaN, zero and
     * negative inputs give NaN, and a value approximately equal to ONE gives ZERO.
     */
    public static VlcTable log(VlcTable value) {
        if (value.isNaN() || !value.isGreater(ZERO)) {
            return new VlcTable(NAN);
        }
        if (value.isApproxEqual(ONE)) {
            return new VlcTable(ZERO);
        }
        if (value.isGreater(ONE)) {
            return computeLog(ONE.divide(value)).negate();
        }
        return computeLog(value);
    }
}
