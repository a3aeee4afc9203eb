/*
 * Maps a birth date to a zodiac picture held in static bitmap tables, using either a western sign
 * (by month and day) or a Chinese sign (by year animal, yin/yang and one of five elements).
 * setZodiacType decodes the bitmaps for the chosen mode from app resources and, in Chinese mode,
 * fills the table of year start dates. GetSign then routes on the stored mode to
 * GetAstrologicalSign or GetChineseSign. All state is static and shared by every caller. GetSign
 * returns loaded images only after setZodiacType has been called with the matching mode; before
 * that it returns null or an empty slot.
 */
package rd.birthday;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Date;
import java.util.Hashtable;

/**
 * Only static members are declared, so the class is used without instances, and its caches live as
 * long as the class stays loaded.
 */
public class ZodiacSign {

    /**
     * Twelve western sign images, indexed by the Archer..WaterCarrier constants; filled only when
     * setZodiacType selects mode 0.
     */
    public static Bitmap[] Astrological = new Bitmap[12];
    /**
     * Each Yin array holds twelve animal images for one element, indexed by the Rat..Pig
     * constants; every Yin and Yang array is filled only when setZodiacType selects mode 1.
     */
    public static Bitmap[] Yinwater = new Bitmap[12];
    public static Bitmap[] Yinmetal = new Bitmap[12];
    public static Bitmap[] Yinfire = new Bitmap[12];
    public static Bitmap[] Yinwood = new Bitmap[12];
    public static Bitmap[] Yinearth = new Bitmap[12];
    /**
     * Yang arrays mirror the Yin ones, one per element, with the same Rat..Pig indexing;
     * getChineseSignBitmap picks among these ten arrays by yin/yang and element.
     */
    public static Bitmap[] Yangwater = new Bitmap[12];
    public static Bitmap[] Yangmetal = new Bitmap[12];
    public static Bitmap[] Yangfire = new Bitmap[12];
    public static Bitmap[] Yangwood = new Bitmap[12];
    public static Bitmap[] Yangearth = new Bitmap[12];

    /**
     * Maps a Gregorian year to a two-byte {month, day} entry used by GetChineseSign to decide
     * whether a date still belongs to the previous Chinese year. It stays null until fillRanges
     * runs, and GetChineseSign dereferences it without a null check, so mode 1 must have been set
     * first.
     */
    protected static Hashtable<Integer, byte[]> ranges;

    /**
     * Current mode: 0 western, 1 Chinese, -1 initially meaning nothing loaded yet; GetSign treats
     * every value other than 1 as western.
     */
    protected static int zodiacType = -1;

    /**
     * YANG and YIN match the result of BaseInYear % 2 in GetChineseSign, so even years are Yang
     * and odd years Yin.
     */
    public static final int YANG = 0;
    public static final int YIN = 1;
    /**
     * Element codes returned by GetSimpleWuXing and switched on in getChineseSignBitmap; they
     * share numeric values with YANG/YIN and the sign constants, but each group indexes a
     * different thing.
     */
    public static final int WOOD = 0;
    public static final int FIRE = 1;
    public static final int EARTH = 2;
    public static final int METAL = 3;
    public static final int WATER = 4;

    //astrological
    public static final int Archer = 0;
    /**
     * Western sign indices are in alphabetical order, not calendar order; the slots in
     * setZodiacType and the lookups in GetAstrologicalSign both rely on this exact numbering.
     */
    public static final int Bull = 1;
    public static final int Crab = 2;
    public static final int Fish = 3;
    public static final int Lion = 4;
    public static final int Ram = 5;
    public static final int Scale = 6;
    public static final int Scorpion = 7;
    public static final int Seagoat = 8;
    public static final int Twins = 9;
    public static final int Virgin = 10;
    public static final int WaterCarrier = 11;
    //chinese 12
    public static final int Rat = 0;
    /**
     * Chinese animal indices follow the twelve-year cycle starting at Rat, matching the Rem - 1
     * mapping in GetSimpleChineseSign and the slot order used when loading the Yin and Yang
     * arrays.
     */
    public static final int Ox = 1;
    public static final int Tiger = 2;
    public static final int Rabbit = 3;
    public static final int Dragon = 4;
    public static final int Snake = 5;
    public static final int Horse = 6;
    public static final int Sheep = 7;
    public static final int Monkey = 8;
    public static final int Rooster = 9;
    public static final int Dog = 10;
    public static final int Pig = 11;

    /**
     * Returns the mode last passed to setZodiacType, or -1 if it has never been called.
     */
    public static int getZodiacType() {
        return zodiacType;
    }

