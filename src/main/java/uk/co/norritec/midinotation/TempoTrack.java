/*
 * Keeps a score's tempo, time-signature, key-signature and other meta events as parallel lists.
 * metaEvents holds each event's delta and type byte in track order, and tempos, timeSigs, keySigs
 * and otherEvents hold the payloads in the same relative order, so the k-th type-81 entry matches
 * tempos[k], type 88 matches timeSigs and type 89 matches keySigs. Events are appended with
 * absolute ticks, read from file data with ready-made deltas, or inserted at an absolute tick by
 * splitting the next event's delta. For playback, setDeltaTime rebuilds pointers, bar number and
 * media time from the start, then incrementDeltaTime advances them and sets flags that the
 * has*Changed methods read and clear.
 */
package uk.co.norritec.midinotation;

import java.util.Vector;

/**
 *
 * Internal representation of Tempo Track.
**/
public class TempoTrack
{

    /**
     * The four loaded flags are set by addMetaEventFromBytes only for events arriving before any
     * nonzero delta, and checkMetaEventsLoaded adds a tick-0 default for each kind still unset.
     */
    private boolean loadedKeySig = false;
    private boolean loadedTimeSig = false;
    private boolean loadedTempo = false;
    private boolean loadedDTExceededZero = false;
    /**
     * Sum over tempo segments of ticks times tempo/ticksPerCrotchet, rebuilt by setDeltaTime.
     */
    public long mediaTime = 0;
    public int lastSetDt;
    /**
     * Ticks since the last passed event; incrementDeltaTime compares it with the next event's
     * delta.
     */
    private int deltaTimeSinceLastEvent = 0;
    /**
     * Absolute tick of the last event appended by an add*Event method, so each new delta is the
     * difference from it.
     */
    private int lastDt = 0;
    private Vector tempos = new Vector();
    private Vector timeSigs = new Vector();
    private Vector keySigs = new Vector();
    private Vector otherEvents = new Vector();
    public Vector metaEvents = new Vector();
    //Pointers to elements of the above vectors indicating current data for playback
    private int tempoPointer = 0;
    private int timeSigPointer = 0;
    private int keySigPointer = 0;
    private int otherEventPointer = 0;
    private int metaEventPointer = 0;
    /**
     * Offsets within the current bar and beat, set only by setDeltaTime.
     */
    private int barTicks;
    private int beatTicks;
    private Score theScore;
    /**
     * Bar numbers start at 1.
     */
    private int barNumber = 1;

    public int getBarTicks()
    {
        return barTicks;
    }

    public int getBeatTicks()
    {
        return beatTicks;
    }

    public TempoTrack(Score s)
    {
        theScore = s;
    }

    /**
     * Add a new TempoEvent
     */
    public void addTempoEvent(TempoEvent te, int dt)
    {
        // dt is absolute and must not precede the previous appended tick, or the stored delta goes
        // negative.
        tempos.addElement(te);
        metaEvents.addElement(new MetaEvent(dt - lastDt,
                (byte) 81));
        lastDt = dt;
    }

    /**
     * Add a new TimeSigEvent
     */
    public void addTimeSigEvent(TimeSigEvent ti, int dt)
    {
        timeSigs.addElement(ti);
        metaEvents.addElement(new MetaEvent(dt - lastDt,
                (byte) 88));
        lastDt = dt;
    }

    /**
     * Add a new KeySigEvent
     */
    public void addKeySigEvent(KeySigEvent ke, int dt)
    {
        keySigs.addElement(ke);
        metaEvents.addElement(new MetaEvent(dt - lastDt,
                (byte) 89));
        lastDt = dt;
    }

