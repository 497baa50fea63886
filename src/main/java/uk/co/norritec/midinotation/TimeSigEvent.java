/*
 * Holds a time signature as the four data bytes of a MIDI time-signature meta event, with the
 * denominator stored as a power-of-two exponent. It converts the signature to ticks per beat and
 * per bar for a given ticks-per-crotchet resolution, and back to the seven-byte event.
 */
package uk.co.norritec.midinotation;

public class TimeSigEvent
{

    private byte numerator;
    //Stored as the power of 2
    //i.e. 1 = 2, 2 = 4, 3 = 8 etc.
    private byte denominator;
    private byte metronome;
    private byte demiSemiQuavers;

    public TimeSigEvent(byte n, byte d)
    {
        numerator = n;
        denominator = d;
        metronome = 24;
        demiSemiQuavers = 8;
    }

    /**
     * data needs at least four bytes, read in the order returnBytes writes them.
     */
    public TimeSigEvent(byte[] data)
    {
        numerator = data[0];
        denominator = data[1];
        metronome = data[2];
        demiSemiQuavers = data[3];
    }

    public void setNumerator(byte n)
    {
        numerator = n;
    }

    public int getNumerator()
    {
        return numerator;
    }

    /**
     * Rounds up to a power of two with exponent at least 1: 8 gives 3, 6 also gives 3 (as 8), and
     * 2 or less gives 1.
     */
    public void setDenominator(int d)
    {
        int i = 1;
        int total = 2;

        while (total < d)
        {
            i++;
            total *= 2;
        }
        denominator = (byte) i;
    }

    /**
     * Two raised to the stored exponent; an exponent of 0 or less yields 2.
     */
    public int getDenominator()
    {
        int total = 2;
        for (int i = 1; i < denominator; i++)
        {
            total *= 2;
        }
        return total;
    }

    /**
     * At 480 ticks per crotchet this gives 960 for 4/4, 720 (a dotted crotchet) for any /8, 960
     * for any /2, and 480 otherwise.
     */
    public int getTicksPerBeat(int ticksPerCrotchet)
    {
        if (numerator == 4 && denominator == 2)
        {
            ticksPerCrotchet *= 2;
        } else if (denominator == 3)
        {
            ticksPerCrotchet *= 1.5;
        } else if (denominator == 1)
        {
            ticksPerCrotchet *= 2;
        }
        return ticksPerCrotchet;
    }

    public int getTicksPerBar(int ticksPerCrotchet)
    {
        if (numerator == 4 && denominator == 2)
        {
            return ticksPerCrotchet * 4;
        } else if (denominator == 3)
        {
            int ticksPerBeat = getTicksPerBeat(ticksPerCrotchet);
            // For example, 6/8 at 480 ticks per crotchet is 6 × 720 / 3 = 1440, and 7/8 is 1680.
            return numerator * ticksPerBeat / 3;
        } else if (denominator > 3)
        {
            // Sixteenths and shorter: 3/16 at 480 ticks per crotchet is 3 × 480 × 4 / 16 = 360.
            return numerator * ticksPerCrotchet * 4 / getDenominator();
        } else
        {
            // Covers /4 other than 4/4 and /2: 3/4 at 480 ticks per crotchet is 3 × 480 = 1440.
            return numerator * getTicksPerBeat(ticksPerCrotchet);
        }
    }

    /**
     * A meta-event marker byte (-1, that is 0xFF), type 0x58 and length 4, then the four stored
     * bytes.
     */
    public byte[] returnBytes()
    {
        byte[] toReturn =
        {
            -1, 0x58, 4, numerator, denominator, metronome, demiSemiQuavers
        };
        return toReturn;
    }

    public String getStringNumerator()
    {
        return String.valueOf(getNumerator());
    }

    public String getStringDenominator()
    {
        return String.valueOf(getDenominator());
    }

    /**
     * Gives forms such as "6/8".
     */
    @Override
    public String toString()
    {
        return String.valueOf(getNumerator()) + "/" + String.valueOf(getDenominator());
    }
}