    /**
     * Switches mode and decodes that mode's images into the static arrays. Mode 0 decodes 12
     * bitmaps, mode 1 decodes 120 and builds the year table; any other value only records the
     * mode. Images from the previous mode stay referenced in their arrays, so toggling back does
     * not reuse them because the early return only compares against the current mode.
     */
    public static void setZodiacType(Resources res, int type) {
        // Repeating the current mode is a no-op, which keeps repeated calls from re-decoding all
        // the bitmaps. Passing -1 before any load also returns at once.
        if (zodiacType == type)
            return;

        // The mode is stored before decoding, so if a decode throws, the mode still reads as
        // changed and a retry with the same type returns early without loading.
        zodiacType = type;
        try {
            // Slot order must follow the Archer..WaterCarrier constants; placing an image at the
            // wrong index would make GetAstrologicalSign show the wrong sign.
            if (zodiacType == 0) {//astrological
                Astrological[0] = BitmapFactory.decodeResource(res, Images.R_zarcher);
                Astrological[1] = BitmapFactory.decodeResource(res, Images.R_zbull);
                Astrological[2] = BitmapFactory.decodeResource(res, Images.R_zcrab);
                Astrological[3] = BitmapFactory.decodeResource(res, Images.R_zfish);
                Astrological[4] = BitmapFactory.decodeResource(res, Images.R_zlion);
                Astrological[5] = BitmapFactory.decodeResource(res, Images.R_zram);
                Astrological[6] = BitmapFactory.decodeResource(res, Images.R_zscale);
                Astrological[7] = BitmapFactory.decodeResource(res, Images.R_zscorpion);
                Astrological[8] = BitmapFactory.decodeResource(res, Images.R_zseagoat);
                Astrological[9] = BitmapFactory.decodeResource(res, Images.R_ztwins);
                Astrological[10] = BitmapFactory.decodeResource(res, Images.R_zvirgin);
                Astrological[11] = BitmapFactory.decodeResource(res, Images.R_zwatercarrier);
            } else if (zodiacType == 1) {//chinese 12
                // Builds the year table first, because GetChineseSign reads it on every call;
                // fillRanges itself skips work if the table already exists.
                fillRanges();

                // Each Yin element block fills indices 0..11 in Rat..Pig order; any slot not
                // written here stays null and is returned as null for that animal.
                Yinwater[0] = BitmapFactory.decodeResource(res, Images.R_czbratwater);
                Yinwater[1] = BitmapFactory.decodeResource(res, Images.R_czboxwater);
                Yinwater[2] = BitmapFactory.decodeResource(res, Images.R_czbtigerwater);
                Yinwater[3] = BitmapFactory.decodeResource(res, Images.R_czbrabbitwater);
                Yinwater[4] = BitmapFactory.decodeResource(res, Images.R_czbdragonwater);
                Yinwater[5] = BitmapFactory.decodeResource(res, Images.R_czbsnakewater);
                Yinwater[6] = BitmapFactory.decodeResource(res, Images.R_czbhorsewater);
                Yinwater[7] = BitmapFactory.decodeResource(res, Images.R_czbsheepwater);
                Yinwater[8] = BitmapFactory.decodeResource(res, Images.R_czbmonkeywater);
                Yinwater[9] = BitmapFactory.decodeResource(res, Images.R_czbroosterwater);
                Yinwater[10] = BitmapFactory.decodeResource(res, Images.R_czbdogwater);
                Yinwater[11] = BitmapFactory.decodeResource(res, Images.R_czbpigwater);
                Yinmetal[0] = BitmapFactory.decodeResource(res, Images.R_czbratmetal);
                Yinmetal[1] = BitmapFactory.decodeResource(res, Images.R_czboxmetal);
                Yinmetal[2] = BitmapFactory.decodeResource(res, Images.R_czbtigermetal);
                Yinmetal[3] = BitmapFactory.decodeResource(res, Images.R_czbrabbitmetal);
                Yinmetal[4] = BitmapFactory.decodeResource(res, Images.R_czbdragonmetal);
                Yinmetal[5] = BitmapFactory.decodeResource(res, Images.R_czbsnakemetal);
                Yinmetal[6] = BitmapFactory.decodeResource(res, Images.R_czbhorsemetal);
                Yinmetal[7] = BitmapFactory.decodeResource(res, Images.R_czbsheepmetal);
                Yinmetal[8] = BitmapFactory.decodeResource(res, Images.R_czbmonkeymetal);
                Yinmetal[9] = BitmapFactory.decodeResource(res, Images.R_czbroostermetal);
                Yinmetal[10] = BitmapFactory.decodeResource(res, Images.R_czbdogmetal);
                Yinmetal[11] = BitmapFactory.decodeResource(res, Images.R_czbpigmetal);
                Yinwood[0] = BitmapFactory.decodeResource(res, Images.R_czbratwood);
                Yinwood[1] = BitmapFactory.decodeResource(res, Images.R_czboxwood);
                Yinwood[2] = BitmapFactory.decodeResource(res, Images.R_czbtigerwood);
                Yinwood[3] = BitmapFactory.decodeResource(res, Images.R_czbrabbitwood);
                Yinwood[4] = BitmapFactory.decodeResource(res, Images.R_czbdragonwood);
                Yinwood[5] = BitmapFactory.decodeResource(res, Images.R_czbsnakewood);
                Yinwood[6] = BitmapFactory.decodeResource(res, Images.R_czbhorsewood);
                Yinwood[7] = BitmapFactory.decodeResource(res, Images.R_czbsheepwood);
                Yinwood[8] = BitmapFactory.decodeResource(res, Images.R_czbmonkeywood);
                Yinwood[9] = BitmapFactory.decodeResource(res, Images.R_czbroosterwood);
                Yinwood[10] = BitmapFactory.decodeResource(res, Images.R_czbdogwood);
                Yinwood[11] = BitmapFactory.decodeResource(res, Images.R_czbpigwood);
                Yinearth[0] = BitmapFactory.decodeResource(res, Images.R_czbratearth);
                Yinearth[1] = BitmapFactory.decodeResource(res, Images.R_czboxearth);
                Yinearth[2] = BitmapFactory.decodeResource(res, Images.R_czbtigerearth);
                Yinearth[3] = BitmapFactory.decodeResource(res, Images.R_czbrabbitearth);
                Yinearth[4] = BitmapFactory.decodeResource(res, Images.R_czbdragonearth);
                Yinearth[5] = BitmapFactory.decodeResource(res, Images.R_czbsnakeearth);
                Yinearth[6] = BitmapFactory.decodeResource(res, Images.R_czbhorseearth);
                Yinearth[7] = BitmapFactory.decodeResource(res, Images.R_czbsheepearth);
                Yinearth[8] = BitmapFactory.decodeResource(res, Images.R_czbmonkeyearth);
                Yinearth[9] = BitmapFactory.decodeResource(res, Images.R_czbroosterearth);
                Yinearth[10] = BitmapFactory.decodeResource(res, Images.R_czbdogearth);
                Yinearth[11] = BitmapFactory.decodeResource(res, Images.R_czbpigearth);
                Yinfire[0] = BitmapFactory.decodeResource(res, Images.R_czbratfire);
                Yinfire[1] = BitmapFactory.decodeResource(res, Images.R_czboxfire);
                Yinfire[2] = BitmapFactory.decodeResource(res, Images.R_czbtigerfire);
                Yinfire[3] = BitmapFactory.decodeResource(res, Images.R_czbrabbitfire);
                Yinfire[4] = BitmapFactory.decodeResource(res, Images.R_czbdragonfire);
                Yinfire[5] = BitmapFactory.decodeResource(res, Images.R_czbsnakefire);
                Yinfire[6] = BitmapFactory.decodeResource(res, Images.R_czbhorsefire);
                Yinfire[7] = BitmapFactory.decodeResource(res, Images.R_czbsheepfire);
                Yinfire[8] = BitmapFactory.decodeResource(res, Images.R_czbmonkeyfire);
                Yinfire[9] = BitmapFactory.decodeResource(res, Images.R_czbroosterfire);
                Yinfire[10] = BitmapFactory.decodeResource(res, Images.R_czbdogfire);
                Yinfire[11] = BitmapFactory.decodeResource(res, Images.R_czbpigfire);

                // The Yang blocks repeat the same element-by-animal layout from the second
                // resource family, so index i in any Yang or Yin array always means the same
                // animal.
                Yangwater[0] = BitmapFactory.decodeResource(res, Images.R_czwratwater);
                Yangwater[1] = BitmapFactory.decodeResource(res, Images.R_czwoxwater);
                Yangwater[2] = BitmapFactory.decodeResource(res, Images.R_czwtigerwater);
                Yangwater[3] = BitmapFactory.decodeResource(res, Images.R_czwrabbitwater);
                Yangwater[4] = BitmapFactory.decodeResource(res, Images.R_czwdragonwater);
                Yangwater[5] = BitmapFactory.decodeResource(res, Images.R_czwsnakewater);
                Yangwater[6] = BitmapFactory.decodeResource(res, Images.R_czwhorsewater);
                Yangwater[7] = BitmapFactory.decodeResource(res, Images.R_czwsheepwater);
                Yangwater[8] = BitmapFactory.decodeResource(res, Images.R_czwmonkeywater);
                Yangwater[9] = BitmapFactory.decodeResource(res, Images.R_czwroosterwater);
                Yangwater[10] = BitmapFactory.decodeResource(res, Images.R_czwdogwater);
                Yangwater[11] = BitmapFactory.decodeResource(res, Images.R_czwpigwater);
                Yangmetal[0] = BitmapFactory.decodeResource(res, Images.R_czwratmetal);
                Yangmetal[1] = BitmapFactory.decodeResource(res, Images.R_czwoxmetal);
                Yangmetal[2] = BitmapFactory.decodeResource(res, Images.R_czwtigermetal);
                Yangmetal[3] = BitmapFactory.decodeResource(res, Images.R_czwrabbitmetal);
                Yangmetal[4] = BitmapFactory.decodeResource(res, Images.R_czwdragonmetal);
                Yangmetal[5] = BitmapFactory.decodeResource(res, Images.R_czwsnakemetal);
                Yangmetal[6] = BitmapFactory.decodeResource(res, Images.R_czwhorsemetal);
                Yangmetal[7] = BitmapFactory.decodeResource(res, Images.R_czwsheepmetal);
                Yangmetal[8] = BitmapFactory.decodeResource(res, Images.R_czwmonkeymetal);
                Yangmetal[9] = BitmapFactory.decodeResource(res, Images.R_czwroostermetal);
                Yangmetal[10] = BitmapFactory.decodeResource(res, Images.R_czwdogmetal);
                Yangmetal[11] = BitmapFactory.decodeResource(res, Images.R_czwpigmetal);
                Yangwood[0] = BitmapFactory.decodeResource(res, Images.R_czwratwood);
                Yangwood[1] = BitmapFactory.decodeResource(res, Images.R_czwoxwood);
                Yangwood[2] = BitmapFactory.decodeResource(res, Images.R_czwtigerwood);
                Yangwood[3] = BitmapFactory.decodeResource(res, Images.R_czwrabbitwood);
                Yangwood[4] = BitmapFactory.decodeResource(res, Images.R_czwdragonwood);
                Yangwood[5] = BitmapFactory.decodeResource(res, Images.R_czwsnakewood);
                Yangwood[6] = BitmapFactory.decodeResource(res, Images.R_czwhorsewood);
                Yangwood[7] = BitmapFactory.decodeResource(res, Images.R_czwsheepwood);
                Yangwood[8] = BitmapFactory.decodeResource(res, Images.R_czwmonkeywood);
                Yangwood[9] = BitmapFactory.decodeResource(res, Images.R_czwroosterwood);
                Yangwood[10] = BitmapFactory.decodeResource(res, Images.R_czwdogwood);
                Yangwood[11] = BitmapFactory.decodeResource(res, Images.R_czwpigwood);
                Yangearth[0] = BitmapFactory.decodeResource(res, Images.R_czwratearth);
                Yangearth[1] = BitmapFactory.decodeResource(res, Images.R_czwoxearth);
                Yangearth[2] = BitmapFactory.decodeResource(res, Images.R_czwtigerearth);
                Yangearth[3] = BitmapFactory.decodeResource(res, Images.R_czwrabbitearth);
                Yangearth[4] = BitmapFactory.decodeResource(res, Images.R_czwdragonearth);
                Yangearth[5] = BitmapFactory.decodeResource(res, Images.R_czwsnakeearth);
                Yangearth[6] = BitmapFactory.decodeResource(res, Images.R_czwhorseearth);
                Yangearth[7] = BitmapFactory.decodeResource(res, Images.R_czwsheepearth);
                Yangearth[8] = BitmapFactory.decodeResource(res, Images.R_czwmonkeyearth);
                Yangearth[9] = BitmapFactory.decodeResource(res, Images.R_czwroosterearth);
                Yangearth[10] = BitmapFactory.decodeResource(res, Images.R_czwdogearth);
                Yangearth[11] = BitmapFactory.decodeResource(res, Images.R_czwpigearth);
                Yangfire[0] = BitmapFactory.decodeResource(res, Images.R_czwratfire);
                Yangfire[1] = BitmapFactory.decodeResource(res, Images.R_czwoxfire);
                Yangfire[2] = BitmapFactory.decodeResource(res, Images.R_czwtigerfire);
                Yangfire[3] = BitmapFactory.decodeResource(res, Images.R_czwrabbitfire);
                Yangfire[4] = BitmapFactory.decodeResource(res, Images.R_czwdragonfire);
                Yangfire[5] = BitmapFactory.decodeResource(res, Images.R_czwsnakefire);
                Yangfire[6] = BitmapFactory.decodeResource(res, Images.R_czwhorsefire);
                Yangfire[7] = BitmapFactory.decodeResource(res, Images.R_czwsheepfire);
                Yangfire[8] = BitmapFactory.decodeResource(res, Images.R_czwmonkeyfire);
                Yangfire[9] = BitmapFactory.decodeResource(res, Images.R_czwroosterfire);
                Yangfire[10] = BitmapFactory.decodeResource(res, Images.R_czwdogfire);
                Yangfire[11] = BitmapFactory.decodeResource(res, Images.R_czwpigfire);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed; arrays keep whatever was decoded before the
            // error, and later slots stay as they were.
            Log.e(Const.APP_TAG, "setZodiacType error", e);
        }
    }

    /**
     * Entry point for callers: returns the image for the active mode, or null when the needed
     * tables were not loaded.
     */
    public static Bitmap GetSign(Date birth) {
        Bitmap res = null;
        // Only mode 1 reaches the Chinese path; 0, -1 and any unknown value fall through to the
        // western lookup.
        switch (zodiacType) {
            case 1://chinese
                res = GetChineseSign(birth);
                break;
            case 0:
            default://astrological
                res = GetAstrologicalSign(birth);
                break;
        }
        return res;
    }

    /**
     * Picks a western sign from the month and a per-month cut-off day: days before the cut-off get
     * the sign that began in the previous month, the rest get the next sign. For example, March 25
     * reaches case 3, 25 is not below 21, so the Ram slot is returned. Uses the deprecated Date
     * getters, so month and day are in the device's default time zone.
     */
    public static Bitmap GetAstrologicalSign(Date birth) {
        Bitmap resi = null;
        // Date.getMonth is zero-based, so adding one makes cases 1..12 cover every possible value
        // and the switch always sets a result.
        int month = birth.getMonth() + 1;
        switch (month) {
            case 1:
                // January 20 is below 21 and gives Seagoat; January 21 gives WaterCarrier.
                if (birth.getDate() < 21)
                    resi = Astrological[Seagoat];//Seagoat
                else
                    resi = Astrological[WaterCarrier];//WaterCarrier
                break;
            case 2:
                if (birth.getDate() < 20)
                    resi = Astrological[WaterCarrier];//WaterCarrier
                else
                    resi = Astrological[Fish];//Fishes
                break;
            case 3:
                if (birth.getDate() < 21)
                    resi = Astrological[Fish];//Fishes
                else
                    resi = Astrological[Ram];//Ram
                break;
            case 4:
                if (birth.getDate() < 21)
                    resi = Astrological[Ram];//Ram
                else
                    resi = Astrological[Bull];//Bull
                break;
            case 5:
                if (birth.getDate() < 22)
                    resi = Astrological[Bull];//Bull
                else
                    resi = Astrological[Twins];//Twins
                break;
            case 6:
                if (birth.getDate() < 22)
                    resi = Astrological[Twins];//Twins
                else
                    resi = Astrological[Crab];//Crab
                break;
            case 7:
                // From July through October the cut-off is 24, so July 23 stays Crab and July 24
                // becomes Lion.
                if (birth.getDate() < 24)
                    resi = Astrological[Crab];//Crab
                else
                    resi = Astrological[Lion];//Lion
                break;
            case 8:
                if (birth.getDate() < 24)
                    resi = Astrological[Lion];//Lion
                else
                    resi = Astrological[Virgin];//Virgin
                break;
            case 9:
                if (birth.getDate() < 24)
                    resi = Astrological[Virgin];//Virgin
                else
                    resi = Astrological[Scale];//Scale
                break;
            case 10:
                if (birth.getDate() < 24)
                    resi = Astrological[Scale];//Scale
                else
                    resi = Astrological[Scorpion];//Scorpion
                break;
            case 11:
                if (birth.getDate() < 23)
                    resi = Astrological[Scorpion];//Scorpion
                else
                    resi = Astrological[Archer];//Archer
                break;
            case 12:
                // December wraps to Seagoat from the 23rd on, the same sign that January keeps
                // until the 20th.
                if (birth.getDate() < 23)
                    resi = Astrological[Archer];//Archer
                else
                    resi = Astrological[Seagoat];//Seagoat
                break;
        }
        // Null here means the Astrological slot was never filled, for example when only mode 1 was
        // ever loaded.
        return resi;
    }

    /**
     * Chooses one of the ten element arrays from yin/yang and element, then indexes it by animal.
     * A yinyang other than YANG or YIN, or an element outside 0..4, leaves signtable null and
     * yields null. sign must be 0..11, which GetSimpleChineseSign always returns.
     */
    private static Bitmap getChineseSignBitmap(int yinyang, int wuxing, int sign) {
        Bitmap[] signtable = null;
        if (yinyang == YANG) {
            switch (wuxing) {
                case WOOD:
                    signtable = Yangwood;
                    break;
                case FIRE:
                    signtable = Yangfire;
                    break;
                case EARTH:
                    signtable = Yangearth;
                    break;
                case METAL:
                    signtable = Yangmetal;
                    break;
                case WATER:
                    signtable = Yangwater;
                    break;
            }
        }
        // A second independent check rather than else; since YANG and YIN differ, at most one of
        // the two switches can assign.
        if (yinyang == YIN) {
            switch (wuxing) {
                case WOOD:
                    signtable = Yinwood;
                    break;
                case FIRE:
                    signtable = Yinfire;
                    break;
                case EARTH:
                    signtable = Yinearth;
                    break;
                case METAL:
                    signtable = Yinmetal;
                    break;
                case WATER:
                    signtable = Yinwater;
                    break;
            }
        }
        // Returns the cached bitmap itself, so a caller that recycles or changes it affects every
        // later lookup.
        return signtable == null ? null : signtable[sign];
    }

    /**
     * Computes the Chinese year a date belongs to, then derives yin/yang, element and animal from
     * that year. Dates before the table's start date for their Gregorian year are counted in the
     * previous year. Worked example: 1984 gives Rem 1 (Rat), stem 1 (WOOD) and 1984 % 2 = 0
     * (YANG), so the Yangwood Rat image is returned.
     */
    public static Bitmap GetChineseSign(Date birth) {
        // getYear counts from 1900, so adding 1900 restores the full Gregorian year used as the
        // table key.
        int BaseInYear = birth.getYear() + 1900;

        // Entry holds {month, day} of the Chinese new year; years with no usable entry are not adjusted
        byte[] line = ranges.get(BaseInYear);
        // The length check guards the two reads below; years missing from the table, such as 1872
        // through 1888 or any year after 2043, keep their Gregorian year unchanged.
        if (line != null && line.length >= 2) {
            int month = birth.getMonth() + 1;
            int day = birth.getDate();
            // Same month as the entry but an earlier day: with an entry {2, 10}, February 5 moves
            // back one year while February 10 stays.
            if ((month == line[0]) && (day < line[1])) {
                --BaseInYear;
            }
            // Any earlier month also moves back; with an entry {2, 10}, every January date does.
            // The two tests exclude each other, so the year drops by at most one.
            if (month < line[0]) {
                --BaseInYear;
            }
        }

        // Java's % keeps the sign of the dividend, so this yields 0 or 1 only for non-negative
        // years; even years map to YANG and odd years to YIN.
        int yinyang = BaseInYear % 2;//0Yang 1Yin
        int wuxing = GetSimpleWuXing(BaseInYear);
        int sign = GetSimpleChineseSign(BaseInYear);//0Rat..11Pig
        // With the year settled, all three parts come from it alone, so two dates in the same
        // adjusted year always give the same image.
        return getChineseSignBitmap(yinyang, wuxing, sign);
    }

    /**
     * Returns the animal index 0..11 for a year, with 1900 and every twelfth year from it mapping
     * to Rat.
     */
    private static int GetSimpleChineseSign(int Year) {
        // floorMod keeps the remainder non-negative even for years before 1900, so Rem is always
        // 1..12; for example 1899 gives floorMod(-1, 12) = 11, plus one is 12, which is Pig.
        int Rem = Math.floorMod(Year - 1900, 12) + 1;
        int Sign = 0;
        // Every case maps Rem to Rem - 1, so the switch covers all values and the zero default is
        // only reached through case 1.
        switch (Rem) {
            case 2:
                Sign = 1;//Ox;
                break;
            case 3:
                Sign = 2;//Tiger;
                break;
            case 4:
                Sign = 3;//Rabbit;
                break;
            case 5:
                Sign = 4;//Dragon;
                break;
            case 6:
                Sign = 5;//Snake;
                break;
            case 7:
                Sign = 6;//Horse;
                break;
            case 8:
                Sign = 7;//Sheep;
                break;
            case 9:
                Sign = 8;//Monkey;
                break;
            case 10:
                Sign = 9;//Rooster;
                break;
            case 11:
                Sign = 10;//Dog;
                break;
            case 12:
                Sign = 11;//Pig;
                break;
            case 1:
                Sign = 0;//Rat;
                break;
        }
        // Always within 0..11, which keeps the array index in getChineseSignBitmap in range.
        return Sign;
    }

    /**
     * Returns the element for a year from its position in a ten-year stem cycle, where each pair
     * of consecutive stems shares one element.
     */
    private static int GetSimpleWuXing(int Year) {
        int Stem = Math.abs(Year - 1804) % 10 + 1;   //1804 is the stem - 1st year in 60-year cycle
        int WuXing = WOOD;
        // Stem is always 1..10 here because % 10 of a non-negative value is 0..9. For example
        // 1990: 1990 - 1804 = 186, remainder 6, plus one gives 7, so METAL.
        switch (Stem) {
            case 1:
                WuXing = WOOD;  //Jia
                break;
            case 2:
                WuXing = WOOD;  //Yi
                break;
            case 3:
                WuXing = FIRE;  //Bing
                break;
            case 4:
                WuXing = FIRE;  //Ding
                break;
            case 5:
                WuXing = EARTH;  //Wu
                break;
            case 6:
                WuXing = EARTH;  //Ji
                break;
            case 7:
                WuXing = METAL;  //Geng
                break;
            case 8:
                WuXing = METAL;  //Xin
                break;
            case 9:
                WuXing = WATER;  //Ren
                break;
            case 10:
                WuXing = WATER;  //Gui
                break;
        }
        // The WOOD initial value is also what an unmatched stem would return, though the switch
        // covers all ten stems.
        return WuXing;
    }

    /**
     * Builds the year table once; later calls see the non-null field and keep the existing
     * entries.
     */
    private static void fillRanges() {
        // The field is assigned before the entries are added, so another thread reading it during
        // the build could see a partly filled table.
        if (ranges == null) {
            ranges = new Hashtable<Integer, byte[]>();
            // Each entry is {month, day} in that order, matching line[0] and line[1] in
            // GetChineseSign; values must fit in a byte, which months and days always do.
            ranges.put(1870, new byte[]{1, 31});
            ranges.put(1871, new byte[]{2, 19});
            ranges.put(1889, new byte[]{1, 31});
            ranges.put(1890, new byte[]{1, 21});
            ranges.put(1891, new byte[]{2, 9});
            ranges.put(1896, new byte[]{2, 13});
            ranges.put(1897, new byte[]{2, 2});
            ranges.put(1898, new byte[]{1, 22});
            ranges.put(1899, new byte[]{2, 10});
            ranges.put(1900, new byte[]{1, 31});
            ranges.put(1901, new byte[]{2, 19});
            ranges.put(1902, new byte[]{2, 8});
            ranges.put(1903, new byte[]{1, 29});
            ranges.put(1904, new byte[]{2, 16});
            ranges.put(1905, new byte[]{2, 4});
            ranges.put(1906, new byte[]{1, 25});
            ranges.put(1907, new byte[]{2, 13});
            ranges.put(1908, new byte[]{2, 2});
            ranges.put(1909, new byte[]{1, 22});
            ranges.put(1910, new byte[]{2, 10});
            ranges.put(1911, new byte[]{1, 30});
            ranges.put(1912, new byte[]{2, 18});
            ranges.put(1913, new byte[]{2, 6});
            ranges.put(1914, new byte[]{1, 26});
            ranges.put(1915, new byte[]{2, 14});
            ranges.put(1916, new byte[]{2, 3});
            ranges.put(1917, new byte[]{1, 23});
            ranges.put(1918, new byte[]{2, 11});
            ranges.put(1919, new byte[]{2, 1});
            ranges.put(1920, new byte[]{2, 20});
            ranges.put(1921, new byte[]{2, 8});
            ranges.put(1922, new byte[]{1, 28});
            ranges.put(1923, new byte[]{2, 16});
            ranges.put(1924, new byte[]{2, 5});
            ranges.put(1925, new byte[]{1, 24});
            ranges.put(1926, new byte[]{2, 13});
            ranges.put(1927, new byte[]{2, 2});
            ranges.put(1928, new byte[]{1, 22});
            ranges.put(1929, new byte[]{2, 9});
            ranges.put(1930, new byte[]{1, 29});
            ranges.put(1931, new byte[]{2, 17});
            ranges.put(1932, new byte[]{2, 6});
            ranges.put(1933, new byte[]{1, 25});
            ranges.put(1934, new byte[]{2, 14});
            ranges.put(1935, new byte[]{2, 3});
            ranges.put(1936, new byte[]{1, 24});
            ranges.put(1937, new byte[]{2, 11});
            ranges.put(1938, new byte[]{1, 31});
            ranges.put(1939, new byte[]{2, 19});
            ranges.put(1940, new byte[]{2, 8});
            ranges.put(1941, new byte[]{1, 27});
            ranges.put(1942, new byte[]{2, 15});
            ranges.put(1943, new byte[]{2, 5});
            ranges.put(1944, new byte[]{1, 25});
            ranges.put(1945, new byte[]{2, 13});
            ranges.put(1946, new byte[]{2, 2});
            ranges.put(1947, new byte[]{1, 22});
            ranges.put(1948, new byte[]{2, 10});
            ranges.put(1949, new byte[]{1, 29});
            ranges.put(1950, new byte[]{2, 17});
            ranges.put(1951, new byte[]{2, 6});
            ranges.put(1952, new byte[]{1, 27});
            ranges.put(1953, new byte[]{2, 14});
            ranges.put(1954, new byte[]{2, 3});
            ranges.put(1955, new byte[]{1, 24});
            ranges.put(1956, new byte[]{2, 12});
            ranges.put(1957, new byte[]{1, 30});
            ranges.put(1958, new byte[]{2, 18});
            ranges.put(1959, new byte[]{2, 8});
            ranges.put(1960, new byte[]{1, 28});
            ranges.put(1961, new byte[]{2, 15});
            ranges.put(1962, new byte[]{2, 5});
            ranges.put(1963, new byte[]{1, 25});
            ranges.put(1964, new byte[]{2, 13});
            ranges.put(1965, new byte[]{2, 2});
            ranges.put(1966, new byte[]{1, 21});
            ranges.put(1967, new byte[]{2, 9});
            ranges.put(1968, new byte[]{1, 30});
            ranges.put(1969, new byte[]{2, 17});
            ranges.put(1970, new byte[]{2, 6});
            ranges.put(1971, new byte[]{1, 27});
            ranges.put(1972, new byte[]{2, 15});
            ranges.put(1973, new byte[]{2, 3});
            ranges.put(1974, new byte[]{1, 23});
            ranges.put(1975, new byte[]{2, 11});
            ranges.put(1976, new byte[]{1, 31});
            ranges.put(1977, new byte[]{2, 18});
            ranges.put(1978, new byte[]{2, 7});
            ranges.put(1979, new byte[]{1, 28});
            ranges.put(1980, new byte[]{2, 16});
            ranges.put(1981, new byte[]{2, 5});
            ranges.put(1982, new byte[]{1, 25});
            ranges.put(1983, new byte[]{2, 13});
            ranges.put(1984, new byte[]{2, 2});
            ranges.put(1985, new byte[]{2, 20});
            ranges.put(1986, new byte[]{2, 9});
            ranges.put(1987, new byte[]{1, 29});
            ranges.put(1988, new byte[]{2, 17});
            ranges.put(1989, new byte[]{2, 6});
            ranges.put(1990, new byte[]{1, 27});
            ranges.put(1991, new byte[]{2, 14});
            ranges.put(1992, new byte[]{2, 4});
            ranges.put(1993, new byte[]{1, 23});
            ranges.put(1994, new byte[]{2, 10});
            ranges.put(1995, new byte[]{1, 31});
            ranges.put(1996, new byte[]{2, 19});
            ranges.put(1997, new byte[]{2, 7});
            ranges.put(1998, new byte[]{1, 28});
            ranges.put(1999, new byte[]{2, 16});
            ranges.put(2000, new byte[]{2, 5});
            ranges.put(2001, new byte[]{1, 24});
            ranges.put(2002, new byte[]{2, 12});
            ranges.put(2003, new byte[]{2, 1});
            ranges.put(2004, new byte[]{1, 22});
            ranges.put(2005, new byte[]{2, 9});
            ranges.put(2006, new byte[]{1, 29});
            ranges.put(2007, new byte[]{2, 18});
            ranges.put(2008, new byte[]{2, 7});
            ranges.put(2009, new byte[]{1, 26});
            ranges.put(2010, new byte[]{2, 14});
            ranges.put(2011, new byte[]{2, 3});
            ranges.put(2012, new byte[]{1, 23});
            ranges.put(2013, new byte[]{2, 10});
            ranges.put(2014, new byte[]{1, 31});
            ranges.put(2015, new byte[]{2, 19});
            ranges.put(2016, new byte[]{2, 8});
            ranges.put(2017, new byte[]{1, 28});
            ranges.put(2018, new byte[]{2, 16});
            ranges.put(2019, new byte[]{2, 5});
            ranges.put(2020, new byte[]{1, 25});
            ranges.put(2021, new byte[]{2, 12});
            ranges.put(2022, new byte[]{2, 1});
            ranges.put(2023, new byte[]{1, 22});
            ranges.put(2024, new byte[]{2, 10});
            ranges.put(2025, new byte[]{1, 29});
            ranges.put(2026, new byte[]{2, 17});
            ranges.put(2027, new byte[]{2, 6});
            ranges.put(2028, new byte[]{1, 26});
            ranges.put(2029, new byte[]{2, 13});
            ranges.put(2030, new byte[]{2, 3});
            ranges.put(2031, new byte[]{1, 23});
            ranges.put(2032, new byte[]{2, 11});
            ranges.put(2033, new byte[]{1, 31});
            ranges.put(2034, new byte[]{2, 19});
            ranges.put(2035, new byte[]{2, 8});
            ranges.put(2036, new byte[]{1, 28});
            ranges.put(2037, new byte[]{2, 15});
            ranges.put(2038, new byte[]{2, 4});
            ranges.put(2039, new byte[]{1, 24});
            ranges.put(2040, new byte[]{2, 12});
            ranges.put(2041, new byte[]{2, 1});
            ranges.put(2042, new byte[]{1, 22});
            ranges.put(2043, new byte[]{2, 10});
        }
    }
}