    /**
     * Inserts a new TempoEvent at the given delta time.
     */
    public void insertTempoEvent(TempoEvent toInsert, int dtAt)
    {
        // At tick 0 the event goes first with delta 0, so the old first event still measures from
        // tick 0.
        if (dtAt == 0)
        {
            metaEvents.insertElementAt(new MetaEvent(0,
                    (byte) 81), 0);
            tempos.insertElementAt(toInsert, 0);
        } else
        {
            // tPointer counts tempo entries at or before dtAt, giving the index in tempos that
            // keeps the two lists in the same order.
            int tPointer = 0;
            int dt = 0;
            int i;
            // Walks absolute times and stops one past the first entry later than dtAt, or at the
            // end. Entries exactly at dtAt are passed, so the new event lands after them and
            // before the later one.
            for (i = 0; i < metaEvents.size() && dt <= dtAt; i++)
            {
                dt += ((MetaEvent) metaEvents.elementAt(i)).getDeltaTime();
                if (((MetaEvent) metaEvents.elementAt(i)).getEventType() == 81 && dt <= dtAt)
                {
                    tPointer++;
                }
            }
            int meDT;
            if (dt > dtAt && i > 0)
            {
                // Event i-1 is the first one later than dtAt: the new event goes before it, which
                // keeps the ticks from dtAt to its time.
                int idt = ((MetaEvent) metaEvents.elementAt(i - 1)).getDeltaTime();
                // For example, with deltas 100 and 200 (ticks 100 and 300) and dtAt 250, the loop
                // stops with dt 300 and i 2; meDT is 150, the old event's delta becomes 50, and
                // the new event goes in at index 1.
                meDT = dtAt - (dt - idt);
                ((MetaEvent) metaEvents.elementAt(i - 1)).setDeltaTime(dt - dtAt);
                i--;
            } else
            {
                // Reached when dtAt is at or after the last event, or the list is empty, so the
                // new event is appended after the gap.
                meDT = dtAt - dt;
            }
            metaEvents.insertElementAt(new MetaEvent(meDT,
                    (byte) 81), i);
            tempos.insertElementAt(toInsert, tPointer);
        }
    }

    /**
     * Inserts a new TimeSigEvent at the given delta time.
     */
    public void insertTimeSigEvent(TimeSigEvent toInsert, int dtAt)
    {
        if (dtAt == 0)
        {
            metaEvents.insertElementAt(new MetaEvent(0,
                    (byte) 88), 0);
            timeSigs.insertElementAt(toInsert, 0);
        } else
        {
            // Same search as insertTempoEvent, counting type-88 entries.
            int tPointer = 0;
            int dt = 0;
            int i;
            for (i = 0; i < metaEvents.size() && dt <= dtAt; i++)
            {
                dt += ((MetaEvent) metaEvents.elementAt(i)).getDeltaTime();
                if (((MetaEvent) metaEvents.elementAt(i)).getEventType() == 88 && dt <= dtAt)
                {
                    tPointer++;
                }
            }
            int meDT;
            if (dt > dtAt && i > 0)
            {
                // Event i-1 is the first one later than dtAt: the new event goes before it, which
                // keeps the ticks from dtAt to its time.
                int idt = ((MetaEvent) metaEvents.elementAt(i - 1)).getDeltaTime();
                meDT = dtAt - (dt - idt);
                ((MetaEvent) metaEvents.elementAt(i - 1)).setDeltaTime(dt - dtAt);
                i--;
            } else
            {
                meDT = dtAt - dt;
            }
            metaEvents.insertElementAt(new MetaEvent(meDT,
                    (byte) 88), i);
            timeSigs.insertElementAt(toInsert, tPointer);
        }
    }

    /**
     * Inserts a new KeySigEvent at the given delta time.
     */
    public void insertKeySigEvent(KeySigEvent toInsert, int dtAt)
    {
        if (dtAt == 0)
        {
            metaEvents.insertElementAt(new MetaEvent(0,
                    (byte) 89), 0);
            keySigs.insertElementAt(toInsert, 0);
        } else
        {
            // Same search as insertTempoEvent, counting type-89 entries.
            int tPointer = 0;
            int dt = 0;
            int i;
            for (i = 0; i < metaEvents.size() && dt <= dtAt; i++)
            {
                dt += ((MetaEvent) metaEvents.elementAt(i)).getDeltaTime();
                if (((MetaEvent) metaEvents.elementAt(i)).getEventType() == 89 && dt <= dtAt)
                {
                    tPointer++;
                }
            }
            int meDT;
            if (dt > dtAt && i > 0)
            {
                // Event i-1 is the first one later than dtAt: the new event goes before it, which
                // keeps the ticks from dtAt to its time.
                int idt = ((MetaEvent) metaEvents.elementAt(i - 1)).getDeltaTime();
                meDT = dtAt - (dt - idt);
                ((MetaEvent) metaEvents.elementAt(i - 1)).setDeltaTime(dt - dtAt);
                i--;
            } else
            {
                meDT = dtAt - dt;
            }
            metaEvents.insertElementAt(new MetaEvent(meDT,
                    (byte) 89), i);
            keySigs.insertElementAt(toInsert, tPointer);
        }
    }

    public int countTimeSignatures()
    {
        return timeSigs.size();
    }

    public int countKeySignatures()
    {
        return keySigs.size();
    }

    public int countTempos()
    {
        return tempos.size();
    }

    /**
     * A convenience method for Populating Vector displayed in the Meta Events
     * dialog.
     */
    public Vector<String> populateMetaEventList(byte getEventType)
    {

        // Returns one "bar:beat(ticks) -- event" line, bar and beat counted from 1, for each event
        // of the requested type.
        Vector<String> metaEventsList = new Vector<>();
        // Placeholders of 1 keep the divisions defined until the first time-signature entry sets
        // real lengths.
        int ticksPerBar = 1;
        int ticksPerBeat = 1;
        int currentBar = 0;
        int currentBeat = 0;
        int currentBeatTicks = 0;
        int barTicks = 0;
        // Start at -1 so the first matching event gives index 0.
        int tsPointer = -1;
        int ksPointer = -1;
        int tPointer = -1;
        // Requires at least one time signature; elementAt(0) throws on an empty list.
        TimeSigEvent ts = (TimeSigEvent) timeSigs.elementAt(0);
        for (int i = 0; i < metaEvents.size(); i++)
        {
            MetaEvent me = (MetaEvent) metaEvents.elementAt(i);
            // Whole bars are counted off the ticks since the last bar start, then the beats
            // and ticks within the bar.
            barTicks += me.getDeltaTime();
            // For example, with 1920 ticks per bar, 480 per beat and 2500 accumulated, one bar is
            // counted and 580 remain: beat 1, 100 ticks, printed as 2:2(100) from bar 0. A time
            // signature's own position is measured before its lengths take effect.
            currentBar += barTicks / ticksPerBar;
            barTicks %= ticksPerBar;
            currentBeat = barTicks / ticksPerBeat;
            currentBeatTicks = barTicks % ticksPerBeat;
            if (me.getEventType() == 81)
            {
                tPointer++;
            } else if (me.getEventType() == 88)
            {
                tsPointer++;
                ts = (TimeSigEvent) timeSigs.elementAt(tsPointer);
                ticksPerBar = ts.getTicksPerBar(theScore.getTicksPerCrotchet());
                ticksPerBeat = ts.getTicksPerBeat(theScore.getTicksPerCrotchet());
            } else if (me.getEventType() == 89)
            {
                ksPointer++;
            }
            String eventTime = String.valueOf(currentBar + 1) + ":" + String.valueOf(currentBeat + 1) + "(" + String.valueOf(currentBeatTicks) + ")";
            if (me.getEventType() == getEventType)
            {
                if (me.getEventType() == 81)
                {
                    metaEventsList.add(eventTime + " -- " + ((TempoEvent) tempos.elementAt(tPointer)).toString());
                } else if (me.getEventType() == 88)
                {
                    metaEventsList.add(eventTime + " -- " + ((TimeSigEvent) timeSigs.elementAt(tsPointer)).toString());
                } else if (me.getEventType() == 89)
                {
                    metaEventsList.add(eventTime + " -- " + ((KeySigEvent) keySigs.elementAt(ksPointer)).toString());
                }
            }
        }
        return metaEventsList;
    }

    /**
     * Removes the index-th event among those of eventType and folds its delta into the following
     * event, so later absolute times stay put: deltas 100, 50, 70 become 100, 120 when the second
     * goes. An index with no match changes nothing.
     */
    public void deleteMetaEvent(int index, byte eventType)
    {
        int pointer = -1;

        for (int i = 0; i < metaEvents.size(); i++)
        {
            MetaEvent me = (MetaEvent) metaEvents.elementAt(i);
            if (me.getEventType() == eventType)
            {
                pointer++;
                if (pointer == index)
                {
                    int dt = me.getDeltaTime();
                    metaEvents.removeElementAt(i);
                    if (i < metaEvents.size())
                    {
                        MetaEvent me1 = (MetaEvent) metaEvents.elementAt(i);
                        me1.setDeltaTime(me1.getDeltaTime() + dt);
                    }
                    if (eventType == 81)
                    {
                        // pointer is that event's index in its payload list because the lists
                        // share order.
                        tempos.removeElementAt(pointer);
                    } else if (eventType == 88)
                    {
                        timeSigs.removeElementAt(pointer);
                    } else if (eventType == 89)
                    {
                        keySigs.removeElementAt(pointer);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds a meta event read from file data, stored according to its type.
     */
    public void addMetaEventFromBytes(int deltaTime, byte type, int length,
            byte[] data, byte[] vl)
    {
        // deltaTime is already relative here, so lastDt is left untouched.
        metaEvents.addElement(new MetaEvent(deltaTime, type));
        if (!loadedDTExceededZero && deltaTime > 0)
        {
            loadedDTExceededZero = true;
        }
        if (type == 81)
        {
            if (!loadedDTExceededZero && !loadedTempo)
            {
                loadedTempo = true;
            }
            tempos.addElement(new TempoEvent(data));
        } else if (type == 88)
        {
            if (!loadedDTExceededZero && !loadedTimeSig)
            {
                loadedTimeSig = true;
            }
            timeSigs.addElement(new TimeSigEvent(data));
        } else if (type == 89)
        {
            if (!loadedDTExceededZero && !loadedKeySig)
            {
                loadedKeySig = true;
            }
            keySigs.addElement(new KeySigEvent(data));
        } else
        {
            // Unrecognised types keep length and vl, and their OtherEvent's returnBytes is what
            // getEventAsBytes later returns.
            otherEvents.addElement(new OtherEvent(type, length, data, vl));
        }
    }

    /**
     * Sets the time to the time passed, recalculating playback position.
     */
    public void setDeltaTime(int dt)
    {
        // Rebuilds all playback state for absolute tick dt by walking from the first event;
        // metaEvents must be non-empty.
        lastSetDt = dt;
        int lastTimeSigDT = 0;
        deltaTimeSinceLastEvent = dt;
        tempoPointer = -1;
        timeSigPointer = -1;
        keySigPointer = -1;
        otherEventPointer = -1;
        barNumber = 1;
        int ticksPerBar = 0;
        int ticksPerBarRemainder = 0;
        int totalDT = 0;
        int dtPointer;
        int msInTick;
        int dtOfLastTempo = 0;
        mediaTime = 0;
        int ticksPerCrotchet = theScore.getTicksPerCrotchet();
        msInTick = 0;
        keySigChanged = false;
        timeSigChanged = false;
        tempoChanged = false;
        otherEventChanged = false;
        metaEventPointer = 0;
        // dtPointer holds the absolute tick of me throughout both loops.
        MetaEvent me = (MetaEvent) metaEvents.elementAt(metaEventPointer);
        dtPointer = me.getDeltaTime();
        // Passes every event strictly before dt, counting bars and media time as it goes.
        while (dtPointer < dt)
        {
            deltaTimeSinceLastEvent -= me.getDeltaTime();
            totalDT += me.getDeltaTime();
            // ticksPerBar stays 0 until a time signature is passed, so earlier ticks count no
            // bars.
            if (ticksPerBar > 0)
            {
                // For example, with 1920 ticks per bar, a carried 1000 and a delta of 1500, one
                // bar is added and 580 is carried.
                barNumber += (me.getDeltaTime() + ticksPerBarRemainder) / ticksPerBar;
                ticksPerBarRemainder = (me.getDeltaTime() + ticksPerBarRemainder) % ticksPerBar;
            }
            if (me.getEventType() == 81)
            {
                tempoPointer++;
                if (tempoPointer > 0)
                {
                    // The segment from the previous tempo's tick to this one is charged at the
                    // previous rate; the first tempo has no earlier rate.
                    mediaTime += ((dtPointer - dtOfLastTempo) * msInTick);
                }
                int tempo = getCurrentTempo().getTempo();
                // Integer division, so any fraction of a unit per tick is dropped.
                msInTick = tempo / ticksPerCrotchet;
                dtOfLastTempo = dtPointer;
            } else if (me.getEventType() == 88)
            {
                timeSigPointer++;
                lastTimeSigDT = dtPointer;
                TimeSigEvent ts = (TimeSigEvent) timeSigs.elementAt(timeSigPointer);
                ticksPerBar = ts.getTicksPerBar(theScore.getTicksPerCrotchet());
            } else if (me.getEventType() == 89)
            {
                keySigPointer++;
            } else
            {
                otherEventPointer++;
            }
            metaEventPointer++;
            if (metaEventPointer < metaEvents.size())
            {
                me = (MetaEvent) metaEvents.elementAt(metaEventPointer);
            } else
            {
                break;
            }
            dtPointer += me.getDeltaTime();
        }
        if (ticksPerBarRemainder > 0)
        {
            // totalDT already holds the part bar, so it goes back to the start of that bar
            barNumber += ticksPerBarRemainder / ticksPerBar;
            totalDT -= ticksPerBarRemainder;
        }
        // dt - totalDT runs from the current bar's start to dt, so its whole bars are still to
        // count: a carry of 580 after tick 2500 leaves totalDT 1920, and dt 5000 adds one bar,
        // giving bar 3. ticksPerBar must be set by now.
        if (dt > totalDT)
        {
            barNumber += (dt - totalDT) / ticksPerBar;
        }
        // Events exactly at dt are passed too and flagged as changed, so the signature or tempo
        // taking effect at dt is current.
        while (dtPointer == dt)
        {
            deltaTimeSinceLastEvent = 0;
            if (me.getEventType() == 81)
            {
                tempoPointer++;
                tempoChanged = true;
            } else if (me.getEventType() == 88)
            {
                timeSigPointer++;
                lastTimeSigDT = dtPointer;
                timeSigChanged = true;
            } else if (me.getEventType() == 89)
            {
                keySigPointer++;
                keySigChanged = true;
            } else
            {
                otherEventPointer++;
            }
            metaEventPointer++;

            if (metaEventPointer < metaEvents.size())
            {
                me = (MetaEvent) metaEvents.elementAt(metaEventPointer);
            } else
            {
                break;
            }
            dtPointer += me.getDeltaTime();
        }
        // keySigPointer must be at least 0, so a key signature must lie at or before dt.
        theScore.keySigHandler.calculateInKey((KeySigEvent) keySigs.elementAt(keySigPointer));
        // Measured from the last time signature, so barTicks is the offset under that signature: a
        // time signature at 0 with 1920 ticks per bar and dt 5000 gives 1160.
        int dtRem = dt - lastTimeSigDT;
        TimeSigEvent ts = (TimeSigEvent) timeSigs.elementAt(timeSigPointer);
        ticksPerBar = ts.getTicksPerBar(theScore.getTicksPerCrotchet());
        int ticksPerBeat = ts.getTicksPerBeat(theScore.getTicksPerCrotchet());
        barTicks = dtRem % ticksPerBar;
        if (barTicks > 0)
        {
            beatTicks = barTicks % ticksPerBeat;
        } else
        {
            beatTicks = 0;
        }

        // The last tempo segment runs to dt at the current rate.
        mediaTime += ((dt - dtOfLastTempo) * msInTick);
    }

    /**
     * Set when stepping passes an event; the has*Changed methods read and clear them.
     */
    private boolean timeSigChanged;
    private boolean keySigChanged;
    private boolean tempoChanged;
    private boolean otherEventChanged;

    /**
     * Advances the playback position by the given delta time, passing any
     * meta events reached.
     */
    public void incrementDeltaTime(int dt)
    {
        // Advances by dt ticks from the state setDeltaTime built.
        timeSigChanged = false;
        keySigChanged = false;
        lastSetDt += dt;
        if (metaEventPointer < metaEvents.size())
        {
            MetaEvent me = (MetaEvent) metaEvents.elementAt(metaEventPointer);
            deltaTimeSinceLastEvent += dt;
            // Each passed event's delta is taken off the running total so the surplus carries on:
            // with a next delta of 100, 80 elapsed and dt 50, the event is passed and 30 carries.
            // A zero step passes nothing.
            while (deltaTimeSinceLastEvent >= me.getDeltaTime() && dt != 0)
            {
                if (me.getEventType() == 81)
                {
                    tempoPointer++;
                    tempoChanged = true;
                } else if (me.getEventType() == 88)
                {
                    timeSigPointer++;
                    timeSigChanged = true;
                } else if (me.getEventType() == 89)
                {
                    keySigPointer++;
                    theScore.keySigHandler.calculateInKey((KeySigEvent) keySigs.elementAt(keySigPointer));
                    keySigChanged = true;
                } else
                {
                    otherEventPointer++;
                    otherEventChanged = true;
                }
                metaEventPointer++;
                if (metaEventPointer >= metaEvents.size())
                {
                    break;
                }
                deltaTimeSinceLastEvent -= me.getDeltaTime();
                me = (MetaEvent) metaEvents.elementAt(metaEventPointer);
            }
            theScore.keySigHandler.calculateInKey((KeySigEvent) keySigs.elementAt(keySigPointer));
        } else
        {
            // All events are passed, so ticks only accumulate.
            theScore.keySigHandler.calculateInKey((KeySigEvent) keySigs.elementAt(keySigPointer));
            deltaTimeSinceLastEvent += dt;
        }
    }

    /**
     * Checks whether we have just passed a time signature event.
     */
    public boolean hasTimeSigChanged()
    {
        // Read-and-clear, so each change is reported once.
        boolean temp = timeSigChanged;
        timeSigChanged = false;
        return temp;
    }

    /**
     * Checks whether we have just passed a key signature event.
     */
    public boolean hasKeySigChanged()
    {
        boolean temp = keySigChanged;
        keySigChanged = false;
        return temp;
    }

    /**
     * Checks whether we just have passed a tempo event.
     */
    public boolean hasTempoChanged()
    {
        boolean temp = tempoChanged;
        tempoChanged = false;
        return temp;
    }

    /**
     * The pointer is -1 until an event of that kind has been passed, and elementAt then throws.
     */
    public TimeSigEvent getCurrentTimeSig()
    {
        return (TimeSigEvent) timeSigs.elementAt(timeSigPointer);
    }

    public KeySigEvent getCurrentKeySig()
    {
        return (KeySigEvent) keySigs.elementAt(keySigPointer);
    }

    public TempoEvent getCurrentTempo()
    {
        return (TempoEvent) tempos.elementAt(tempoPointer);
    }
    /**
     * Scratch counters for getEventAsBytes, kept across calls.
     */
    private int tep;
    private int tsp;
    private int ksp;
    private int oep;
    private int mep;

    /**
     * Counts entries of each type up to num to find the payload's index in its own list, then
     * returns that payload's bytes; num at or past the end returns null.
     */
    public byte[] getEventAsBytes(int num)
    {
        MetaEvent me;
        if (num < metaEvents.size())
        {
            tep = -1;
            tsp = -1;
            ksp = -1;
            oep = -1;
            mep = 0;
            while (mep <= num)
            {
                me = (MetaEvent) metaEvents.elementAt(mep);
                if (me.getEventType() == 81)
                {
                    tep++;
                } else if (me.getEventType() == 88)
                {
                    tsp++;
                } else if (me.getEventType() == 89)
                {
                    ksp++;
                } else
                {
                    oep++;
                }
                mep++;
            }
            me = (MetaEvent) metaEvents.elementAt(num);
            return me.getEventType() == 81
                    ? ((TempoEvent) tempos.elementAt(tep)).returnBytes()
                    : me.getEventType() == 88
                    ? ((TimeSigEvent) timeSigs.elementAt(tsp)).returnBytes() : (me.getEventType() == 89 ? ((KeySigEvent) keySigs.elementAt(ksp)).returnBytes() : ((OtherEvent) otherEvents.elementAt(oep)).returnBytes());
        }
        return null;
    }

    public int getBarNumber()
    {
        return barNumber;
    }

    /**
     * Resets the lists and load flags but not the playback pointers.
     */
    public void clearMetaEvents()
    {
        loadedKeySig = false;
        loadedTimeSig = false;
        loadedTempo = false;
        loadedDTExceededZero = false;
        lastDt = 0;
        metaEvents.removeAllElements();
        keySigs.removeAllElements();
        timeSigs.removeAllElements();
        tempos.removeAllElements();
        otherEvents.removeAllElements();
    }

    /**
     * Each kind not seen before the first nonzero delta gets a tick-0 copy of its first entry, or
     * a default of key (0, 0), 120 BPM or 4/4. Each insertion goes to the front, so tick 0 ends in
     * time-signature, tempo, key order.
     */
    public void checkMetaEventsLoaded()
    {
        if (!loadedKeySig)
        {
            if (keySigs.size() > 0)
            {
                insertKeySigEvent(new KeySigEvent(((KeySigEvent) keySigs.get(0)).getSf(), ((KeySigEvent) keySigs.get(0)).getMinor()), 0);
            } else
            {
                insertKeySigEvent(new KeySigEvent((byte) 0, (byte) 0), 0);
            }
        }
        if (!loadedTempo)
        {
            TempoEvent te = new TempoEvent();
            if (tempos.size() > 0)
            {
                te.setBPM(((TempoEvent) tempos.get(0)).getBPM());
            } else
            {
                te.setBPM(120);
            }
            insertTempoEvent(te, 0);
        }
        if (!loadedTimeSig)
        {
            if (timeSigs.size() > 0)
            {
                insertTimeSigEvent(new TimeSigEvent((byte) ((TimeSigEvent) timeSigs.get(0)).getNumerator(), (byte) ((TimeSigEvent) timeSigs.get(0)).getDenominator()), 0);
            } else
            {
                insertTimeSigEvent(new TimeSigEvent((byte) 4, (byte) 2), 0);
            }
        }
    }

    public TempoEvent getTempo(int index)
    {
        return (TempoEvent) tempos.elementAt(index);
    }

    public KeySigEvent getKeySig(int index)
    {
        return (KeySigEvent) keySigs.elementAt(index);
    }

    public TimeSigEvent getTimeSig(int index)
    {
        return (TimeSigEvent) timeSigs.elementAt(index);
    }

    /**
     * Converts a bar number counted from 1 into the absolute tick where that bar starts, and
     * leaves the result and the signature in force in the score's dtAtEditME and timeSigAtEditME.
     */
    public int getDTfromBar(int bar)
    {

        int currentBar = 0;
        int tsPointer = -1;
        TimeSigEvent tempTS = (TimeSigEvent) timeSigs.elementAt(0);
        int totalDT = 0;
        int remainder = 0;
        int i = 0;
        int bit;

        bar = bar - 1;

        while (i < metaEvents.size() && currentBar < bar)
        {
            int dt = ((MetaEvent) metaEvents.elementAt(i)).getDeltaTime();
            totalDT += dt;
            // bit is the part-bar share of this delta, which collects in remainder until it fills
            // a bar.
            bit = dt % tempTS.getTicksPerBar(theScore.getTicksPerCrotchet());
            remainder += bit;
            if (remainder >= tempTS.getTicksPerBar(theScore.getTicksPerCrotchet()))
            {
                currentBar++;
                remainder -= tempTS.getTicksPerBar(theScore.getTicksPerCrotchet());
            }
            dt -= bit;
            currentBar += dt / tempTS.getTicksPerBar(theScore.getTicksPerCrotchet());
            // A time signature is adopted only while the target bar has not been passed.
            if (currentBar <= bar)
            {
                if (((MetaEvent) metaEvents.elementAt(i)).getEventType() == 88)
                {
                    tsPointer++;
                    tempTS = (TimeSigEvent) timeSigs.elementAt(tsPointer);
                }
            }
            i++;
        }
        totalDT -= remainder; // back to the start of the bar that the last event walked lies in
        // Bars beyond the last event are added at the last signature's length: bar 5 after one
        // event at tick 2500 in 1920-tick bars gives 1920 + 3 × 1920 = 7680.
        if (currentBar < bar)
        {
            totalDT += (bar - currentBar) * tempTS.getTicksPerBar(theScore.getTicksPerCrotchet());
        } else if (currentBar > bar)
        {
            totalDT -= (currentBar - bar) * tempTS.getTicksPerBar(theScore.getTicksPerCrotchet());
        }
        theScore.dtAtEditME = totalDT;
        theScore.timeSigAtEditME = tempTS;
        return totalDT;

    }
}
